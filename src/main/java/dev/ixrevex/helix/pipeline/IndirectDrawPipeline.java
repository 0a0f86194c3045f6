package dev.ixrevex.helix.pipeline;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.entity.EntityMeshBaker;
import dev.ixrevex.helix.entity.HelixMDIRegistry;
import dev.ixrevex.helix.gl.GLContext;
import dev.ixrevex.helix.gl.HelixGraphicsProgram;
import dev.ixrevex.helix.gl.HelixShaderCompiler;
import dev.ixrevex.helix.util.HelixLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;
import org.lwjgl.opengl.GL30;

import static org.lwjgl.opengl.GL45.*;

/**
 * Owns the entire GPU indirect draw pipeline on the render thread.
 *
 * <p>Per-frame lifecycle:
 * <ol>
 *   <li>{@link #beginFrame(Matrix4f)} — save GL state, clear the batch counters buffer to 0 via
 *       {@code glClearNamedBufferSubData} and refresh the draw commands.</li>
 *   <li>Renderer hook calls {@link #captureInstance} for each entity.</li>
 *   <li>{@link #endFrameAndDraw(int)} — dispatch {@code indirect_setup.comp}
 *       → {@code glMemoryBarrier} → dispatch {@code indirect_finalize.comp}
 *       → {@code glMemoryBarrier} → issue {@code glMultiDrawElementsIndirect}.</li>
 * </ol>
 */
@Environment(EnvType.CLIENT)
public final class IndirectDrawPipeline {

    // ── Dimensions ────────────────────────────────────────────────────────────

    public  static final int MAX_BATCHES      = 128;
    /**
     * Divided evenly across MAX_BATCHES in refreshDrawCommands: 8192 / 128 = 64 instance slots per
     * batch.
     */
    public  static final int MAX_INSTANCES    = 8192;
    /**
     * 20 bytes: count, instanceCount, firstIndex, baseVertex, baseInstance, the GL indirect
     * elements command layout. It is also the stride passed to glMultiDrawElementsIndirect.
     */
    public  static final int CMD_SIZE_BYTES   = 5 * Integer.BYTES;
    /**
     * mat4 (64 bytes) plus two uints at offset 64 = 72 bytes. This must match the binding 1 stride
     * and the attribute offsets set in createAndSetupMdiVao.
     */
    public  static final int INSTANCE_SIZE_BYTES = 72;

    // ── Capture struct size (CPU → GPU) ───────────────────────────────────────

    /** 88 bytes: mat4 modelMatrix(64) + lightmapUV(4) + overlayUV(4) + entityTypeId(4)
     *  + visibilityIndex(4) + entityId(4) + pad(4) = 88 bytes. */
    public static final int ENTITY_RENDER_SIZE_BYTES = 88;

    /** 32 bytes: indexCount(4) + firstIndex(4) + baseVertex(4) + baseInstance(4)
     *  + textureId(4) + renderLayerMask(4) + pad(4) + pad(4) = 32 bytes. */
    public static final int BATCH_META_SIZE_BYTES = 32;

    // ── Binding indices (fixed, shared with the shaders) ─────────────────────

    private static final int BINDING_CAPTURE_BUFFER  = 3;
    /**
     * These binding points must equal the binding qualifiers declared in the compute shaders.
     */
    private static final int BINDING_BATCH_META      = 4;
    private static final int BINDING_DRAW_COMMANDS   = 5;
    private static final int BINDING_BATCH_COUNTERS  = 6;
    private static final int BINDING_INSTANCE_BUFFER = 7;
    private static final int BINDING_VISIBILITY      = 8;

    // ── GPU resources ─────────────────────────────────────────────────────────

    private static HelixShaderCompiler setupShader;
    private static HelixShaderCompiler finalizeShader;

    private static HelixGraphicsProgram mdiProgram;
    private static int uLocViewProj;
    private static int mdiVao;
    private static FloatBuffer matrixUploadBuf;

    private static int drawCommandsBuffer;
    private static int batchCountersBuffer;
    private static int batchMetaBuffer;
    private static int instanceBuffer;
    private static int captureBuffer;
    private static ByteBuffer captureMapped;
    /** Placed after the frame's GPU work; the next frame waits on it before overwriting captures. */
    private static long captureFence;

    // ── Captured uniform locations ────────────────────────────────────────────

    private static int setupUEntityCount;
    private static int setupUBatchCount;
    private static int setupUVisibilityEntityCount;
    private static int finalizeUBatchCount;

    // ── State ─────────────────────────────────────────────────────────────────

    private static boolean frameActive = false;
    private static int     capturedThisFrame = 0;
    private static int     activeBatchCount  = 0;

    /** Saved GL state — set at beginFrame, restored at endFrameAndDraw. */
    private static int savedProgram;
    private static int savedVao;
    private static int savedArrayBuffer;
    private static int savedElementArrayBuffer;
    private static int savedDrawIndirectBuffer;
    private static boolean savedBlendEnabled;
    private static boolean savedDepthTest;
    private static boolean savedCullFace;

    private static boolean initialised = false;
    private static boolean initFailed  = false;
    private static boolean irisDisabled = false;

    private IndirectDrawPipeline() {}

    // ── Init ──────────────────────────────────────────────────────────────────

    public static synchronized void init() {
        // Runs at most once. A failure latches initFailed, so there is no retry until shutdown()
        // clears it.
        if (initialised || initFailed) return;

        if (!GLContext.isSupported()) {
            HelixLogger.warn("IndirectDrawPipeline disabled — GL 4.3+ required.");
            initFailed = true;
            return;
        }

        if (!GLContext.detectCapabilities()) {
            initFailed = true;
            return;
        }

        try {
            setupShader = HelixShaderCompiler.compile("indirect_setup.comp");
            finalizeShader  = HelixShaderCompiler.compile("indirect_finalize.comp");

            // A location of -1 means the uniform is absent or unused by the shader.
            // endFrameAndDraw checks for >= 0 before each upload.
            setupUEntityCount         = GL20.glGetUniformLocation(setupShader.programId(), "u_entityCount");
            setupUBatchCount          = GL20.glGetUniformLocation(setupShader.programId(), "u_batchCount");
            setupUVisibilityEntityCount = GL20.glGetUniformLocation(setupShader.programId(), "u_visibilityEntityCount");
            finalizeUBatchCount       = GL20.glGetUniformLocation(finalizeShader.programId(), "u_batchCount");

            // Draw command buffer
            drawCommandsBuffer = glCreateBuffers();
            // DYNAMIC_STORAGE is required because refreshDrawCommands rewrites this buffer with
            // glNamedBufferSubData every frame.
            glNamedBufferStorage(drawCommandsBuffer,
                (long) MAX_BATCHES * CMD_SIZE_BYTES,
                GL_DYNAMIC_STORAGE_BIT);

            // Batch counters buffer (reset each frame)
            batchCountersBuffer = glCreateBuffers();
            glNamedBufferStorage(batchCountersBuffer,
                (long) MAX_BATCHES * Integer.BYTES,
                GL_DYNAMIC_STORAGE_BIT);

            // Batch metadata buffer
            batchMetaBuffer = glCreateBuffers();
            glNamedBufferStorage(batchMetaBuffer,
                (long) MAX_BATCHES * BATCH_META_SIZE_BYTES,
                GL_DYNAMIC_STORAGE_BIT);

            // Instance data buffer (GPU-writable; MDI vertex attrib source)
            instanceBuffer = glCreateBuffers();
            // Flags 0 means no CPU update or mapping is allowed. Only shaders and vertex fetch
            // touch this buffer.
            glNamedBufferStorage(instanceBuffer,
                (long) MAX_INSTANCES * INSTANCE_SIZE_BYTES,
                0);

            // CPU→GPU capture buffer: 8192 × 88 bytes = 720896 bytes
            captureBuffer = glCreateBuffers();
            // A persistent, coherent mapping stays valid for the buffer's lifetime, and CPU writes
            // reach the GPU without an explicit flush. The same flags go to storage and map
            // because map flags must be a subset of the storage flags.
            int captureFlags = GL_MAP_WRITE_BIT | GL_MAP_PERSISTENT_BIT | GL_MAP_COHERENT_BIT;
            glNamedBufferStorage(captureBuffer,
                (long) MAX_INSTANCES * ENTITY_RENDER_SIZE_BYTES,
                captureFlags);
            captureMapped = glMapNamedBufferRange(captureBuffer, 0,
                (long) MAX_INSTANCES * ENTITY_RENDER_SIZE_BYTES,
                captureFlags, null);
            if (captureMapped == null) {
                throw new IllegalStateException("Failed to persistently map CaptureBuffer");
            }
            // ByteBuffers default to big-endian. Native order makes putInt/putFloat produce the
            // layout the GPU reads.
            captureMapped.order(ByteOrder.nativeOrder());

            // Initialise EntityMeshBaker
            EntityMeshBaker.init();

            // Compile MDI program (vertex + fragment, no geometry stage)
            mdiProgram = HelixGraphicsProgram.compile("mdi.vert", "mdi.frag");
            uLocViewProj = mdiProgram.uniformLocation("u_viewProj");
            matrixUploadBuf = BufferUtils.createFloatBuffer(16);

            // Create and configure the shared MDI VAO
            mdiVao = createAndSetupMdiVao();

            initialised = true;
            HelixLogger.info("IndirectDrawPipeline initialised — batches={}, instances={}, captureBuffer={}B",
                MAX_BATCHES, MAX_INSTANCES, (long) MAX_INSTANCES * ENTITY_RENDER_SIZE_BYTES);

        } catch (Throwable t) {
            HelixLogger.error("IndirectDrawPipeline init failed", t);
            initFailed = true;
        }
    }

    /**
     * Create and fully configure the shared MDI VAO using DSA (Direct State Access).
     *
     * <p>Binding 0 = shared VBO/IBO from {@link EntityMeshBaker}, stride=20, divisor=0.
     * Binding 1 = instanceBuffer, stride=72, divisor=1.
     *
     * @return the VAO GL name
     */
    private static int createAndSetupMdiVao() {
        int vao = glCreateVertexArrays();

        // ── Binding 0: SharedVBO ─────────────────────────────────────────────
        glVertexArrayVertexBuffer(vao, 0, EntityMeshBaker.sharedVboId(), 0, EntityMeshBaker.VERTEX_SIZE_BYTES);
        glVertexArrayElementBuffer(vao, EntityMeshBaker.sharedIboId());

        // Attribute location 0: a_position [float 3, offset 0]
        glEnableVertexArrayAttrib(vao, 0);
        glEnableVertexArrayAttrib(vao, 2);  // UV0 — present even if texture absent
        glVertexArrayAttribBinding(vao, 0, 0);
        glVertexArrayAttribBinding(vao, 2, 0);
        glVertexArrayAttribFormat(vao, 0, 3, GL_FLOAT, false,
            0);
        glVertexArrayAttribFormat(vao, 2, 2, GL_FLOAT, false,
            12);

        // a_normal (location 1): disabled — keep as constant, never vertex-fetched.
        // Set default to (0,1,0) as a sensible up-normal for lit shaders.
        glVertexAttrib3f(1, 0f, 1f, 0f);

        // ── Binding 1: instanceBuffer ─────────────────────────────────────────
        glVertexArrayVertexBuffer(vao, 1, instanceBuffer, 0, INSTANCE_SIZE_BYTES);
        // Divisor 1 advances once per instance. Together with each command's baseInstance, this
        // selects that batch's slice of instanceBuffer.
        glVertexArrayBindingDivisor(vao, 1, 1);

        // Locations 3..6 are the four mat4 columns at offsets 0/16/32/48. Location 7 holds the two
        // uints at offset 64.
        for (int loc = 3; loc <= 7; loc++) {
            glEnableVertexArrayAttrib(vao, loc);
            glVertexArrayAttribBinding(vao, loc, 1);
        }

        glVertexArrayAttribFormat(vao, 3, 4, GL_FLOAT, false, 0);
        glVertexArrayAttribFormat(vao, 4, 4, GL_FLOAT, false, 16);
        glVertexArrayAttribFormat(vao, 5, 4, GL_FLOAT, false, 32);
        glVertexArrayAttribFormat(vao, 6, 4, GL_FLOAT, false, 48);
        // IFormat passes the uints to the shader as integers, without float conversion.
        glVertexArrayAttribIFormat(vao, 7, 2, GL_UNSIGNED_INT, 64);

        return vao;
    }

    // ── Runtime availability check ────────────────────────────────────────────

    public static boolean isEnabled() {
        if (!initialised || initFailed) return false;
        if (!HelixClientMod.isInitialised()) return false;
        if (!HelixConfig.get().enabled)       return false;
        if (!HelixConfig.get().indirectDraw)  return false;
        // Shadow pass always exempt
        if (HelixVisibilityService.isShadowPass()) return false;
        // The log fires once per stretch of shader-pack use. The reset below lets it fire again if
        // a pack is re-enabled later.
        if (HelixVisibilityService.isShaderPackInUse()) {
            if (!irisDisabled) {
                HelixLogger.info("Iris shader pack in use — MDI disabled for this session.");
                irisDisabled = true;
            }
            return false;
        }
        irisDisabled = false;
        return true;
    }

    // ── Frame lifecycle ───────────────────────────────────────────────────────

    /** View-projection matrix set once per frame in beginFrame(). */
    private static Matrix4f frameViewProj = new Matrix4f();

    /**
     * Begin a new capture frame.
     * Saves the GL state the pipeline modifies (program, VAO, buffer bindings, blend,
     * depth, cull) and clears the batch counters buffer to 0 via glClearNamedBufferSubData
     * before any capture or dispatch.
     */
    public static void beginFrame(Matrix4f viewProj) {
        // isEnabled() is false until init() has succeeded, so init() must already have run before
        // the first beginFrame. The call below then returns immediately.
        if (!isEnabled()) return;
        init();
        if (!initialised) return;

        frameActive       = true;
        capturedThisFrame = 0;
        // This is the number of draw commands issued in endFrameAndDraw, and the batch count
        // passed to both shaders.
        activeBatchCount  = HelixMDIRegistry.eligibleCount();
        // A null matrix keeps the previous frame's view-projection.
        if (viewProj != null) frameViewProj.set(viewProj);

        // Save GL state
        saveGlState();

        // Reset batch counters
        glClearNamedBufferSubData(batchCountersBuffer, GL_R32UI, 0L,
            (long) MAX_BATCHES * Integer.BYTES, GL_RED_INTEGER, GL_UNSIGNED_INT,
            new int[]{0});

        // Refresh DrawCommandsSSBO and BatchMetaSSBO with current batch metadata
        refreshDrawCommands();

        // The previous frame's setup pass may still be reading the single mapped capture buffer.
        if (captureFence != 0) {
            glClientWaitSync(captureFence, GL_SYNC_FLUSH_COMMANDS_BIT, 1_000_000_000L);
            glDeleteSync(captureFence);
            captureFence = 0;
        }

        // Rewind capture buffer for this frame
        captureMapped.rewind();
    }

    /**
     * Called by the renderer hook for each entity instance eligible for batching.
     *
     * @param entityTypeIndex batch index of the entity type (0 .. MAX_BATCHES-1)
     * @param modelMatrix     MC model-to-world matrix
     * @param lightmapUV      packed light UV (block + sky)
     * @param overlayUV       packed overlay/hurt colour
     * @param entityId        MC entity ID (drives per-entity visibility SSBO lookup)
     */
    public static void captureInstance(int entityTypeIndex,
                                       Matrix4f modelMatrix,
                                       int lightmapUV,
                                       int overlayUV,
                                       int entityId) {
        if (!frameActive) return;
        if (capturedThisFrame >= MAX_INSTANCES) {
            HelixLogger.warnOnce("IndirectDrawPipeline: MAX_INSTANCES={} hit — extra entities skipped.",
                MAX_INSTANCES);
            return;
        }
        // An out-of-range type is dropped before it consumes a capture slot.
        if (entityTypeIndex < 0 || entityTypeIndex >= MAX_BATCHES) return;

        int visIdx = -1;
        if (entityId >= 0) {
            visIdx = HelixVisibilityService.entityIndex(entityId);
        }
        // Any negative index is stored as -1.
        int visIdxPacked = (visIdx < 0) ? -1 : visIdx;

        // Records are packed back to back. For example, the third capture starts at 2 × 88 = 176.
        int baseByte = capturedThisFrame * ENTITY_RENDER_SIZE_BYTES;
        captureMapped.position(baseByte);

        // JOML get(column, row) is used, so the matrix is written column by column, matching
        // GLSL's column-major mat4.
        for (int c = 0; c < 4; c++) {
            captureMapped.putFloat(modelMatrix.get(c, 0));
            captureMapped.putFloat(modelMatrix.get(c, 1));
            captureMapped.putFloat(modelMatrix.get(c, 2));
            captureMapped.putFloat(modelMatrix.get(c, 3));
        }
        // The fields follow at offsets 64, 68, 72, 76, 80 and 84, completing the 88-byte record.
        captureMapped.putInt(lightmapUV);
        captureMapped.putInt(overlayUV);
        captureMapped.putInt(entityTypeIndex);
        captureMapped.putInt(visIdxPacked);
        captureMapped.putInt(entityId < 0 ? -1 : entityId);
        captureMapped.putInt(0);       // _pad2

        capturedThisFrame++;
    }

    /**
     * Close the frame: dispatch setup, barrier, dispatch finalize, barrier,
     * issue MDI draw call, then restore saved GL state.
     *
     * @param visibilitySsboId GL SSBO name for per-entity visibility results (0 if not yet computed)
     */
    public static void endFrameAndDraw(int visibilitySsboId) {
        if (!frameActive) return;
        // This is cleared before any GL work so that a throw below cannot leave later captures
        // writing into a closed frame.
        frameActive = false;

        try {
            // ── SSBO bindings ────────────────────────────────────────────────
            glBindBufferBase(GL_SHADER_STORAGE_BUFFER, BINDING_CAPTURE_BUFFER, captureBuffer);
            glBindBufferBase(GL_SHADER_STORAGE_BUFFER, BINDING_BATCH_META, batchMetaBuffer);
            glBindBufferBase(GL_SHADER_STORAGE_BUFFER, BINDING_DRAW_COMMANDS, drawCommandsBuffer);
            glBindBufferBase(GL_SHADER_STORAGE_BUFFER, BINDING_BATCH_COUNTERS, batchCountersBuffer);
            glBindBufferBase(GL_SHADER_STORAGE_BUFFER, BINDING_INSTANCE_BUFFER, instanceBuffer);
            // With id 0, binding 8 keeps whatever buffer was bound there before.
            if (visibilitySsboId != 0) {
                glBindBufferBase(GL_SHADER_STORAGE_BUFFER, BINDING_VISIBILITY, visibilitySsboId);
            }

            // ── Dispatch indirect_setup.comp ─────────────────────────────────
            if (capturedThisFrame > 0) {
                setupShader.use();

                // glUniform targets the current program, so these uploads must follow use().
                if (setupUEntityCount >= 0)
                    glUniform1ui(setupUEntityCount, capturedThisFrame);
                if (setupUBatchCount >= 0)
                    glUniform1ui(setupUBatchCount, activeBatchCount);
                // Both operands are 16384, so this always passes 16384.
                if (setupUVisibilityEntityCount >= 0)
                    glUniform1ui(setupUVisibilityEntityCount,
                        Math.min(VisibilityReadback.MAX_ENTITIES, EntityCollector.MAX_ENTITIES));

                // This assumes 64 invocations per workgroup. For example, 130 captures → (130 +
                // 63) / 64 = 3 groups.
                int workgroups = (capturedThisFrame + 63) / 64;
                glDispatchCompute(workgroups, 1, 1);
            }

            // ── MEMORY BARRIER ───────────────────────────────────────────────
            glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT);

            // ── Dispatch indirect_finalize.comp ──────────────────────────────
            if (activeBatchCount > 0) {
                finalizeShader.use();

                if (finalizeUBatchCount >= 0)
                    glUniform1ui(finalizeUBatchCount, activeBatchCount);

                // One workgroup is dispatched whatever activeBatchCount is.
                glDispatchCompute(1, 1, 1);
            }

            // ── MEMORY BARRIER — required before MDI draw call ───────────────
            // The draw reads the commands as indirect commands and the instances as vertex
            // attributes, so those bits go with the storage bit.
            glMemoryBarrier(GL_SHADER_STORAGE_BARRIER_BIT | GL_COMMAND_BARRIER_BIT
                | GL_VERTEX_ATTRIB_ARRAY_BARRIER_BIT);

            // ── Issue glMultiDrawElementsIndirect ────────────────────────────
            // Stride is passed explicitly
            if (activeBatchCount > 0 && capturedThisFrame > 0 && mdiProgram != null && mdiVao != 0) {
                mdiProgram.use();

                // Upload view-projection matrix
                if (uLocViewProj >= 0) {
                    matrixUploadBuf.clear();
                    frameViewProj.get(matrixUploadBuf);
                    GL20.glUniformMatrix4fv(uLocViewProj, false, matrixUploadBuf);
                }

                // Bind first batch texture to unit 0
                int firstBatchTexture = resolveFirstBatchTexture();
                if (firstBatchTexture != 0) {
                    glBindTextureUnit(0, firstBatchTexture);
                }

                glBindVertexArray(mdiVao);
                // Commands are read from offset 0, one per batch, CMD_SIZE_BYTES apart.
                glBindBuffer(GL_DRAW_INDIRECT_BUFFER, drawCommandsBuffer);
                glMultiDrawElementsIndirect(GL_TRIANGLES, GL_UNSIGNED_INT,
                    0L, activeBatchCount, CMD_SIZE_BYTES);
            }
            captureFence = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);

            HelixLogger.debug("IndirectDrawPipeline: dispatched setup+finalize+MDI for {} entities, {} batches.",
                capturedThisFrame, activeBatchCount);

        } catch (Throwable t) {
            HelixLogger.error("IndirectDrawPipeline.endFrameAndDraw failed", t);
        } finally {
            // Always runs, so a failed dispatch or draw still leaves the caller's program, VAO and
            // bindings restored.
            HelixShaderCompiler.unuse();
            if (mdiProgram != null) HelixGraphicsProgram.unuse();
            restoreGlState();
        }
    }

    /**
     * Resolve the first non-zero texture ID from the current frame's batch metadata.
     * Used to bind a texture before MDI so the MDI fragment shader can sample it.
     * Returns 0 if no MDI-eligible batch has a cached texture.
     */
    private static int resolveFirstBatchTexture() {
        // The first match in the map's iteration order decides which texture is used.
        for (var e : HelixMDIRegistry.eligibleMap().entrySet()) {
            EntityMeshBaker.BatchMeta meta = EntityMeshBaker.metaFor(e.getKey());
            if (meta != null && meta.textureId != 0) return meta.textureId;
        }
        return 0;
    }

    // ── CPU-side DrawCommand refresh ─────────────────────────────────────────

    /**
     * Writes indexCount/firstIndex/baseVertex into the DrawCommandsSSBO for each
     * active batch. instanceCount is written as 0 and baseInstance as
     * batchIndex × instancesPerBatch.
     */
    private static void refreshDrawCommands() {
        // Allocate up to instancesPerBatch per batch
        int instancesPerBatch = MAX_INSTANCES / MAX_BATCHES; // = 64

        // A fresh zeroed buffer is used each call, so indices with no eligible entry upload as
        // zero-count commands.
        ByteBuffer cmdBuf = ByteBuffer.allocateDirect(MAX_BATCHES * CMD_SIZE_BYTES)
            .order(ByteOrder.nativeOrder());
        int filled = 0;

        for (var e : HelixMDIRegistry.eligibleMap().entrySet()) {
            if (filled >= MAX_BATCHES) break;
            int batchIndex = e.getValue();
            if (batchIndex < 0 || batchIndex >= MAX_BATCHES) continue;

            // This bakes on demand. The metadata loop below relies on it, since it only calls
            // metaFor.
            EntityMeshBaker.BatchMeta meta = EntityMeshBaker.ensureBaked(e.getKey());
            int indexCount  = (meta != null) ? meta.indexCount  : 0;
            int firstIndex  = (meta != null) ? meta.firstIndex  : 0;
            int baseVertex  = (meta != null) ? meta.baseVertex  : 0;
            // For example, batch 3 owns instance slots 192..255 (3 × 64).
            int baseInstance = batchIndex * instancesPerBatch;

            int off = batchIndex * CMD_SIZE_BYTES;
            cmdBuf.position(off);
            cmdBuf.putInt(indexCount);  // count
            // The compute passes fill this in from the per-batch counters.
            cmdBuf.putInt(0);           // instanceCount — zeroed
            cmdBuf.putInt(firstIndex);
            cmdBuf.putInt(baseVertex);
            cmdBuf.putInt(baseInstance);
            filled++;
        }

        // clear() resets position to 0 and limit to capacity, so all 128 × 20 = 2560 bytes are
        // uploaded, not just the last written command.
        cmdBuf.clear();
        glNamedBufferSubData(drawCommandsBuffer, 0, cmdBuf);

        // ── BatchMetaSSBO: write texture + renderLayerMask per batch ─────────
        ByteBuffer metaBuf = ByteBuffer.allocateDirect(MAX_BATCHES * BATCH_META_SIZE_BYTES)
            .order(ByteOrder.nativeOrder());
        for (var e : HelixMDIRegistry.eligibleMap().entrySet()) {
            int batchIndex = e.getValue();
            if (batchIndex < 0 || batchIndex >= MAX_BATCHES) continue;
            EntityMeshBaker.BatchMeta meta = EntityMeshBaker.metaFor(e.getKey());
            int indexCount  = (meta != null) ? meta.indexCount  : 0;
            int firstIndex  = (meta != null) ? meta.firstIndex  : 0;
            int baseVertex  = (meta != null) ? meta.baseVertex  : 0;
            int baseInstance = batchIndex * instancesPerBatch;
            int textureId    = (meta != null) ? meta.textureId       : 0;
            // With no metadata, -1 sets every mask bit.
            int renderLayerMask = (meta != null) ? meta.renderLayerMask : -1;

            int off = batchIndex * BATCH_META_SIZE_BYTES;
            metaBuf.position(off);
            metaBuf.putInt(indexCount);
            metaBuf.putInt(firstIndex);
            metaBuf.putInt(baseVertex);
            metaBuf.putInt(baseInstance);
            metaBuf.putInt(textureId);
            metaBuf.putInt(renderLayerMask);
            metaBuf.putInt(0); // _pad0
            metaBuf.putInt(0); // _pad1
        }
        metaBuf.clear();
        glNamedBufferSubData(batchMetaBuffer, 0, metaBuf);
    }

    // ── GL state save / restore ──────────────────────────────────────────────

    private static void saveGlState() {
        // Only this state is saved. Texture unit 0, SSBO bindings and the vertex attrib 1 default
        // changed by this pipeline are not restored.
        savedProgram             = GL11.glGetInteger(GL_CURRENT_PROGRAM);
        savedVao                 = GL11.glGetInteger(GL_VERTEX_ARRAY_BINDING);
        savedArrayBuffer         = GL11.glGetInteger(GL_ARRAY_BUFFER_BINDING);
        savedElementArrayBuffer  = GL11.glGetInteger(GL_ELEMENT_ARRAY_BUFFER_BINDING);
        savedDrawIndirectBuffer  = GL11.glGetInteger(GL_DRAW_INDIRECT_BUFFER_BINDING);
        savedBlendEnabled        = GL11.glGetBoolean(GL_BLEND);
        savedDepthTest           = GL11.glGetBoolean(GL_DEPTH_TEST);
        savedCullFace            = GL11.glGetBoolean(GL_CULL_FACE);
    }

    private static void restoreGlState() {
        GL20.glUseProgram(savedProgram);
        GL30.glBindVertexArray(savedVao);
        glBindBuffer(GL_ARRAY_BUFFER, savedArrayBuffer);
        glBindBuffer(GL_ELEMENT_ARRAY_BUFFER, savedElementArrayBuffer);
        glBindBuffer(GL_DRAW_INDIRECT_BUFFER, savedDrawIndirectBuffer);

        if (savedBlendEnabled) GL11.glEnable(GL_BLEND);
        else                   GL11.glDisable(GL_BLEND);

        if (savedDepthTest)    GL11.glEnable(GL_DEPTH_TEST);
        else                   GL11.glDisable(GL_DEPTH_TEST);

        if (savedCullFace)     GL11.glEnable(GL_CULL_FACE);
        else                   GL11.glDisable(GL_CULL_FACE);
    }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    public static synchronized void shutdown() {
        if (setupShader != null) { setupShader.delete(); setupShader = null; }
        if (finalizeShader != null) { finalizeShader.delete(); finalizeShader = null; }
        if (mdiProgram  != null) { mdiProgram.delete();  mdiProgram  = null; }
        if (mdiVao != 0) { GL30.glDeleteVertexArrays(mdiVao); mdiVao = 0; }
        matrixUploadBuf = null;
        uLocViewProj = -1;

        if (captureFence != 0) { glDeleteSync(captureFence); captureFence = 0; }
        // Unmap before the buffer is deleted below.
        if (captureMapped != null) {
            glUnmapNamedBuffer(captureBuffer);
            captureMapped = null;
        }

        if (drawCommandsBuffer != 0) { glDeleteBuffers(drawCommandsBuffer); drawCommandsBuffer = 0; }
        if (batchCountersBuffer != 0) { glDeleteBuffers(batchCountersBuffer); batchCountersBuffer = 0; }
        if (batchMetaBuffer != 0) { glDeleteBuffers(batchMetaBuffer); batchMetaBuffer = 0; }
        if (instanceBuffer != 0) { glDeleteBuffers(instanceBuffer); instanceBuffer = 0; }
        if (captureBuffer != 0) { glDeleteBuffers(captureBuffer); captureBuffer = 0; }

        EntityMeshBaker.free();

        // Clearing initFailed lets a later init() try again from scratch.
        initialised = false;
        initFailed  = false;
        frameActive = false;
        capturedThisFrame = 0;
    }
}
