// Stand-in for Minecraft's weather renderer: rain splash particles each tick, rain each frame.
package net.minecraft;

public class class_9976 {
    /** Adds this tick's weather particles around the camera; the radius is read from the options. */
    public void method_62315(class_638 level, class_243 cameraPos, int particleCount) {
        class_310 client = class_310.method_1551();
        int radius = (Integer) client.field_1690.weatherRadius.method_41753();
        for (int i = 0; i < particleCount; i++) {
            client.field_1713.method_3058(new class_703(10));
        }
        client.report.weatherParticles = particleCount;
        client.report.weatherRadius = radius;
    }

    public void method_62320(class_4597 buffers, class_243 cameraPos, class_12077 state) {
        class_310.method_1551().report.rain = true;
    }
}
