package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Intercepts {@link class_898#method_3950} to skip entities the Helix visibility service
 * has flagged as not-visible. We inject at HEAD with {@code cancellable = true}; setting
 * the return value to {@code false} tells vanilla "don't render this entity".
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class EntityRenderDispatcher_PreRender {

    /**
     * Only ever answers false. Entities the service marks visible still go through vanilla's
     * frustum check.
     */
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void helix$onShouldRender(class_1297 entity,
                                      class_4604 frustum,
                                      double x,
                                      double y,
                                      double z,
                                      CallbackInfoReturnable<Boolean> cir) {
        // The config is read twice per call. Both flags must be on.
        if (!HelixClientMod.isInitialised()) return;
        if (!HelixConfig.get().enabled || !HelixConfig.get().occlusionCulling) return;

        // Never cull during the shadow pass. See
        // {@link HelixVisibilityService#isShadowPass()}.
        if (HelixVisibilityService.isShadowPass()) return;

        // Looks up by method_5628's value, not by entity object.
        int idx = HelixVisibilityService.entityIndex(entity.method_5628());
        if (idx < 0) return; // not registered — vanilla decides

        // A negative result means there is no visibility result for this index yet.
        int visible = HelixVisibilityService.visibilityForIndex(idx);
        // A positive result also falls through to vanilla, so only 0 culls.
        if (visible < 0) return;

        if (visible == 0) {
            cir.setReturnValue(false); // genuinely cull this entity
            if (HelixVisibilityService.debugEnabled) {
                // Counted only while debugEnabled is on, so the total is not kept otherwise.
                HelixVisibilityService.culledEntities++;
                // The & 1023 test logs every 1024th cull: at 1024, 2048, ….
                if ((HelixVisibilityService.culledEntities & 1023) == 0) {
                    HelixLogger.debug("Helix has culled {} entities so far.", HelixVisibilityService.culledEntities);
                }
            }
        }
    }
}
