package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11683;
import net.minecraft.class_11954;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2586;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Culls block entities beyond a configurable distance from the camera.
 *
 * <p>Block entities past {@link HelixConfig#blockEntityRenderDistance} get no
 * render state (the method returns {@code null}).</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public class BlockEntityRenderDistanceMixin {

    /**
     * Runs at HEAD, before vanilla builds any render state for this block entity.
     */
    @Inject(method = "method_74348",
            at = @At("HEAD"),
            cancellable = true)
    private <E extends class_2586, S extends class_11954> void helix$cullByDistance(E blockEntity,
                                                                        float partialTick,
                                                                        class_11683.class_11792 overlay,
                                                                        CallbackInfoReturnable<S> cir) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }

        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.blockEntityCulling) {
            return;
        }

        // With no camera, or when method_19332 is false, nothing is culled and vanilla decides.
        class_4184 camera = class_310.method_1551().field_1773.method_19418();
        if (camera == null || !camera.method_19332()) {
            return;
        }

        class_2338 pos = blockEntity.method_11016();
        class_243 camPos = camera.method_71156();

        // Integer block coordinates are widened to double before subtracting the camera position.
        double dx = pos.method_10263() - camPos.field_1352;
        double dy = pos.method_10264() - camPos.field_1351;
        double dz = pos.method_10260() - camPos.field_1350;

        // Squared distances avoid a sqrt. Example: a distance of 64 culls when distanceSq > 4096.
        double distanceSq = dx * dx + dy * dy + dz * dz;
        double maxDist = config.blockEntityRenderDistance;
        
        // Strictly greater, so a block entity exactly at the limit is kept.
        if (distanceSq > maxDist * maxDist) {
            // A null return gives no render state for this block entity.
            cir.setReturnValue(null);
        }
    }
}
