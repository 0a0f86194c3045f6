// Stand-in for Minecraft's Window: a GLFW window's framebuffer size.
package net.minecraft;

public class class_1041 {
    public final long handle;
    private final int width, height;

    public class_1041(long handle, int width, int height) { this.handle = handle; this.width = width; this.height = height; }

    public int method_4489() { return width; }
    public int method_4506() { return height; }
}
