/*
 * Cancels class_757.method_3198 at its head so it draws nothing. This happens only once Helix is
 * initialised and both the global enable flag and disableHurtOverlay are set.
 */
package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_4587;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skip the hurt overlay render.
 *
 * <p>Hook: {@link class_757#method_3198(class_4587, float)}. We HEAD-cancel it so the
 * overlay does not draw.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public class HurtOverlaySkipMixin {

    @Inject(method = "method_3198", at = @At("HEAD"), cancellable = true)
    private void helix$skipHurtOverlay(class_4587 poseStack, float partialTick, CallbackInfo ci) {
        // Before initialisation, HelixConfig is not read at all.
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        // If either flag is off, the original method runs as usual.
        if (!config.enabled || !config.disableHurtOverlay) return;
        ci.cancel();
    }
}
