// Stand-in for Minecraft's WorldBorder: a square centred on (centerX, centerZ).
package net.minecraft;

public class class_2784 {
    public double centerX, centerZ;
    public double size = 60_000_000;
    public double sizeLerpTarget = 60_000_000;
    public int warningBlocks = 5;

    /** Distance from the entity to the nearest border edge. */
    public double method_11979(class_1297 entity) {
        double half = size / 2;
        double dx = half - Math.abs(entity.method_23317() - centerX);
        double dz = half - Math.abs(entity.method_23321() - centerZ);
        return Math.min(dx, dz);
    }

    public double method_11965() { return size; }
    public double method_11954() { return sizeLerpTarget; }
    public int method_11972() { return warningBlocks; }
}
