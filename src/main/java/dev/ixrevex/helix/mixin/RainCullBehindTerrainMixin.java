package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12077;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_4597;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skip rain rendering when the player is covered by terrain.
 *
 * <p>Heuristic: if any of the 5 blocks directly above the camera's eye block is non-air
 * and matches {@code method_51366}, the rain render is cancelled. Cheap per-frame check.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9976.class)
public class RainCullBehindTerrainMixin {

    @Inject(method = "method_62320(Lnet/minecraft/class_4597;Lnet/minecraft/class_243;Lnet/minecraft/class_12077;)V", at = @At("HEAD"), cancellable = true)
    private void helix$skipRainWhenEnclosed(class_4597 bufferSource, class_243 cameraPos, class_12077 state, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.rainCullingBehindTerrain) return;

        // Only attempt when player is actually in a world
        class_310 mc = class_310.method_1551();
        if (mc.field_1687 == null || mc.field_1773 == null) return;

        class_4184 camera = mc.field_1773.method_19418();
        // No check is made unless method_19332 is true, so rain draws normally until then.
        if (camera == null || !camera.method_19332()) return;

        class_2338 eyeBlock = camera.method_19328();
        if (eyeBlock == null) return;

        // Check the blocks above the eye for a roof/overhang.
        class_2338.class_2339 cursor = new class_2338.class_2339();
        int eyeY = eyeBlock.method_10264();
        // The scan starts at dy 1, so the eye block itself never counts. With eye Y 64, the blocks
        // at Y 65 to 69 in the same column are checked.
        for (int dy = 1; dy <= 5; dy++) {  // check up to 5 blocks above eye
            cursor.method_10103(eyeBlock.method_10263(), eyeY + dy, eyeBlock.method_10260());
            class_2680 blockState = mc.field_1687.method_8320(cursor);
            // Both conditions must hold. The first block that passes cancels the rain render and
            // ends the scan.
            if (!blockState.method_26215() && blockState.method_51366()) {
                // Covering block found at dy blocks above eye - cull rain
                ci.cancel();
                return;
            }
        }
        // Not enclosed - allow rain to render normally
    }
}
