// Stand-in for Minecraft's OpenGL texture: a GpuTexture backed by a GL texture id.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import org.lwjgl.opengl.GL45;

public class class_10868 extends GpuTexture {
    private final int id;

    /**
     * Minecraft's GlTexture is given its id; this one creates it.
     */
    public class_10868(int internalFormat, int width, int height) {
        id = GL45.glCreateTextures(GL45.GL_TEXTURE_2D);
        GL45.glTextureStorage2D(id, 1, internalFormat, width, height);
        GL45.glTextureParameteri(id, GL45.GL_TEXTURE_MIN_FILTER, GL45.GL_NEAREST);
        GL45.glTextureParameteri(id, GL45.GL_TEXTURE_MAG_FILTER, GL45.GL_NEAREST);
    }

    public int method_68427() { return id; }

    @Override public void close() { GL45.glDeleteTextures(id); }
}
