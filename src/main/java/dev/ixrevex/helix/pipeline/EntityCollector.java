package dev.ixrevex.helix.pipeline;

import dev.ixrevex.helix.util.HelixLogger;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_238;
import net.minecraft.class_310;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Collects entity AABBs from the level for culling shader input.
 * AABB data goes into an SSBO — NOT a uniform.
 */
@Environment(EnvType.CLIENT)
public final class EntityCollector {

    public static final int FRAME_SLOTS = 2;
    public static final int MAX_ENTITIES = 16384;

    // AABB layout: vec4(minX, minY, minZ, boundingRadius) + vec4(maxX, maxY, maxZ, 0) = 32 bytes/entity
    public static final int ENTITY_SIZE_BYTES = 32;

    // Double-buffered CPU-side SSBO mirror (direct ByteBuffer to match GPU layout)
    private static final ByteBuffer[] ssboBuffers = new ByteBuffer[FRAME_SLOTS];
    /**
     * Index i matches the i-th 32-byte record in the same slot's buffer, so GPU result i maps back
     * to an id. Each slot keeps its own ids until its readback.
     */
    private static final int[][] entityIdBySlot = new int[FRAME_SLOTS][MAX_ENTITIES];
    private static int[] entityCountBySlot = new int[FRAME_SLOTS];

    private static int currentSlot = 0;
    private static boolean initialised = false;

    private EntityCollector() {}

    public static void init() {
        if (initialised) return;
        for (int i = 0; i < FRAME_SLOTS; i++) {
            // LWJGL hands direct buffers to GL, and native order keeps the floats in the byte
            // order the GPU reads. Each slot is 16384 × 32 = 524288 bytes.
            ssboBuffers[i] = ByteBuffer.allocateDirect(MAX_ENTITIES * ENTITY_SIZE_BYTES)
                    .order(ByteOrder.nativeOrder());
            entityCountBySlot[i] = 0;
        }
        initialised = true;
    }

    /**
     * Collects all entities except the local player from the level into the current slot's CPU buffer.
     * Must be called once per frame on the render thread.
     * Does NOT upload to GPU.
     */
    public static int collect(class_638 level, int localPlayerId) {
        if (!initialised) init();
        if (level == null) return 0;

        int slot = currentSlot;
        ByteBuffer buf = ssboBuffers[slot];
        // Writing restarts at byte 0. Bytes past the new count keep old records but are never
        // uploaded.
        buf.clear();

        int count = 0;
        int skipped = 0;
        Iterable<class_1297> entities = level.method_18112();

        for (class_1297 entity : entities) {
            // The cap is checked before anything is written, so the buffer never overflows. Every
            // entity past 16384 is dropped.
            if (count >= MAX_ENTITIES) {
                HelixLogger.warnOnce(
                    "EntityCollector: MAX_ENTITIES={} hit — overflow entities skipped.",
                    MAX_ENTITIES);
                skipped++;
                continue;
            }
            // Skip the local player
            if (entity.method_5628() == localPlayerId) {
                continue;
            }

            class_238 aabb = entity.method_5829();
            float minX = (float) aabb.field_1323;
            float minY = (float) aabb.field_1322;
            float minZ = (float) aabb.field_1321;
            float maxX = (float) aabb.field_1320;
            float maxY = (float) aabb.field_1325;
            float maxZ = (float) aabb.field_1324;

            float cx = (minX + maxX) * 0.5f;
            float cy = (minY + maxY) * 0.5f;
            float cz = (minZ + maxZ) * 0.5f;
            float halfX = (maxX - minX) * 0.5f;
            float halfY = (maxY - minY) * 0.5f;
            float halfZ = (maxZ - minZ) * 0.5f;
            // This is half the box diagonal. A 0.6 × 1.8 × 0.6 box gives sqrt(0.09 + 0.81 + 0.09)
            // ≈ 0.995.
            float radius = (float) Math.sqrt(halfX * halfX + halfY * halfY + halfZ * halfZ);

            // Write order must match the shader's two vec4s: min plus radius, then max plus a zero
            // pad.
            buf.putFloat(minX).putFloat(minY).putFloat(minZ).putFloat(radius);
            buf.putFloat(maxX).putFloat(maxY).putFloat(maxZ).putFloat(0.0f);

            entityIdBySlot[slot][count] = entity.method_5628();
            count++;
        }

        entityCountBySlot[slot] = count;
        return count;
    }

    /**
     * Advances to the next double-buffer slot and returns the slot index
     * that was just filled (to be dispatched this frame).
     */
    public static int advanceSlot() {
        int filled = currentSlot;
        // With two slots this alternates 0, 1, 0, …
        currentSlot = (currentSlot + 1) % FRAME_SLOTS;
        return filled;
    }

    public static ByteBuffer bufferForSlot(int slot) { return ssboBuffers[slot]; }
    public static int[] entityIdArrayForSlot(int slot) { return entityIdBySlot[slot]; }
    public static int countForSlot(int slot) { return entityCountBySlot[slot]; }
    public static int currentSlot() { return currentSlot; }

    /**
     * Computes the View-Projection matrix for the current camera.
     * Must be called on the render thread.
     */
    public static Matrix4f computeViewProj(float partialTick) {
        class_310 mc = class_310.method_1551();
        class_757 gameRenderer = mc.field_1773;
        class_4184 camera = gameRenderer.method_19418();

        Matrix4f view = new Matrix4f();
        Vector3f camPos = new Vector3f(
                (float)camera.method_71156().field_1352,
                (float)camera.method_71156().field_1351,
                (float)camera.method_71156().field_1350);

        // Rotate: apply inverse of camera rotation
        view.rotate(new Quaternionf(camera.method_23767()).invert());
        // Translate: move world so camera is at origin
        view.translate(-camPos.x, -camPos.y, -camPos.z);

        // Copied because mul writes into proj. The renderer's matrix stays untouched and the
        // result is proj × view.
        Matrix4f proj = new Matrix4f(gameRenderer.method_22973(partialTick));
        return proj.mul(view);
    }
}
