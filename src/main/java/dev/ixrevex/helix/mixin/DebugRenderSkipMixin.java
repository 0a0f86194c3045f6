package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_340;
import net.minecraft.class_4604;
import net.minecraft.class_863;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips the entire {@code class_863} debug render pass when the debug overlay is not open.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_863.class)
public class DebugRenderSkipMixin {

    @Inject(method = "method_23099",
            at = @At("HEAD"),
            cancellable = true)
    private void helix$skipDebugRender(class_4604 frustum, double x, double y, double z, float partialTick, CallbackInfo ci) {
        // Until Helix is initialised, every vanilla path below is left untouched.
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.debugRenderSkip) {
            return;
        }
        class_310 mc = class_310.method_1551();
        // With no world loaded, vanilla decides.
        if (mc.field_1687 == null) {
            return;
        }
        class_329 gui = mc.field_1705;
        if (gui == null) {
            return;
        }
        class_340 debugOverlay = gui.method_53531();
        // A null overlay is treated like a closed one, and the whole pass is cancelled.
        if (debugOverlay == null || !debugOverlay.method_53536()) {
            ci.cancel();
        }
    }
}
