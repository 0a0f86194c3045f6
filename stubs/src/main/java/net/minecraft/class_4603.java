// Stand-in for Minecraft's InGameOverlayRenderer: the underwater and fire overlays.
package net.minecraft;

public class class_4603 {
    public static void renderOverlays(class_310 client, class_4587 poseStack, class_4597 buffers) {
        if (client.field_1724.underwater) method_23069(client, poseStack, buffers);
        if (client.field_1724.onFire) method_23070(poseStack, buffers, new class_1058());
    }

    /**
     * Records the name where Minecraft draws the underwater texture.
     */
    public static void method_23069(class_310 client, class_4587 poseStack, class_4597 buffers) {
        client.report.overlays.add("underwater");
    }

    public static void method_23070(class_4587 poseStack, class_4597 buffers, class_1058 sprite) {
        class_310.method_1551().report.overlays.add("fire");
    }
}
