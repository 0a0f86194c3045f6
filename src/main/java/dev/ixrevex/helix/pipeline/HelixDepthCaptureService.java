package dev.ixrevex.helix.pipeline;

import com.mojang.blaze3d.textures.GpuTexture;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.gl.GLContext;
import dev.ixrevex.helix.gl.HelixDepthResources;
import dev.ixrevex.helix.gl.HelixShaderCompiler;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10868;
import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;

/**
 * HZB build service.
 *
 * ═══════════════════════════════════════════════════════════════════════
 * USAGE (call BEFORE the culling compute dispatch):
 *
 *   HelixDepthCaptureService.captureAndBuildHzb();
 *   HelixDepthResources hzb = HelixDepthCaptureService.resources();
 *   // Now bind hzb.hzbTextureId() to sampler binding 0 before glDispatchCompute
 *
 * THREAD CONTRACT: MUST be called on MC Render Thread with active GL context.
 * ═══════════════════════════════════════════════════════════════════════
 *
 * PIPELINE:
 *   Stage 1 — hzb_copy.comp:
 *     Input:  MC's main framebuffer depth texture (GL texture)
 *     Output: HZB mip level 0 (same resolution as depth)
 *
 *   Stage 2 — hzb_mip.comp × (mipLevels-1):
 *     Input:  HZB mip level N-1 (written by previous dispatch)
 *     Output: HZB mip level N    (one resolution step smaller)
 *
 *   Memory barrier between each dispatch with:
 *     GL_SHADER_IMAGE_ACCESS_BARRIER_BIT
 *   Final barrier before culling dispatch:
 *     GL_SHADER_IMAGE_ACCESS_BARRIER_BIT | GL_TEXTURE_FETCH_BARRIER_BIT
 */
@Environment(EnvType.CLIENT)
public final class HelixDepthCaptureService {

    private static HelixShaderCompiler copyShader;
    private static HelixShaderCompiler mipShader;
    private static HelixDepthResources resources;    // re-allocated on resolution change
    private static int copyULocSampler;
    private static int copyULocResolution;
    private static int mipULocSrcSize;

    // HZB rebuild throttle. Track the last camera state we built against and
    // skip the whole rebuild when it hasn't meaningfully changed — the existing
    // HZB texture is left untouched and reused as-is.
    private static double lastCamX = Double.NaN, lastCamY = Double.NaN, lastCamZ = Double.NaN;
    private static float  lastCamYaw = Float.NaN, lastCamPitch = Float.NaN;
    /**
     * This stays false until a full pyramid has been built, and goes false again after
     * reallocation. That stops the throttle from reusing an unbuilt texture.
     */
    private static boolean hzbValid = false;
    /**
     * Movement is compared against the state at the last rebuild, not the last frame. Drifting 0.1
     * blocks per frame triggers a rebuild on the 6th frame (0.6 > 0.5).
     */
    private static final double CAM_MOVE_THRESHOLD = 0.5;   // blocks
    private static final float  CAM_ROT_THRESHOLD  = 2.0f;  // degrees

    private static int mipULocDstSize;

    private HelixDepthCaptureService() {}

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init() {
        if (!GLContext.isSupported()) {
            HelixLogger.warn("Helix depth capture disabled — GL 4.3+ required but not available.");
            return;
        }
        // A non-null copyShader marks the service as initialised. The catch below nulls all three,
        // so the lazy path in captureAndBuildHzb retries init on the next call.
        if (copyShader != null) return; // already initialised

        try {
            copyShader = HelixShaderCompiler.compile("hzb_copy.comp");
            mipShader  = HelixShaderCompiler.compile("hzb_mip.comp");
            resources  = new HelixDepthResources();

            // Cache uniform locations — glGetUniformLocation is a string→int lookup
            // we MUST NOT do per-frame. Cache once after compile, reuse forever.
            int copyProg = copyShader.programId();
            copyULocSampler    = GL20.glGetUniformLocation(copyProg, "u_sampler");
            copyULocResolution = GL20.glGetUniformLocation(copyProg, "u_resolution");
            int mipProg  = mipShader.programId();
            mipULocSrcSize = GL20.glGetUniformLocation(mipProg, "u_srcSize");
            mipULocDstSize = GL20.glGetUniformLocation(mipProg, "u_dstSize");

            HelixLogger.info("Helix depth capture service initialised.");
        } catch (HelixShaderCompiler.HelixShaderException e) {
            HelixLogger.error("Failed to compile Helix HZB shaders", e);
            if (copyShader != null) copyShader.delete();
            copyShader = null;
            mipShader  = null;
            resources  = null;
        }
    }

    // ── Per-frame execution ───────────────────────────────────────────────────

    /**
     * Builds the HZB texture from the current main framebuffer depth.
     * Must be called AFTER MC has finished rendering the frame (post-phase hook).
     */
    public static void captureAndBuildHzb() {
        if (!HelixClientMod.isInitialised()) return;
        if (copyShader == null) {
            // Lazy init on first call
            if (!GLContext.detectCapabilities() || !GLContext.isSupported()) return;
            init();
            if (copyShader == null) return;
        }

        class_310 mc = class_310.method_1551();
        class_276 mainTarget = mc.method_1522();
        if (mainTarget == null) return;

        int frameWidth  = mainTarget.field_1482;
        int frameHeight = mainTarget.field_1481;
        if (frameWidth <= 0 || frameHeight <= 0) return;

        // Resolve MC's depth texture to a raw GL texture ID
        int depthTextureId = resolveDepthTextureGlId(mainTarget);
        // A -1 from resolveDepthTextureGlId lands here, and nothing is built or marked valid.
        if (depthTextureId <= 0) return; // depth texture not yet ready

        // ── Camera-movement throttle ────────────────────────────────────────
        // See field comment above: skip the entire HZB rebuild (depth blit +
        // mip pyramid) when the camera is barely moving. The previous HZB
        // texture stays bound and valid for the consuming culling dispatch.
        class_4184 camera = mc.field_1773.method_19418();
        // When camera is null or method_19332() is false, the throttle is bypassed. The pyramid is
        // then rebuilt on every call without updating the saved state.
        if (camera != null && camera.method_19332()) {
            double camX = camera.method_71156().field_1352;
            double camY = camera.method_71156().field_1351;
            double camZ = camera.method_71156().field_1350;
            float  camYaw = camera.method_71155();
            float  camPitch = camera.method_19329();
            // The NaN check forces the first pass to count as moved, because any comparison with
            // NaN is false.
            boolean moved = Double.isNaN(lastCamX)
                || Math.abs(camX - lastCamX) > CAM_MOVE_THRESHOLD
                || Math.abs(camY - lastCamY) > CAM_MOVE_THRESHOLD
                || Math.abs(camZ - lastCamZ) > CAM_MOVE_THRESHOLD
                || Math.abs(camYaw - lastCamYaw) > CAM_ROT_THRESHOLD
                || Math.abs(camPitch - lastCamPitch) > CAM_ROT_THRESHOLD;
            // A new frame size still rebuilds, so the pyramid matches the frame it is read against.
            if (!moved && hzbValid && frameWidth == resources.width() && frameHeight == resources.height()) return;
            // The state is saved only when a rebuild follows, so small moves accumulate against
            // this baseline.
            lastCamX = camX; lastCamY = camY; lastCamZ = camZ;
            lastCamYaw = camYaw; lastCamPitch = camPitch;
        }

        // Clamped to 4..12, so a configured 2 becomes 4 and 20 becomes 12.
        int maxMipLevels = Math.max(4, Math.min(12,
                HelixConfig.get().hzbMipLevels));

        boolean reallocated = resources.ensureAllocated(frameWidth, frameHeight, maxMipLevels);
        if (reallocated) {
            HelixLogger.debug("HZB (re)allocated: {}x{}, {} mips",
                    frameWidth, frameHeight, resources.mipLevels());
            hzbValid = false; // new HZB texture hasn't been built yet
        }

        // ── Stage 1: Extract depth → HZB mip 0 ──────────────────────────────
        copyShader.use();

        // Bind MC's depth texture with the depth sampler to unit 0
        resources.bindDepthSampler(0, depthTextureId);

        if (copyULocSampler >= 0) {
            GL20.glUniform1i(copyULocSampler, 0);
        }
        if (copyULocResolution >= 0) {
            GL20.glUniform2i(copyULocResolution, frameWidth, frameHeight);
        }

        // Mip 0, non-layered, R32F. The format given here must be compatible with the image the
        // shader declares.
        GL42.glBindImageTexture(0, resources.hzbTextureId(), 0, false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32F);

        // The image is split into 8×8 tiles, rounded up. 1920×1080 gives 240×135 groups, and 1366
        // wide gives 171 groups covering 1368 pixels.
        int copyGroupsX = (frameWidth  + 7) / 8;
        int copyGroupsY = (frameHeight + 7) / 8;
        GL43.glDispatchCompute(copyGroupsX, copyGroupsY, 1);

        // The first mip dispatch reads mip 0 through image loads, and this barrier makes those
        // writes visible.
        GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

        // ── Stage 2: Build mip pyramid ────────────────────────────────────────
        int srcWidth  = frameWidth;
        int srcHeight = frameHeight;

        for (int level = 1; level < resources.mipLevels(); level++) {
            // Floor halving with a minimum of 1 matches GL mip sizes: 1080 → 540 → 270 → 135 → 67
            // → 33, and a 1-pixel side stays 1.
            int dstWidth  = Math.max(1, srcWidth  / 2);
            int dstHeight = Math.max(1, srcHeight / 2);

            mipShader.use();

            // Level-1 is read on unit 0 and level is written on unit 1. Both are the same texture
            // at different levels.
            GL42.glBindImageTexture(0, resources.hzbTextureId(), level - 1, false, 0, GL15.GL_READ_ONLY,  GL30.GL_R32F);
            GL42.glBindImageTexture(1, resources.hzbTextureId(), level,     false, 0, GL15.GL_WRITE_ONLY, GL30.GL_R32F);

            if (mipULocSrcSize >= 0) {
                GL20.glUniform2i(mipULocSrcSize, srcWidth, srcHeight);
            }
            if (mipULocDstSize >= 0) {
                GL20.glUniform2i(mipULocDstSize, dstWidth, dstHeight);
            }

            int mipGroupsX = (dstWidth  + 7) / 8;
            int mipGroupsY = (dstHeight + 7) / 8;
            GL43.glDispatchCompute(mipGroupsX, mipGroupsY, 1);

            // A barrier is needed every level, since the next iteration reads what this one wrote.
            GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT);

            srcWidth  = dstWidth;
            srcHeight = dstHeight;
        }

        // Final barrier — culling dispatch reads this texture
        GL42.glMemoryBarrier(GL42.GL_SHADER_IMAGE_ACCESS_BARRIER_BIT | GL42.GL_TEXTURE_FETCH_BARRIER_BIT);

        HelixShaderCompiler.unuse();
        // Set only after the whole pyramid and the final barrier. Any early return above leaves
        // the previous value.
        hzbValid = true;
    }

    /** Provides access to the current HZB resources for the culling service */
    public static HelixDepthResources resources() { return resources; }

    // ── Private helpers ───────────────────────────────────────────────────────

    /**
     * Returns the GL texture id of the main target's depth texture, or -1 if
     * the depth texture is not a GL texture.
     */
    private static int resolveDepthTextureGlId(class_276 fb) {
        GpuTexture depthGpu = fb.method_30278();
        // Only this texture class yields a GL id; anything else returns -1.
        if (depthGpu instanceof class_10868 glTexture) {
            return glTexture.method_68427();
        }
        return -1;
    }

    /** Destroys all GL resources. Call only when the entire Helix pipeline shuts down. */
    public static void shutdown() {
        if (copyShader != null) { copyShader.delete(); copyShader = null; }
        if (mipShader  != null) { mipShader.delete();  mipShader  = null; }
        if (resources  != null) { resources.free();    resources  = null; }
    }
}
