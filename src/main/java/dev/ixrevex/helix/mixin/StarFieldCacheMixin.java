package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips star-field rendering when the stars cannot be seen.
 *
 * <p><b>Approach:</b> inject at HEAD of {@code method_62310} and cancel when
 * the star brightness is below {@code 0.01F}, or when a non-air solid block
 * lies within 5 blocks directly above the camera's eye block.</p>
 *
 * <p>Config: {@code starFieldCache}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public class StarFieldCacheMixin {

    @Inject(method = "method_62310(FLnet/minecraft/class_4587;)V", at = @At("HEAD"), cancellable = true)
    private void helix$skipStarsWhenInvisible(float starBrightness, class_4587 poseStack, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.starFieldCache) return;

        // Stars this dim are not worth drawing.
        if (starBrightness < 0.01F) {
            ci.cancel();
            return;
        }

        class_310 mc = class_310.method_1551();
        // Without a world or renderer the stars are drawn normally.
        if (mc.field_1687 == null || mc.field_1773 == null) return;
        class_4184 cam = mc.field_1773.method_19418();
        // If there is no camera or method_19332 returns false, the stars are drawn normally.
        if (cam == null || !cam.method_19332()) return;
        class_2338 eyeBlock = cam.method_19328();
        if (eyeBlock == null) return;
        // Walk up to 5 blocks above the eye. If any of them is solid, the
        // sky is covered and the star field is skipped.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        int eyeY = eyeBlock.method_10264();
        // The eye block itself is never tested; the scan starts one block above it.
        for (int dy = 1; dy <= 5; dy++) {
            cursor.method_10103(eyeBlock.method_10263(), eyeY + dy, eyeBlock.method_10260());
            class_2680 s = mc.field_1687.method_8320(cursor);
            // A block cancels only if it is non-air and method_51366 holds. Air never cancels, so
            // an open column lets the stars draw.
            if (!s.method_26215() && s.method_51366()) {
                ci.cancel();
                return;
            }
        }
    }
}
