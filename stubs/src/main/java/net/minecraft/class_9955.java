// Stand-in for Minecraft's CloudRenderer: records the mode the clouds were drawn in.
package net.minecraft;

public class class_9955 {
    public void method_62168(int color, class_4063 mode, float cloudHeight, class_243 cameraPos, long ticks, float partialTick) {
        class_310.method_1551().report.clouds = mode;
    }
}
