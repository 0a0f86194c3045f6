package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12131;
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
 * Sky skip mixin: cancel the sun/moon/stars render when the player is covered.
 *
 * <p>If any of the 5 blocks directly above the camera's eye block is non-air and matches
 * {@code method_51366}, the whole {@code method_62307} call is cancelled.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public class SkyCacheMixin {

    @Inject(
        method = "method_62307(Lnet/minecraft/class_4587;FFFLnet/minecraft/class_12131;FF)V",
        at = @At("HEAD"),
        cancellable = true
    )
    private void helix$skipSkyWhenEnclosed(
        class_4587 poseStack,
        float sunAngle,
        float moonAngle,
        float starAngle,
        class_12131 phase,
        float sunIntensity,
        float starBrightness,
        CallbackInfo ci
    ) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.skyCache) return;

        // Only cancel if player is actually in a world
        class_310 mc = class_310.method_1551();
        // Outside a world, or before field_1773 exists, the sky renders as usual.
        if (mc.field_1687 == null || mc.field_1773 == null) return;

        class_4184 camera = mc.field_1773.method_19418();
        if (camera == null || !camera.method_19332()) return;

        class_2338 eyeBlock = camera.method_19328();
        if (eyeBlock == null) return;

        class_2338.class_2339 cursor = new class_2338.class_2339();
        int eyeY = eyeBlock.method_10264();
        // This uses the same column scan as the rain hook. With eye Y 64 only Y 65 to 69 are read,
        // and the eye block is skipped. A roof offset to the side does not cancel.
        for (int dy = 1; dy <= 5; dy++) {
            cursor.method_10103(eyeBlock.method_10263(), eyeY + dy, eyeBlock.method_10260());
            class_2680 blockState = mc.field_1687.method_8320(cursor);
            if (!blockState.method_26215() && blockState.method_51366()) {
                // Cancelling at HEAD drops the whole method_62307 call for this frame, including
                // sun, moon and stars.
                ci.cancel();
                return;
            }
        }
    }
}
