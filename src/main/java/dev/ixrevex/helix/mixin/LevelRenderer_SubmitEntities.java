package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.pipeline.EntityCollector;
import dev.ixrevex.helix.pipeline.IndirectDrawPipeline;
import dev.ixrevex.helix.pipeline.VisibilityReadback;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11658;
import net.minecraft.class_11659;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entity submit hooks: start the indirect draw pipeline at the start of the entity
 * submit phase, and dispatch {@link IndirectDrawPipeline#endFrameAndDraw(int)} at the end.
 *
 * <p>Two {@code @Inject} hooks on the same target method - {@code method_72916(
 * class_4587, class_11658, class_11659)} - one at HEAD
 * ({@link IndirectDrawPipeline#beginFrame(Matrix4f)}), one at RETURN
 * ({@link IndirectDrawPipeline#endFrameAndDraw(int)}).
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class LevelRenderer_SubmitEntities {

    /**
     * Each hook checks isEnabled on its own, so if the flag changes during the call one hook may
     * run without the other.
     */
    @Inject(method = "method_72916", at = @At("HEAD"))
    private void helix$beginFrame(
        class_4587 poseStack,
        class_11658 submitState,
        class_11659 topCollector,
        CallbackInfo ci
    ) {
        if (!HelixClientMod.isInitialised()) return;
        if (!IndirectDrawPipeline.isEnabled()) return;
        try {
            // Compute the per-frame view-projection the cull shader needs.
            class_310 mc = class_310.method_1551();
            // The matrix is built from the value method_60637 returns for a false argument.
            float partialTick = mc.method_61966().method_60637(false);
            Matrix4f viewProj = EntityCollector.computeViewProj(partialTick);
            IndirectDrawPipeline.beginFrame(viewProj);
        } catch (Throwable t) {
            HelixLogger.error("Helix IndirectDrawPipeline.beginFrame failed", t);
        }
    }

    @Inject(method = "method_72916", at = @At("RETURN"))
    private void helix$endFrameAndDraw(
        class_4587 poseStack,
        class_11658 submitState,
        class_11659 topCollector,
        CallbackInfo ci
    ) {
        if (!HelixClientMod.isInitialised()) return;
        if (!IndirectDrawPipeline.isEnabled()) return;
        try {
            // The slot filled this frame is the one before the current slot (modulo 2);
            // its visibility SSBO id is passed to endFrameAndDraw.
            int currentSlot = EntityCollector.currentSlot();
            // Adding 2 before the modulo keeps the operand non-negative, because Java's % keeps
            // the sign of the dividend. Slot 0 gives 1, and slot 1 gives 0.
            int justFilledSlot = (currentSlot - 1 + EntityCollector.FRAME_SLOTS)
                % EntityCollector.FRAME_SLOTS;
            int visibilitySsboId = VisibilityReadback.ssboIdForSlot(justFilledSlot);

            // Failures at either end are logged and swallowed, so a pipeline error does not stop
            // entity submission.
            IndirectDrawPipeline.endFrameAndDraw(visibilitySsboId);
        } catch (Throwable t) {
            HelixLogger.error("Helix IndirectDrawPipeline.endFrameAndDraw failed", t);
        }
    }
}
