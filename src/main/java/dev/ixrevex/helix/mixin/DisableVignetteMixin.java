package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Cancels the vanilla edge vignette HUD layer.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class DisableVignetteMixin {

    /**
     * Cancelling at HEAD skips the vignette for every entity passed in.
     */
    @Inject(method = "method_1735", at = @At("HEAD"), cancellable = true)
    private void helix$disableVignette(class_332 guiGraphics, class_1297 entity, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.disableVignette) {
            return;
        }
        // Runs only with enabled and disableVignette both on; otherwise vanilla draws it.
        ci.cancel();
    }
}
