package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1058;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4603;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skip the fire overlay render when the player is on fire.
 *
 * <p>Hook: {@link class_4603#method_23070(
 * class_4587, class_4597, class_1058)} —
 * the static fire overlay routine. We HEAD-cancel it so no fire overlay draws.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4603.class)
public class FireOverlaySkipMixin {

    /**
     * The target is static, so the injector must be static too. Cancelling at HEAD drops the whole
     * overlay call whenever both flags are on. Nothing about the pose stack, buffers or sprite is
     * checked.
     */
    @Inject(method = "method_23070", at = @At("HEAD"), cancellable = true)
    private static void helix$skipFireOverlay(
        class_4587 poseStack,
        class_4597 bufferSource,
        class_1058 sprite,
        CallbackInfo ci
    ) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.disableFireOverlay) return;
        ci.cancel();
    }
}
