// Stand-in for Minecraft's Camera: at the player's eye, looking along its yaw and pitch (degrees).
package net.minecraft;

import org.joml.Quaternionf;

public class class_4184 {
    private boolean ready;
    private class_243 pos = new class_243(0, 0, 0);
    private float yaw, pitch;
    private final Quaternionf rotation = new Quaternionf();

    public void update(class_1297 focused, float yaw, float pitch) {
        pos = new class_243(focused.method_23317(), focused.method_23318() + 1.62, focused.method_23321());
        this.yaw = yaw;
        this.pitch = pitch;
        // Yaw 0 looks towards +Z, positive pitch looks down; the view space looks along -Z.
        rotation.rotationYXZ((float) Math.PI - (float) Math.toRadians(yaw), -(float) Math.toRadians(pitch), 0f);
        ready = true;
    }

    public boolean method_19332() { return ready; }
    public class_243 method_71156() { return pos; }
    public Quaternionf method_23767() { return rotation; }
    public float method_71155() { return yaw; }
    public float method_19330() { return yaw; }
    public float method_19329() { return pitch; }

    public class_2338 method_19328() {
        return new class_2338((int) Math.floor(pos.field_1352), (int) Math.floor(pos.field_1351), (int) Math.floor(pos.field_1350));
    }
}
