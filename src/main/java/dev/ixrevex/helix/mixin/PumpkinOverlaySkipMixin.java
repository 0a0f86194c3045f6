package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skip the pumpkin overlay render when wearing a pumpkin.
 *
 * <p>Hook: {@link class_329#method_31977(class_332, class_2960,
 * float)} — picks the specific pumpkin overlay texture by matching the blur path it loads.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class PumpkinOverlaySkipMixin {

    /**
     * The constant is the receiver of equals, so a null from method_12832 compares false instead
     * of throwing.
     */
    private static final String HELIX_PUMPKIN_OVERLAY_PATH = "textures/misc/pumpkinblur.png";

    @Inject(method = "method_31977", at = @At("HEAD"), cancellable = true)
    private void helix$skipPumpkinOverlay(class_332 guiGraphics, class_2960 texture, float alpha, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.disablePumpkinOverlay) return;
        // This overlay renderer is shared with other textures; only the pumpkin
        // blur texture path is skipped.
        if (HELIX_PUMPKIN_OVERLAY_PATH.equals(texture.method_12832())) {
            // Other textures passed to method_31977 fall through and draw as usual.
            ci.cancel();
        }
    }
}
