// Stand-in for Minecraft's Framebuffer: the main render target, a colour and a depth texture.
package net.minecraft;

import com.mojang.blaze3d.textures.GpuTexture;
import org.lwjgl.opengl.GL45;

public class class_276 {
    public final int field_1482;
    public final int field_1481;
    public final int fbo;
    private final class_10868 color;
    private final class_10868 depth;

    public class_276(int width, int height) {
        field_1482 = width;
        field_1481 = height;
        color = new class_10868(GL45.GL_RGBA8, width, height);
        depth = new class_10868(GL45.GL_DEPTH_COMPONENT32F, width, height);
        // Needs a current OpenGL 4.5 context, as these are direct-state-access calls.
        fbo = GL45.glCreateFramebuffers();
        GL45.glNamedFramebufferTexture(fbo, GL45.GL_COLOR_ATTACHMENT0, color.method_68427(), 0);
        GL45.glNamedFramebufferTexture(fbo, GL45.GL_DEPTH_ATTACHMENT, depth.method_68427(), 0);
    }

    /**
     * No colour-texture getter here, unlike Minecraft's framebuffer.
     */
    public GpuTexture method_30278() { return depth; }

    /** Binds it for drawing and clears it. */
    public void bind() {
        GL45.glBindFramebuffer(GL45.GL_FRAMEBUFFER, fbo);
        GL45.glViewport(0, 0, field_1482, field_1481);
        GL45.glClearColor(0.5f, 0.7f, 1f, 1f);
        GL45.glClearDepth(1.0);
        GL45.glClear(GL45.GL_COLOR_BUFFER_BIT | GL45.GL_DEPTH_BUFFER_BIT);
    }

    /** Copies the colour to the window. */
    public void blitToScreen(int width, int height) {
        GL45.glBlitNamedFramebuffer(fbo, 0, 0, 0, field_1482, field_1481, 0, 0, width, height, GL45.GL_COLOR_BUFFER_BIT, GL45.GL_NEAREST);
    }

    public void close() {
        GL45.glDeleteFramebuffers(fbo);
        color.close();
        depth.close();
    }
}
