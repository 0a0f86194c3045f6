// Stand-in for Minecraft's InGameHud: vignette, texture overlays and the F3 screen.
package net.minecraft;

public class class_329 {
    private static final class_2960 PUMPKIN_BLUR = class_2960.method_60655("minecraft", "textures/misc/pumpkinblur.png");
    private final class_310 client;
    private final class_340 debugHud = new class_340();
    /** Vignette darkness, eased towards the level's darkness each tick. */
    public float field_2013;

    public class_329(class_310 client) { this.client = client; }

    public class_340 method_53531() { return debugHud; }

    public void tick(float darkness) { field_2013 += (darkness - field_2013) * 0.5f; }

    public void method_1753(class_332 context, class_9779 tickCounter) {
        class_746 player = client.field_1724;
        if (player == null) return;
        method_1735(context, player);
        if (player.wearingPumpkin) method_31977(context, PUMPKIN_BLUR, 1.0f);
        client.textureManager.method_4619(class_2960.method_60655("minecraft", "textures/gui/icons.png"));
        if (debugHud.method_53536()) {
            context.method_51433(client.field_1772, "F3 debug: " + client.field_1687.entities.size() + " entities", 2, 2, -1, true);
        }
    }

    /**
     * Draws nothing and only flags the vignette in the report, unlike Minecraft, which draws the
     * vignette texture.
     */
    public void method_1735(class_332 context, class_1297 entity) { client.report.vignette = true; }

    /**
     * Records the texture path and ignores the alpha, where Minecraft draws the texture.
     */
    public void method_31977(class_332 context, class_2960 texture, float alpha) {
        client.report.overlays.add(texture.method_12832());
    }
}
