// Stand-in for Minecraft's DebugRenderer: one pass a frame.
package net.minecraft;

public class class_863 {
    public void method_23099(class_4604 frustum, double x, double y, double z, float partialTick) {
        class_310.method_1551().report.debugRenderer = true;
    }
}
