// Stand-in for Minecraft's BlockState: air or a solid block.
package net.minecraft;

public class class_2680 {
    /**
     * Three fixed states here; Minecraft's come from blocks' properties.
     */
    public static final class_2680 AIR = new class_2680(true, false);
    public static final class_2680 STONE = new class_2680(false, true);
    public static final class_2680 GLASS_PANE = new class_2680(false, false);

    private final boolean air;
    private final boolean solid;

    private class_2680(boolean air, boolean solid) { this.air = air; this.solid = solid; }

    public boolean method_26215() { return air; }
    public boolean method_51366() { return solid; }
}
