// Stand-in for Minecraft's GameRenderer: the camera, the projection and the hurt tilt.
package net.minecraft;

import org.joml.Matrix4f;

public class class_757 {
    private final class_310 client;
    private final class_4184 camera = new class_4184();

    public class_757(class_310 client) { this.client = client; }

    public class_4184 method_19418() { return camera; }

    /** The perspective projection (70 degree field of view) for the frame being drawn. */
    public Matrix4f method_22973(float partialTick) {
        float aspect = (float) client.method_22683().method_4489() / client.method_22683().method_4506();
        float far = Math.max(client.field_1690.method_38521() * 16f * 4f, 32f);
        return new Matrix4f().perspective((float) Math.toRadians(70.0), aspect, 0.05f, far);
    }

    /** Tilts the view while the player is hurt. */
    public void method_3198(class_4587 poseStack, float partialTick) {
        if (client.field_1724 != null && client.field_1724.hurtTime > 0) {
            client.report.overlays.add("hurt");
        }
    }
}
