// Stand-in for Minecraft's EntityRenderState: what one frame keeps of an entity for its submit.
package net.minecraft;

public class class_10017 {
    public class_1299<?> field_58171;
    /** Squared distance to the camera. */
    public double field_53332;
    /** Packed light. */
    public int field_61820;
    public int entityId;
    public double x, y, z;
    public boolean hasShadow;
}
