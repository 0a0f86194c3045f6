package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips entities whose projected screen-space size is below
 * {@link HelixConfig#entityScreenSizeThreshold} pixels.
 *
 * <p>Projected size formula: {@code size_pixels ≈ entity_radius / distance × viewport_height}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class EntityScreenSizeCullingMixin {

    /**
     * Only answers false, never true, so it can hide an entity but never force it visible.
     */
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void helix$cullByScreenSize(class_1297 entity,
                                         class_4604 frustum,
                                         double camX, double camY, double camZ,
                                         CallbackInfoReturnable<Boolean> cir) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        // Skip during the shadow pass; the camera position there is not the player's view.
        if (HelixVisibilityService.isShadowPass()) {
            return;
        }
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.entityScreenSizeCulling) {
            return;
        }

        double dx = entity.method_23317() - camX;
        double dy = entity.method_23318() - camY;
        double dz = entity.method_23321() - camZ;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        // Within 0.01 blocks of the camera this returns before the sqrt, which also avoids
        // dividing by a zero distance.
        if (distanceSq < 1e-4) return;  // at the camera; never cull
        double distance = Math.sqrt(distanceSq);

        class_238 box = entity.method_5829();
        // A non-positive size would project to 0 px and always cull, so it is left to vanilla.
        double entityRadius = box.method_995() * 0.5;
        if (entityRadius <= 0.0) return;

        // Viewport height of the client window.
        int screenHeight = class_310.method_1551().method_22683().method_4506();
        // A zero height would make every entity 0 px and cull everything, so vanilla decides.
        if (screenHeight <= 0) return;

        // Heuristic that ignores the actual FOV.
        double projectedPixelSize = (entityRadius / distance) * screenHeight;
        // Example: radius 0.5 at distance 100 on a 1080 px window gives 5.4 px, culled when the
        // threshold is 8.
        if (projectedPixelSize < config.entityScreenSizeThreshold) {
            cir.setReturnValue(false);  // too small to see - skip render prep
        }
    }
}
