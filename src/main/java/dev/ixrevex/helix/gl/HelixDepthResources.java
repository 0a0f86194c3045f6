/*
 * Holds an R32F texture with a mip chain, which compute passes read and write level by level as
 * images, and a nearest-filtering sampler for reading a depth texture owned elsewhere.
 * ensureAllocated rebuilds both only when the size or the requested mip count changes. It returns
 * true when the ids have changed, so callers know to rebind. bindMipAsImage exposes one level for
 * image access, and bindDepthSampler pairs an external depth texture with the owned sampler on one
 * unit.
 */
package dev.ixrevex.helix.gl;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL12;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL15;
import org.lwjgl.opengl.GL30;
import org.lwjgl.opengl.GL33;
import org.lwjgl.opengl.GL42;
import org.lwjgl.opengl.GL45;

@Environment(EnvType.CLIENT)
public final class HelixDepthResources {

    private int hzbTextureId  = 0;

    private int depthSamplerId = 0;

    private int mipLevels = 0;

    private int width  = 0;
    private int height = 0;

    /**
     * Non-positive sizes return false and keep any existing resources untouched.
     */
    public boolean ensureAllocated(int w, int h, int maxMipLevels) {
        if (w <= 0 || h <= 0) return false;
        if (hzbTextureId != 0 && w == width && h == height && maxMipLevels == mipLevels) {
            return false;
        }
        // Immutable texture storage cannot be resized, so a change always means freeing and
        // allocating again.
        free();
        allocate(w, h, maxMipLevels);
        return true;
    }

    private void allocate(int w, int h, int maxMipLevels) {

        // Counts the levels of a full chain for the larger side, e.g. 1920×1080 gives floor(log2
        // 1920) = 10, so 11 levels.
        int computedMips = 1 + (int) Math.floor(Math.log(Math.max(w, h)) / Math.log(2.0));

        // mipLevels stores the clamped count, not the requested one.
        mipLevels = Math.min(maxMipLevels, computedMips);
        width  = w;
        height = h;

        hzbTextureId = GL45.glCreateTextures(GL11.GL_TEXTURE_2D);

        GL45.glTextureStorage2D(hzbTextureId, mipLevels, GL30.GL_R32F, w, h);

        GL45.glTextureParameteri(hzbTextureId, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST_MIPMAP_NEAREST);
        GL45.glTextureParameteri(hzbTextureId, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL45.glTextureParameteri(hzbTextureId, GL11.GL_TEXTURE_WRAP_S,     GL12.GL_CLAMP_TO_EDGE);
        GL45.glTextureParameteri(hzbTextureId, GL11.GL_TEXTURE_WRAP_T,     GL12.GL_CLAMP_TO_EDGE);

        // Restricts sampling to the levels that were actually allocated.
        GL45.glTextureParameteri(hzbTextureId, GL12.GL_TEXTURE_MAX_LEVEL, mipLevels - 1);

        // Compare mode is off so the stored values are read as plain floats, not as comparison
        // results.
        GL45.glTextureParameteri(hzbTextureId, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);

        depthSamplerId = GL45.glCreateSamplers();

        // Nearest filtering with no mipmap mode, so lookups read the exact depth texel from the
        // base level.
        GL45.glSamplerParameteri(depthSamplerId, GL11.GL_TEXTURE_MIN_FILTER, GL11.GL_NEAREST);
        GL45.glSamplerParameteri(depthSamplerId, GL11.GL_TEXTURE_MAG_FILTER, GL11.GL_NEAREST);
        GL45.glSamplerParameteri(depthSamplerId, GL11.GL_TEXTURE_WRAP_S,     GL12.GL_CLAMP_TO_EDGE);
        GL45.glSamplerParameteri(depthSamplerId, GL11.GL_TEXTURE_WRAP_T,     GL12.GL_CLAMP_TO_EDGE);
        GL45.glSamplerParameteri(depthSamplerId, GL14.GL_TEXTURE_COMPARE_MODE, GL11.GL_NONE);
    }

    public void free() {
        if (hzbTextureId != 0) {
            GL11.glDeleteTextures(hzbTextureId);
            hzbTextureId = 0;
        }
        if (depthSamplerId != 0) {
            GL33.glDeleteSamplers(depthSamplerId);
            depthSamplerId = 0;
        }
        mipLevels = 0;
        width  = 0;
        height = 0;
    }

    public int hzbTextureId() { return hzbTextureId; }

    public int depthSamplerId() { return depthSamplerId; }

    public int mipLevels() { return mipLevels; }

    public int width() { return width; }

    public int height() { return height; }

    /**
     * Both flags give READ_WRITE, read alone gives READ_ONLY, and anything else, including neither
     * flag, gives WRITE_ONLY.
     */
    public void bindMipAsImage(int unit, int level, boolean read, boolean write) {
        int access = (read && write) ? GL15.GL_READ_WRITE
                : read         ? GL15.GL_READ_ONLY
                : GL15.GL_WRITE_ONLY;
        // Not layered, layer 0, and the format R32F matches the texture's internal format.
        GL42.glBindImageTexture(
                unit,
                hzbTextureId,
                level,
                false,
                0,
                access,
                GL30.GL_R32F);
    }

    public void bindDepthSampler(int unit, int depthTextureId) {
        // A bound sampler overrides the texture's own parameters on that unit, so the depth
        // texture's own filter and compare settings do not apply here.
        GL45.glBindTextureUnit(unit, depthTextureId);
        GL45.glBindSampler(unit, depthSamplerId);
    }
}
