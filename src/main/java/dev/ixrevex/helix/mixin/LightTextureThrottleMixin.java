package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Light texture throttle mixin.
 *
 * <p>We throttle the light texture update so it only runs when the level time is a
 * multiple of 5, which reduces uploads to the GPU.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_765.class)
public class LightTextureThrottleMixin {

    @Inject(method = "method_3313(F)V", at = @At("HEAD"), cancellable = true)
    private void helix$throttleLightTexture(float partialTick, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.lightTextureThrottle) return;

        class_638 level = class_310.method_1551().field_1687;
        // Without a level there is no time to test, so the update runs as normal.
        if (level == null) return;

        // Only update every 5th tick (based on level time)
        if (level.method_75260() % 5 != 0) {
            // A level time of 12 leaves remainder 2 and the update is skipped. A time of 15 leaves
            // 0 and the update runs.
            ci.cancel();
        }
    }
}
