package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.entity.EntityMeshBaker;
import dev.ixrevex.helix.entity.HelixMDIRegistry;
import dev.ixrevex.helix.pipeline.IndirectDrawPipeline;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_11659;
import net.minecraft.class_12075;
import net.minecraft.class_1299;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_898;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Captures eligible entity submits and feeds them to {@link IndirectDrawPipeline}.
 *
 * <p>Inject site: {@link class_898#method_72976} HEAD. When an instance is captured,
 * the vanilla submit is cancelled; every other path (ineligible type, too close,
 * not baked, any exception) leaves the vanilla submit intact.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_898.class)
public class EntityRenderDispatcher_Submit {

    /** Distance threshold for the captureInstance path. Below this, vanilla
     *  draws inline. */
    private static final double MDI_MIN_DISTANCE_BLOCKS = 32.0;
    /**
     * 32 × 32 = 1024, compared against field_53332 without a sqrt.
     */
    private static final double MDI_MIN_DISTANCE_SQ = MDI_MIN_DISTANCE_BLOCKS * MDI_MIN_DISTANCE_BLOCKS;

    @Inject(
            method = "method_72976",
            at = @At("HEAD"),
            cancellable = true
    )
    private <S extends class_10017> void helix$captureInstance(S state,
                                                                class_12075 cameraRenderState,
                                                                double x,
                                                                double y,
                                                                double z,
                                                                class_4587 poseStack,
                                                                class_11659 submitNodeCollector,
                                                                CallbackInfo ci) {
        // Cheap checks come before the try, so disabled or null states never enter it.
        if (!HelixClientMod.isInitialised()) return;
        if (!IndirectDrawPipeline.isEnabled()) return;
        if (state == null) return;

        try {
            class_1299<?> type = state.field_58171; // EntityType
            if (type == null) return;
            // Eligibility is checked before baking, so ineligible types are never baked.
            if (!HelixMDIRegistry.isMDIEligible(type)) return;
            int batchIndex = HelixMDIRegistry.batchIndexFor(type);
            // A negative batch index means no batch, and vanilla draws the entity.
            if (batchIndex < 0) return;

            // Capture path — only fire past the distance threshold.
            if (state.field_53332 < MDI_MIN_DISTANCE_SQ) return;

            // A null result means no mesh, and vanilla draws the entity.
            EntityMeshBaker.BatchMeta meta = EntityMeshBaker.ensureBaked(type);
            if (meta == null) return;

            class_4587.class_4665 pose = poseStack.method_23760();
            // JOML's copy constructor, so later changes to poseStack do not alter the captured
            // matrix. x, y, z are camera-relative, as vanilla translates by them; adding the camera
            // position gives the model-to-world matrix the world-space view-projection expects.
            class_243 cam = class_310.method_1551().field_1773.method_19418().method_71156();
            Matrix4f modelMatrix = new Matrix4f(pose.method_23761())
                    .translate((float) x, (float) y, (float) z)
                    .translateLocal((float) cam.field_1352, (float) cam.field_1351, (float) cam.field_1350);
            // Lightmap UV: state.field_61820 (packed).
            // No overlay UV is passed.
            int lightmapUV = state.field_61820;
            int overlayUV = 0;
            // No per-entity id is passed.
            int entityId = -1;
            IndirectDrawPipeline.captureInstance(
                    batchIndex, modelMatrix, lightmapUV, overlayUV, entityId);
            // Cancelled only after captureInstance returns normally. If it throws, the catch
            // leaves vanilla to draw the entity, so it is never dropped.
            ci.cancel();
        } catch (Throwable t) {
            // Log and fall through to vanilla.
            HelixLogger.error("Helix EntityRenderDispatcher_Submit captureInstance failed", t);
        }
    }
}
