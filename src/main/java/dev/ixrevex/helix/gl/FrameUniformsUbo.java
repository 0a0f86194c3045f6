/*
 * Owns one 208-byte uniform buffer at binding point 0. The buffer gets immutable storage and is
 * mapped once, persistently and coherently, so each frame's values are written straight through
 * the mapped ByteBuffer with no upload call. init must run before update, and update does nothing
 * while there is no mapping. free unmaps before it deletes the buffer. update writes six
 * normalized frustum planes, the camera position, the view-projection rows and eight ints in a
 * fixed order, and the shader-side block has to match that order byte for byte.
 */
package dev.ixrevex.helix.gl;

import dev.ixrevex.helix.util.HelixLogger;

import java.nio.ByteBuffer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.joml.Vector4f;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL31;
import org.lwjgl.opengl.GL44;
import org.lwjgl.opengl.GL45;

@Environment(EnvType.CLIENT)
public final class FrameUniformsUbo {

    /**
     * Layout total: 6 planes × 16 B = 96, camera vec4 = 16, 4 matrix rows × 16 = 64, two groups of
     * four ints = 32, so 96 + 16 + 64 + 32 = 208.
     */
    public static final int SIZE_BYTES = 208;

    public static final int BINDING = 0;

    private int uboId = 0;

    private ByteBuffer mappedBuffer;

    public void init() {
        // A second call keeps the existing buffer and mapping instead of leaking a new one.
        if (uboId != 0) return;

        uboId = GL45.glCreateBuffers();

        int flags = GL30.GL_MAP_WRITE_BIT
                | GL44.GL_MAP_PERSISTENT_BIT
                | GL44.GL_MAP_COHERENT_BIT;

        // The mapping below may only use the persistent and coherent bits because the storage is
        // created with them, so both calls share the same flags.
        GL45.glNamedBufferStorage(uboId, SIZE_BYTES, flags);
        mappedBuffer = GL45.glMapNamedBufferRange(uboId, 0L, SIZE_BYTES, flags, null);

        // If mapping fails, the buffer id stays allocated but is never bound, and update then
        // returns at once.
        if (mappedBuffer == null) {
            HelixLogger.error("Failed to map FrameUniforms UBO persistently", null);
        } else {
            GL30.glBindBufferBase(GL31.GL_UNIFORM_BUFFER, BINDING, uboId);
            HelixLogger.debug("FrameUniforms UBO created: id={}, size={}B, persistent coherent mapped", uboId, SIZE_BYTES);
        }
    }

    public void update(Matrix4f viewProj, Vector3f cameraPos,
                       int renderDistanceBlocks, int alwaysRenderBlocks,
                       int screenWidth, int screenHeight,
                       int hzbWidth, int hzbHeight,
                       int maxMipLevel, int entityCount) {
        if (mappedBuffer == null) return;
        // Resets the write position to 0 so each frame overwrites the same 208 bytes; without this
        // the puts would continue past the end and overflow.
        mappedBuffer.rewind();

        for (int i = 0; i < 6; i++) {
            Vector4f plane = new Vector4f();
            viewProj.frustumPlane(i, plane);
            float len = (float) Math.sqrt(plane.x * plane.x + plane.y * plane.y + plane.z * plane.z);
            // Dividing by the length of the normal makes w a true signed distance; a near-zero
            // normal is left as it is rather than divided by zero.
            if (len > 1e-9f) plane.mul(1f / len);
            mappedBuffer.putFloat(plane.x);
            mappedBuffer.putFloat(plane.y);
            mappedBuffer.putFloat(plane.z);
            mappedBuffer.putFloat(plane.w);
        }

        mappedBuffer.putFloat(cameraPos.x());
        mappedBuffer.putFloat(cameraPos.y());
        mappedBuffer.putFloat(cameraPos.z());
        // Pads the camera position to a full vec4.
        mappedBuffer.putFloat(0f);

        Vector4f row = new Vector4f();
        // Rows are written in order, row 0 first, each as four floats.
        for (int i = 0; i < 4; i++) {
            viewProj.getRow(i, row);
            mappedBuffer.putFloat(row.x);
            mappedBuffer.putFloat(row.y);
            mappedBuffer.putFloat(row.z);
            mappedBuffer.putFloat(row.w);
        }

        // These eight ints are two groups of four, in the order the shader reads them.
        mappedBuffer.putInt(renderDistanceBlocks);
        mappedBuffer.putInt(alwaysRenderBlocks);
        mappedBuffer.putInt(screenWidth);
        mappedBuffer.putInt(screenHeight);

        mappedBuffer.putInt(hzbWidth);
        mappedBuffer.putInt(hzbHeight);
        mappedBuffer.putInt(maxMipLevel);
        mappedBuffer.putInt(entityCount);
    }

    public void free() {
        if (mappedBuffer != null) {
            GL45.glUnmapNamedBuffer(uboId);
            mappedBuffer = null;
        }
        if (uboId != 0) {
            GL15.glDeleteBuffers(uboId);
            uboId = 0;
        }
    }

    public int uboId() { return uboId; }
}
