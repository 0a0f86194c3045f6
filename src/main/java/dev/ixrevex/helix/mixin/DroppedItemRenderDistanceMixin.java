package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1542;
import net.minecraft.class_4604;
import net.minecraft.class_898;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Distance-cull dropped items (any {@link class_1542}) past
 * {@link HelixConfig#droppedItemRenderDistance}.
 *
 * <p>Distance-only — no fadeout, no animation. Items are still ticked; only the
 * render check is answered with {@code false}.</p>
 *
 * <p>The check is skipped during the shadow pass, where the camera position
 * passed in is not the player's view.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class DroppedItemRenderDistanceMixin {

    /**
     * Shares the method_3950 HEAD with other Helix hooks. This one only ever answers false and
     * never forces an entity visible.
     */
    @Inject(method = "method_3950", at = @At("HEAD"), cancellable = true)
    private void helix$cullDroppedItems(class_1297 entity, class_4604 frustum,
                                          double camX, double camY, double camZ,
                                          CallbackInfoReturnable<Boolean> cir) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        // Skip during the shadow pass.
        if (HelixVisibilityService.isShadowPass()) {
            return;
        }
        HelixConfig config = HelixConfig.get();
        // No separate feature flag: the distance limit applies whenever Helix is enabled.
        if (!config.enabled) {
            return;
        }
        // Only class_1542 instances are checked; other entities keep vanilla's answer.
        if (!(entity instanceof class_1542)) {
            return;
        }
        double maxDist = config.droppedItemRenderDistance;
        double dx = entity.method_23317() - camX;
        double dy = entity.method_23318() - camY;
        double dz = entity.method_23321() - camZ;
        double distanceSq = dx * dx + dy * dy + dz * dz;
        // Strictly greater keeps items exactly at the limit. Example: a limit of 32 culls past
        // distanceSq 1024.
        if (distanceSq > maxDist * maxDist) {
            cir.setReturnValue(false);
        }
    }
}
