package dev.ixrevex.helix.pipeline;

import dev.ixrevex.helix.util.HelixLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import static org.lwjgl.opengl.GL45.*;

/**
 * Manages the per-entity visibility SSBO — the CPU-readable complement to the GPU
 * visibility compute shader's output.
 *
 * <p>Uses 2 fence-buffered SSBOs (one per double-buffer slot) so the GPU can write
 * results for frame N while the CPU reads results from frame N-1 without stalling.
 */
@Environment(EnvType.CLIENT)
public final class VisibilityReadback {

    public static final int  FRAME_SLOTS        = 2;
    public static final int  MAX_ENTITIES       = 16384;
    /** SSBO size: one bit per entity, padded to 32-bit words. */
    public static final int  VISIBILITY_SSBO_BYTES = ((MAX_ENTITIES + 31) / 32) * 4;

    private static final int[]       ssboIds        = new int[FRAME_SLOTS];
    private static final ByteBuffer[] mappedBuffers = new ByteBuffer[FRAME_SLOTS];
    private static final long[]      fences         = new long[FRAME_SLOTS];
    private static final boolean[]   fencePending   = new boolean[FRAME_SLOTS];

    /** Reused unpack target: one byte per entity (0 = culled, 1 = visible). */
    private static final byte[] unpackedBuffer = new byte[MAX_ENTITIES];
    private static int polledSlot = -1;
    private static int polledCount = 0;

    private static boolean initialised = false;

    private VisibilityReadback() {}

    // ── Init ──────────────────────────────────────────────────────────────────

    public static void init() {
        if (initialised) return;
        for (int i = 0; i < FRAME_SLOTS; i++) {
            ssboIds[i] = glCreateBuffers();
            // READ plus persistent/coherent lets the CPU read the GPU's results through the
            // mapping once the fence signals, with no remap.
            int flags = GL_MAP_PERSISTENT_BIT | GL_MAP_COHERENT_BIT | GL_MAP_READ_BIT;
            glNamedBufferStorage(ssboIds[i], VISIBILITY_SSBO_BYTES, flags);
            mappedBuffers[i] = glMapNamedBufferRange(ssboIds[i], 0,
                VISIBILITY_SSBO_BYTES, flags, null);
            if (mappedBuffers[i] == null) {
                // A slot that fails to map keeps a null buffer, so lastPolledVisibility returns
                // null whenever that slot is polled.
                HelixLogger.error("Failed to map visibility SSBO slot " + i + " persistently", null);
            } else {
                mappedBuffers[i].order(ByteOrder.nativeOrder());
            }
            fences[i]      = 0L;
            fencePending[i] = false;
        }
        initialised = true;
        HelixLogger.info("VisibilityReadback initialised: {} slots × {} bytes",
            FRAME_SLOTS, VISIBILITY_SSBO_BYTES);
    }

    // ── Write slot (GPU) ──────────────────────────────────────────────────────

    /** Returns the GL SSBO name for GPU write on the given frame slot. */
    public static int ssboIdForSlot(int slot) {
        return ssboIds[slot];
    }

    /** Places a fence after dispatching the visibility compute shader for this slot. */
    public static void placeFence(int slot) {
        // A fence that was never polled is deleted before replacement, so sync objects don't
        // accumulate.
        if (fencePending[slot] && fences[slot] != 0L) {
            // Previous fence was never polled — delete it
            glDeleteSync(fences[slot]);
        }
        // Signals once every GL command issued before it, including the visibility dispatch, has
        // completed.
        fences[slot]      = glFenceSync(GL_SYNC_GPU_COMMANDS_COMPLETE, 0);
        fencePending[slot] = true;
    }

    // ── Read slot (CPU) ───────────────────────────────────────────────────────

    /**
     * Non-blocking poll: returns true and makes the slot available to
     * {@link #lastPolledVisibility()} if the GPU has finished writing the given slot.
     * Never calls glClientWaitSync with a timeout.
     */
    public static boolean poll(int slot) {
        if (!fencePending[slot] || fences[slot] == 0L) return false;

        // A zero timeout makes this a pure status check. GL_TIMEOUT_EXPIRED falls through as "not
        // ready".
        int result = glClientWaitSync(fences[slot], 0, 0L); // no timeout, return immediately
        if (result == GL_ALREADY_SIGNALED || result == GL_CONDITION_SATISFIED) {
            glDeleteSync(fences[slot]);
            fences[slot]       = 0L;
            fencePending[slot] = false;
            // This slot stays the readable one until another poll succeeds.
            polledSlot         = slot;
            return true;
        }
        return false; // not ready yet
    }

    /**
     * Unpacks the last polled visibility slot into a byte array.
     * Index = entity index; value = 0 (culled) or 1 (visible).
     */
    public static byte[] lastPolledVisibility() {
        // Null before the first successful poll.
        if (polledSlot < 0) return null;
        ByteBuffer buf = mappedBuffers[polledSlot];
        if (buf == null) return null;
        buf.rewind();

        // Each element is a uint; bit i corresponds to entity i
        int uintCount = (polledCount + 31) / 32;
        for (int ui = 0; ui < uintCount; ui++) {
            int packed = buf.getInt();
            for (int bi = 0; bi < 32; bi++) {
                int idx = ui * 32 + bi;
                if (idx >= polledCount) break;
                // Bit bi of word ui belongs to entity ui × 32 + bi. The & 1 discards any sign bits
                // from the arithmetic shift.
                unpackedBuffer[idx] = (byte) ((packed >> bi) & 1);
            }
        }
        // The same array is returned on every call and is overwritten by the next one.
        return unpackedBuffer;
    }

    public static int lastPolledSlot() { return polledSlot; }
    public static int lastPolledCount() { return polledCount; }
    /**
     * The count is clamped to MAX_ENTITIES. A negative count yields 0 words, so nothing is
     * unpacked.
     */
    public static void setPolledCount(int count) { polledCount = Math.min(count, MAX_ENTITIES); }
    public static boolean isInitialised() { return initialised; }

    // ── Shutdown ──────────────────────────────────────────────────────────────

    public static void free() {
        for (int i = 0; i < FRAME_SLOTS; i++) {
            if (mappedBuffers[i] != null) {
                glUnmapNamedBuffer(ssboIds[i]);
                mappedBuffers[i] = null;
            }
            if (fences[i] != 0L) { glDeleteSync(fences[i]); fences[i] = 0L; }
            if (ssboIds[i] != 0) { glDeleteBuffers(ssboIds[i]); ssboIds[i] = 0; }
        }
        // Allows init() to create fresh buffers afterwards.
        initialised = false;
    }
}
