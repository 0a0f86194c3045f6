package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the underwater vision overlay rendering.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4603.class)
public class DisableUnderwaterOverlayMixin {

    /**
     * Static because the target method is static. Cancelling at HEAD means no part of the overlay
     * draw runs.
     */
    @Inject(method = "method_23069", at = @At("HEAD"), cancellable = true)
    private static void helix$disableUnderwaterOverlay(class_310 minecraft, class_4587 poseStack, class_4597 bufferSource, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.disableUnderwaterOverlay) {
            return;
        }
        // Reached only when both the global switch and disableUnderwaterOverlay are on.
        ci.cancel();
    }
}
