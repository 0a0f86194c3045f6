package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.client.HelixDebugOverlay;
import dev.ixrevex.helix.gl.HelixGpuTimer;
import dev.ixrevex.helix.util.HelixFrameStats;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_329;
import net.minecraft.class_332;
import net.minecraft.class_9779;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame-stats hooks on {@link class_329#method_1753(class_332, class_9779)}.
 *
 * <ul>
 *   <li>{@code @Inject(at = HEAD)}: open a {@link HelixFrameStats} window for the frame and
 *       start the GPU timer pass.</li>
 *   <li>{@code @Inject(at = TAIL)}: close the window and draw the debug overlay over
 *       whatever just got rendered.</li>
 * </ul>
 *
 * <p>Both blocks are wrapped in try/catch so a Helix-side failure can't break rendering.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class Gui_RenderOverlay {

    @Inject(method = "method_1753", at = @At("HEAD"))
    private void helix$beginFrame(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
        // Before initialisation neither hook does anything, so no frame window is opened or
        // closed.
        if (!HelixClientMod.isInitialised()) return;
        try {
            HelixFrameStats.beginFrame();
            if (HelixGpuTimer.isInitialised()) {
                HelixGpuTimer.beginPass();
            }
        } catch (Throwable t) {
            // Throwable is caught and logged only at debug level, so a stats or timer failure
            // never interrupts the GUI render.
            HelixLogger.debug("Helix beginFrame hook failed: {}", t.getMessage());
        }
    }

    @Inject(method = "method_1753", at = @At("TAIL"))
    private void helix$endFrameAndRenderOverlay(class_332 guiGraphics, class_9779 deltaTracker, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        try {
            // Close the GPU timer pass BEFORE we draw the overlay so we don't time the
            // overlay's own quads.
            if (HelixGpuTimer.isInitialised()) {
                HelixGpuTimer.endPass();
            }
            // This runs even when the GPU timer is not initialised, and it passes whatever
            // lastGpuTimeMs reports.
            HelixFrameStats.endFrame(HelixGpuTimer.lastGpuTimeMs());
            // The overlay is drawn at TAIL so it sits on top of everything the GUI drew this
            // frame.
            HelixDebugOverlay.render(guiGraphics);
        } catch (Throwable t) {
            HelixLogger.debug("Helix endFrame hook failed: {}", t.getMessage());
        }
    }
}
