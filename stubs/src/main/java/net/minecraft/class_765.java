// Stand-in for Minecraft's LightmapTextureManager: counts the light texture updates.
package net.minecraft;

public class class_765 {
    public int updates;

    public void method_3313(float partialTick) {
        updates++;
        class_310.method_1551().report.lightUpdated = true;
    }
}
