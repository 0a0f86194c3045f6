package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_12131;
import net.minecraft.class_4587;
import net.minecraft.class_9975;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips sun and moon rendering when they are below the horizon.
 *
 * <p><b>Approach:</b> the sun and moon angles passed to {@code method_62307}
 * are stashed, then the HEAD of the sun and moon render methods is cancelled
 * when:
 * <ul>
 *   <li>the cosine of the stashed angle is below {@code 0.0} — i.e. the body
 *       is below the horizon, or</li>
 *   <li>the intensity is below {@code 0.01F}.</li>
 * </ul></p>
 *
 * <p>Config: {@code sunMoonRenderSkip}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9975.class)
public class SunMoonRenderSkipMixin {

    @Inject(method = "method_62303(FLnet/minecraft/class_4587;)V", at = @At("HEAD"), cancellable = true)
    private void helix$skipSun(float sunIntensity, class_4587 poseStack, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.sunMoonRenderSkip) return;
        // The stash is static, so every class_9975 instance shares the last angles seen. Before
        // the first method_62307 call both angles are 0, cos(0) is 1, and nothing is skipped here.
        if (Math.cos(helix$stashedSunAngle) < 0.0) {
            ci.cancel();
            return;
        }
        // This check runs only when the angle test did not already cancel.
        if (sunIntensity < 0.01F) ci.cancel();
    }

    @Inject(method = "method_62304(Lnet/minecraft/class_12131;FLnet/minecraft/class_4587;)V", at = @At("HEAD"), cancellable = true)
    private void helix$skipMoon(class_12131 phase, float moonIntensity, class_4587 poseStack, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.sunMoonRenderSkip) return;
        // Math.cos takes radians: an angle of 3.14 gives about -1 and is skipped, while an angle
        // near 0 is kept.
        if (Math.cos(helix$stashedMoonAngle) < 0.0) {
            ci.cancel();
            return;
        }
        if (moonIntensity < 0.01F) ci.cancel();
    }

    @Inject(method = "method_62307(Lnet/minecraft/class_4587;FFFLnet/minecraft/class_12131;FF)V", at = @At("HEAD"))
    private void helix$stashAngles(class_4587 poseStack, float sunAngle, float moonAngle, float starAngle, class_12131 phase, float sunIntensity, float starBrightness, CallbackInfo ci) {
        // Stashing happens even when the option is off, so the angles are current the moment it is
        // turned on. The skip methods only see fresh values if method_62307 runs before them.
        helix$stashedSunAngle = sunAngle;
        helix$stashedMoonAngle = moonAngle;
    }
    private static float helix$stashedSunAngle;
    private static float helix$stashedMoonAngle;
}
