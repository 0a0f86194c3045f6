/*
 * Times one GPU pass per frame with a ring of FRAME_LAG GL_TIME_ELAPSED queries, so each result is
 * read a frame after it was issued and the CPU does not stall waiting for it. All state is static.
 * init runs once with a context current, and each frame calls beginPass, endPass and then poll.
 * endPass moves writeIndex on, so poll checks the slot that was written longest ago. A failed init
 * disables the timer until free clears the flags.
 */
package dev.ixrevex.helix.gl;

import dev.ixrevex.helix.util.HelixLogger;

import java.nio.IntBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL33;
import org.lwjgl.system.MemoryStack;

@Environment(EnvType.CLIENT)
public final class HelixGpuTimer {

    /**
     * Two slots: one for the query issued this frame and one for the query still in flight from
     * the frame before.
     */
    public static final int FRAME_LAG = 2;

    private static final int[] queryIds = new int[FRAME_LAG];

    private static final boolean[] pending = new boolean[FRAME_LAG];

    private static int writeIndex = 0;

    private static float lastGpuTimeMs = 0f;

    private static boolean initialised = false;
    private static boolean initFailed  = false;

    private HelixGpuTimer() {}

    public static void init() {
        if (initialised || initFailed) return;
        try {
            // Loads the function pointers on the current thread so the checks below see this
            // context.
            GL.createCapabilities();

            boolean hasTimerQuery = GL.getCapabilities().glGenQueries != 0
                                 && GL.getCapabilities().glBeginQuery != 0
                                 && GL.getCapabilities().glGetQueryObjectui64v != 0;
            if (!hasTimerQuery) {
                HelixLogger.warn("HelixGpuTimer disabled \u2014 GL timer queries not supported.");
                initFailed = true;
                return;
            }
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer buf = stack.mallocInt(FRAME_LAG);
                GL15.glGenQueries(buf);
                // Copies the generated query ids into the static array.
                buf.get(queryIds);
            }
            for (int i = 0; i < FRAME_LAG; i++) pending[i] = false;
            initialised = true;
            HelixLogger.debug("HelixGpuTimer initialised with {} query objects.", FRAME_LAG);
        } catch (Throwable t) {
            HelixLogger.error("HelixGpuTimer init failed", t);
            initFailed = true;
        }
    }

    public static void beginPass() {
        if (!initialised) return;
        try {
            int q = queryIds[writeIndex];
            GL15.glBeginQuery(GL33.GL_TIME_ELAPSED, q);
            // Marks the slot as holding a result that poll still has to collect.
            pending[writeIndex] = true;
        } catch (Throwable t) {
            HelixLogger.debug("HelixGpuTimer.beginPass failed: {}", t.getMessage());
        }
    }

    public static void endPass() {
        if (!initialised) return;
        try {
            GL15.glEndQuery(GL33.GL_TIME_ELAPSED);
        } catch (Throwable t) {
            HelixLogger.debug("HelixGpuTimer.endPass failed: {}", t.getMessage());
            // writeIndex does not advance here, so the next beginPass reuses the same slot.
            return;
        }
        writeIndex = (writeIndex + 1) % FRAME_LAG;
    }

    public static void poll() {
        if (!initialised) return;
        // Trace with FRAME_LAG 2: frame N writes slot 0 and endPass sets writeIndex to 1; frame
        // N+1 writes slot 1 and endPass sets it to 0, so poll then reads frame N's result from
        // slot 0.
        int slot = writeIndex;
        if (!pending[slot]) return;
        try {
            int available = GL15.glGetQueryObjecti(queryIds[slot], GL15.GL_QUERY_RESULT_AVAILABLE);
            // Returns without blocking; if the result is still not ready by the next beginPass,
            // that call reissues the slot and this measurement is lost.
            if (available == 0) return;
            long nanos = GL33.glGetQueryObjectui64(queryIds[slot], GL15.GL_QUERY_RESULT);
            // Converts nanoseconds to milliseconds, e.g. 2,500,000 ns gives 2.5 ms.
            lastGpuTimeMs = nanos / 1_000_000f;
            pending[slot] = false;
        } catch (Throwable t) {
            HelixLogger.debug("HelixGpuTimer.poll failed: {}", t.getMessage());
        }
    }

    public static float lastGpuTimeMs() { return lastGpuTimeMs; }

    public static boolean isInitialised() { return initialised; }

    /**
     * Clears initFailed as well, so a later init can try again.
     */
    public static void free() {
        if (!initialised) return;
        try {
            for (int i = 0; i < FRAME_LAG; i++) {
                if (queryIds[i] != 0) {
                    GL15.glDeleteQueries(queryIds[i]);
                    queryIds[i] = 0;
                }
                pending[i] = false;
            }
        } catch (Throwable t) {
            HelixLogger.debug("HelixGpuTimer.free failed: {}", t.getMessage());
        }
        initialised    = false;
        initFailed     = false;
        lastGpuTimeMs  = 0f;
        writeIndex     = 0;
    }
}
