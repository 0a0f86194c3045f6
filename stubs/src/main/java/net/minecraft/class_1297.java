// Stand-in for Minecraft's Entity: an id, a type, a position and a box.
package net.minecraft;

public class class_1297 {
    private static int nextId = 1;

    private final int id = nextId++;
    private final class_1299<?> type;
    private double x, y, z;

    /**
     * The level is dropped here, unlike Minecraft, whose Entity keeps its level.
     */
    public class_1297(class_1299<?> type, class_1937 level) { this.type = type; }

    public int method_5628() { return id; }
    public double method_23317() { return x; }
    public double method_23318() { return y; }
    public double method_23321() { return z; }

    public class_1299<?> getType() { return type; }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }

    public class_238 method_5829() {
        double w = type.width / 2;
        return new class_238(x - w, y, z - w, x + w, y + type.height, z + w);
    }
}
