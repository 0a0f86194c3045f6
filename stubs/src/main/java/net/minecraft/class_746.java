// Stand-in for Minecraft's ClientPlayerEntity: the local player and the states the HUD overlays read.
package net.minecraft;

public class class_746 extends class_1309 {
    public boolean onFire, underwater, wearingPumpkin;
    public int hurtTime;
    public float yaw, pitch;

    public class_746(class_1937 level) { super(class_1299.PLAYER, level); }
}
