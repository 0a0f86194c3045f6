package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.pipeline.HelixCullingService;
import dev.ixrevex.helix.pipeline.HelixDepthCaptureService;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the opaque terrain pass, capture depth + build HZB + dispatch the
 * cull compute shader. This single mixin site owns BOTH depth capture and the
 * cull dispatch that consumes its HZB output.
 *
 * <p>Cull runs AFTER the HZB build so it tests against the just-captured pyramid
 * rather than last frame's.
 *
 * <p><b>Hard-skip when a shader pack is in use.</b> When
 * {@link HelixVisibilityService#isShaderPackInUse()} is true we don't run our HZB build or
 * cull dispatch. The same applies during the shadow pass.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class LevelRenderer_CaptureDepth {

    /**
     * This runs right after the first call to method_72170 inside method_62214 returns. Ordinal 0
     * ties the hook to that first call only.
     */
    @Inject(
        method = "method_62214",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_11532;method_72170(Lnet/minecraft/class_11531;Lnet/minecraft/class_12137;)V",
            shift = At.Shift.AFTER,
            ordinal = 0
        )
    )
    private void helix$afterTerrainOpaque(CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig cfg = HelixConfig.get();
        if (!cfg.enabled || !cfg.occlusionCulling) return;
        // The shader-pack and shadow-pass checks come before any GL work, so neither capture nor
        // cull runs in those cases.
        if (HelixVisibilityService.isShaderPackInUse()) return;
        if (HelixVisibilityService.isShadowPass()) return;

        try {
            // Capture depth and build the HZB pyramid before the cull dispatch samples it.
            HelixDepthCaptureService.captureAndBuildHzb();

            // Now dispatch the cull compute shader, if the GL resources exist.
            if (HelixDepthCaptureService.resources() != null) {
                // The cull is skipped when capture left no resources, so it never dispatches
                // without a pyramid to sample.
                HelixCullingService.onPostHzbBuild(HelixDepthCaptureService.resources());
            }
        } catch (Throwable t) {
            // Any failure is logged and swallowed, so the level render continues without this
            // frame's cull.
            HelixLogger.error("Failed to capture depth and dispatch cull", t);
        }
    }
}
