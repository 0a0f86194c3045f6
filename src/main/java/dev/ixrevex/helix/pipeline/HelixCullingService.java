package dev.ixrevex.helix.pipeline;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.gl.FrameUniformsUbo;
import dev.ixrevex.helix.gl.GLContext;
import dev.ixrevex.helix.gl.HelixDepthResources;
import dev.ixrevex.helix.gl.HelixShaderCompiler;
import dev.ixrevex.helix.util.HelixLogger;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL43;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GL45;

/**
 * Orchestrates the full visibility culling compute dispatch.
 *
 * ═══════════════════════════════════════════════════════════════════════
 * PER-FRAME FLOW (2-frame latency — NO glFinish() / NO frame stall):
 *
 *   1. VisibilityReadback.poll(slot) — non-blocking; if the GPU has finished
 *      the dispatch that last used this slot, its byte[] visibility is passed
 *      to HelixVisibilityService.updateVisibility()
 *   2. EntityCollector.collect() — walk level, pack AABBs into CPU buffer
 *   3. Upload packed buffer to SSBO binding 0 (ONCE, outside any loop)
 *   4. Zero the slot's visibility SSBO and the stats SSBO
 *   5. Update UBO via FrameUniformsUbo
 *   6. Bind HZB texture to sampler binding 0
 *   7. Bind SSBO bindings 0/1/2
 *   8. glDispatchCompute(ceil(entityCount / 64), 1, 1)
 *   9. glMemoryBarrier(SHADER_STORAGE_BARRIER_BIT | TEXTURE_FETCH_BARRIER_BIT)
 *  10. VisibilityReadback.placeFence(slot)
 *  11. EntityCollector.advanceSlot()
 *
 * If the poll is not ready, the previous visibility snapshot stays in use
 * (graceful latency).
 * ═══════════════════════════════════════════════════════════════════════
 */
@Environment(EnvType.CLIENT)
public final class HelixCullingService {

    // ── GPU resources ─────────────────────────────────────────────────────────

    // Entity AABB SSBO (binding 0), written per-frame via glNamedBufferSubData
    private static int   entityAabbSsbo;
    // Culling stats SSBO (binding 2)
    private static int   statsSsbo;

    private static HelixShaderCompiler cullShader;
    private static FrameUniformsUbo    frameUniformsUbo;

    // uniform location for the HZB sampler (u_hzb)
    private static int uLocHzbSampler;

    private static boolean initialised  = false;
    private static boolean initFailed   = false;

    private HelixCullingService() {}

    // ── Initialisation ────────────────────────────────────────────────────────

    public static void init() {
        // Only one attempt is made. After a failure init stays a no-op until shutdown clears
        // initFailed.
        if (initialised || initFailed) return;

        if (!GLContext.isSupported()) {
            HelixLogger.warn("Helix culling service disabled — GL 4.3+ required.");
            initFailed = true;
            return;
        }

        try {
            cullShader = HelixShaderCompiler.compile("unified_cull.comp");
            frameUniformsUbo = new FrameUniformsUbo();
            frameUniformsUbo.init();

            // AABB SSBO: dynamic storage, written per-frame via glNamedBufferSubData.
            entityAabbSsbo = GL45.glCreateBuffers();
            int flags = GL44.GL_DYNAMIC_STORAGE_BIT | GL30.GL_MAP_WRITE_BIT;
            // Sized for the cap: 16384 × 32 = 524288 bytes, and collect never packs more.
            GL45.glNamedBufferStorage(entityAabbSsbo,
                    (long) EntityCollector.MAX_ENTITIES * EntityCollector.ENTITY_SIZE_BYTES,
                    flags);

            // Stats SSBO (5 uint32s) — zeroed before each dispatch
            statsSsbo = GL45.glCreateBuffers();
            // 5 uints = 20 bytes, matching the per-frame clear.
            GL45.glNamedBufferStorage(statsSsbo, 5 * 4L,
                    GL44.GL_DYNAMIC_STORAGE_BIT | GL30.GL_MAP_READ_BIT);

            // Initialise VisibilityReadback (which owns its own visibility SSBOs)
            VisibilityReadback.init();

            // Initialise EntityCollector's ping-pong half of the system
            // (the AABBs themselves are uploaded per-frame via glNamedBufferSubData).
            EntityCollector.init();

            // Cache uniform location — glGetUniformLocation is a string→int lookup
            // we MUST NOT do per-dispatch. Cache once, reuse every frame.
            uLocHzbSampler = GL20.glGetUniformLocation(cullShader.programId(), "u_hzb");

            initialised = true;
            HelixLogger.info(
                "Helix culling service initialised (cap={} entities, latency=2 frames).", EntityCollector.MAX_ENTITIES);

        } catch (Throwable t) {
            HelixLogger.error("Helix culling service init failed", t);
            // Any throw, including a shader compile error, leaves initialised false. initFailed
            // then stops per-frame retries.
            initFailed = true;
        }
    }

    // ── Per-frame execution ───────────────────────────────────────────────────

    /**
     * Called AFTER the HZB is ready for this frame.
     * This is the main culling entry point.
     *
     * @param hzbResources  completed HZB resources for this frame
     */
    public static void onPostHzbBuild(HelixDepthResources hzbResources) {
        if (!HelixClientMod.isInitialised()) return;
        if (!initialised) {
            // Lazy init on first post-HZB call (in case init order varies)
            if (!GLContext.detectCapabilities() || !GLContext.isSupported()) return;
            init();
            if (!initialised) return;
        }
        // Checked after init, so turning the config off keeps the GPU resources allocated.
        if (!HelixConfig.get().enabled
                || !HelixConfig.get().occlusionCulling) return;

        // SHADOW PASS GUARD — no dispatch while Iris renders a shadow pass.
        if (HelixVisibilityService.isShadowPass()) return;

        class_310 mc = class_310.method_1551();
        class_638 level = mc.field_1687;
        if (level == null) return;

        int localPlayerId = mc.field_1724 != null ? mc.field_1724.method_5628() : -1;
        // Polling and filling share one slot. With two slots, the fence found here was placed two
        // dispatching calls ago, and the slot is then refilled in this call.
        int slotToPoll    = EntityCollector.currentSlot(); // slot to read back (N-1 equivalent)
        int slotToFill    = slotToPoll;                    // same slot, filled next dispatch

        // ══ POLL previous frame's visibility (non-blocking) ══════════════════
        boolean polled = VisibilityReadback.poll(slotToPoll);
        // Count and ids must be read before collect below, which overwrites this slot's count and
        // id array.
        if (polled) {
            int count = EntityCollector.countForSlot(slotToPoll);
            VisibilityReadback.setPolledCount(count);

            // Update HelixVisibilityService with the new visibility data
            byte[] visibility = VisibilityReadback.lastPolledVisibility();
            int[] ids = EntityCollector.entityIdArrayForSlot(slotToPoll);
            // Between this clear and the loop below, entityIndex returns -1, so readers treat
            // entities as unknown rather than culled.
            HelixVisibilityService.reset(); // clear old mapping
            HelixVisibilityService.updateVisibility(visibility, count);
            // Re-register entity→index mappings
            for (int i = 0; i < count; i++) {
                // Position i in the id array is the index the shader used for that entity.
                HelixVisibilityService.registerEntity(ids[i], i);
            }
        }

        // ══ BUILD AABB data for current frame ════════════════════════════════
        int collectedCount = EntityCollector.collect(level, localPlayerId);

        // Upload AABB data via direct ByteBuffer → glNamedBufferSubData (DSA)
        if (collectedCount > 0) {
            // This is still the fill slot, since advanceSlot runs only after the dispatch.
            ByteBuffer aabbData = EntityCollector.bufferForSlot(EntityCollector.currentSlot());
            aabbData.rewind();
            // For example, 100 entities upload 3200 bytes. The slice limits the upload to this
            // frame's records.
            int bytesToUpload = collectedCount * EntityCollector.ENTITY_SIZE_BYTES;
            GL45.glNamedBufferSubData(entityAabbSsbo, 0L, aabbData.slice(0, bytesToUpload));
        }

        // ── Zero the fill-slot visibility SSBO (DSA: glClearNamedBufferSubData) ─
        int visSsbo = VisibilityReadback.ssboIdForSlot(slotToFill);
        // One uint holds 32 visibility bits, rounded up: 100 entities → 4 uints → 16 bytes.
        int visUintCount = (collectedCount + 31) / 32;
        int visBytes = visUintCount * 4;
        // With zero entities nothing is cleared, and no dispatch follows either.
        if (visBytes > 0) {
            GL45.glClearNamedBufferSubData(visSsbo, GL30.GL_R32UI, 0L, visBytes,
                GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, new int[]{0});
        }

        // ── Zero stats SSBO ──────────────────────────────────────────────────
        GL45.glClearNamedBufferSubData(statsSsbo, GL30.GL_R32UI, 0L, 5L * 4,
            GL30.GL_RED_INTEGER, GL11.GL_UNSIGNED_INT, new int[]{0});

        // ── Compute VP matrix ────────────────────────────────────────────────
        float partialTick = mc.method_61966().method_60637(false);
        Matrix4f viewProj = EntityCollector.computeViewProj(partialTick);

        class_4184 camera = mc.field_1773.method_19418();
        Vector3f camPos = new Vector3f(
                (float) camera.method_71156().field_1352,
                (float) camera.method_71156().field_1351,
                (float) camera.method_71156().field_1350);

        int renderDistanceChunks = mc.field_1690.method_38521();
        // The cast truncates a fractional distance.
        int alwaysRenderBlocks   = (int) HelixConfig.get().alwaysRenderDistance;

        // mipLevels() - 1 is the highest mip index, so 10 levels pass 9.
        frameUniformsUbo.update(
                viewProj, camPos,
                renderDistanceChunks * 16, alwaysRenderBlocks,
                mc.method_22683().method_4489(), mc.method_22683().method_4506(),
                hzbResources.width(), hzbResources.height(),
                hzbResources.mipLevels() - 1,
                collectedCount);

        // ══ DISPATCH ══════════════════════════════════════════════════════
        cullShader.use();

        // Bind HZB sampler to unit 0 — program is already bound above
        if (uLocHzbSampler >= 0) {
            // 0 matches the unit used by glBindTextureUnit and glBindSampler below.
            GL20.glUniform1i(uLocHzbSampler, 0);
        }
        GL45.glBindTextureUnit(0, hzbResources.hzbTextureId());
        GL45.glBindSampler(0, hzbResources.depthSamplerId());

        // SSBO bindings 0, 1, and 2
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 0 /* binding=0 in shader = aabbSsbo */, entityAabbSsbo);
        // Writing the fill slot's SSBO leaves the other slot's buffer untouched while it is still
        // behind its fence.
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 1 /* binding=1 = visSsbo */, visSsbo);
        GL30.glBindBufferBase(GL43.GL_SHADER_STORAGE_BUFFER, 2 /* binding=2 = statsSsbo */, statsSsbo);

        // Workgroup size = 64 — must match local_size_x in unified_cull.comp.
        // ceil(entityCount / 64) so every entity has at least one invocation.
        int workgroups = (collectedCount + 63) / 64;
        // 100 entities give 2 groups of 64. With none, the barrier, fence and slot advance still
        // run, so the slots keep alternating.
        if (workgroups > 0) {
            GL43.glDispatchCompute(workgroups, 1, 1);
        }

        // SSBO write barrier required before results can be read
        GL42.glMemoryBarrier(GL43.GL_SHADER_STORAGE_BARRIER_BIT | GL42.GL_TEXTURE_FETCH_BARRIER_BIT);

        // Place fence — readback won't be ready until next frame at the earliest
        VisibilityReadback.placeFence(slotToFill);

        // Advance slot for the NEXT frame
        EntityCollector.advanceSlot();

        HelixShaderCompiler.unuse();

        if (HelixVisibilityService.debugEnabled && polled) {
            HelixLogger.debug("Culled frame: polled slot {} with {} entities.",
                    slotToPoll, VisibilityReadback.lastPolledCount());
        }
    }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    public static void shutdown() {
        // Each handle is reset to null or 0, so a repeated shutdown skips it.
        if (cullShader != null) { cullShader.delete(); cullShader = null; }
        if (frameUniformsUbo != null) { frameUniformsUbo.free(); frameUniformsUbo = null; }
        if (entityAabbSsbo != 0) { GL15.glDeleteBuffers(entityAabbSsbo); entityAabbSsbo = 0; }
        if (statsSsbo != 0) { GL15.glDeleteBuffers(statsSsbo); statsSsbo = 0; }
        VisibilityReadback.free();
        HelixVisibilityService.fullReset();
        initialised = false;
        // Both flags are cleared so a later init can run again.
        initFailed  = false;
    }
}
