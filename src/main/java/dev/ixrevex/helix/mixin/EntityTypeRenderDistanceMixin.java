package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10255;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1530;
import net.minecraft.class_1540;
import net.minecraft.class_1542;
import net.minecraft.class_1676;
import net.minecraft.class_1688;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Per-entity-type distance culling.
 *
 * <p>Hook: HEAD of {@code class_898.method_3950}. When the entity's class has a distance
 * cap and the entity is farther from the camera than that cap, we return {@code false}
 * so the entity is not rendered.
 *
 * <p><b>Skip during shadow pass.</b> The cap is measured from the camera, so we bail when
 * {@link HelixVisibilityService#isShadowPass()} is true.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class EntityTypeRenderDistanceMixin {

    /**
     * Returning false at HEAD cancels the original method, so its own checks never run for a
     * culled entity. Any other outcome falls through to them unchanged.
     */
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void helix$cullByTypeDistance(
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
        if (!config.enabled || !config.entityTypeRenderDistance) return;

        double maxDist = maxDistanceFor(entity);
        // A cap of zero from maxDistanceFor means the type is uncapped, so the vanilla decision
        // stands.
        if (maxDist <= 0.0) return;

        double dx = entity.method_23317() - camX;
        double dy = entity.method_23318() - camY;
        double dz = entity.method_23321() - camZ;
        // Comparing squared distances avoids a square root. With a cap of 16 the limit is 256, and
        // an offset of (10, 10, 10) gives 300, so that entity is culled.
        double distanceSq = dx * dx + dy * dy + dz * dz;
        if (distanceSq > maxDist * maxDist) {
            cir.setReturnValue(Boolean.FALSE);
        }
    }

    /** Maximum renderable distance (in blocks) for a given entity, or &lt;=0 if uncapped. */
    private static double maxDistanceFor(class_1297 entity) {
        // The first matching check wins, so a type that passes two of these tests gets the earlier
        // cap.
        if (entity instanceof class_1542) return 16.0;
        if (entity instanceof class_1303) return 12.0;
        if (entity instanceof class_1540) return 24.0;
        if (entity instanceof class_1676) return 48.0;
        if (entity instanceof class_1530) return 32.0;
        if (entity instanceof class_10255) return 48.0;
        if (entity instanceof class_1688) return 48.0;
        return 0.0;
    }
}
