/*
 * Stops experience orbs from rendering when they are farther from the camera than the configured
 * distance, by making class_898.method_3950 return false at its head. The checks run cheapest
 * first (initialisation, shadow pass, the global enable flag, then the entity type), so non-orb
 * entities leave before any distance maths.
 */
package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Cull experience orbs beyond a configurable distance.
 *
 * <p>Hook: HEAD of {@code class_898.method_3950}, cancellable.
 *
 * <p>Cheap bail: {@code instanceof class_1303} returns early for every non-orb call.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class ExperienceOrbRenderDistanceMixin {

    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void helix$cullExperienceOrbs(
        class_1297 entity,
        class_4604 frustum,
        double camX,
        double camY,
        double camZ,
        CallbackInfoReturnable<Boolean> cir
    ) {
        if (!HelixClientMod.isInitialised()) return;
        if (HelixVisibilityService.isShadowPass()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled) return;
        if (!(entity instanceof class_1303)) return;
        // There is no check for a zero or negative value: 0 culls every orb not exactly at the
        // camera, and a negative value acts like its absolute value once squared.
        double maxDist = config.experienceOrbRenderDistance;
        double dx = entity.method_23317() - camX;
        double dy = entity.method_23318() - camY;
        double dz = entity.method_23321() - camZ;
        // Squared distances are compared, so no square root is needed. With a cap of 8 and an orb
        // offset (3, 4, 6): 9 + 16 + 36 = 61, which is below 64, so the orb renders.
        double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq > maxDist * maxDist) {
            // Setting the return value cancels the original method. Orbs within range fall
            // through, and the original runs unchanged.
            cir.setReturnValue(Boolean.FALSE);
        }
    }
}
