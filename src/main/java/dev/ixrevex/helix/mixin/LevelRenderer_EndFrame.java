package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame-end hook. Runs at the {@code return} of {@code method_22710}; currently it only
 * logs a debug message.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class LevelRenderer_EndFrame {

    /**
     * RETURN injects before every return of method_22710, so this runs once per completed call. It
     * does nothing beyond a debug log.
     */
    @Inject(method = "method_22710", at = @At("RETURN"))
    private void helix$onEndFrame(CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixLogger.debug("Frame end — pipeline bookkeeping would happen here.");
    }
}
