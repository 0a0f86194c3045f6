// Stand-in for Minecraft's GameOptions: the options the client stand-in and Helix read.
package net.minecraft;

public class class_315 {
    public final class_7172<Integer> viewDistance = new class_7172<>(8);
    public final class_7172<Integer> cloudRange = new class_7172<>(20);
    public final class_7172<Integer> weatherRadius = new class_7172<>(10);

    public class_7172<Integer> method_71270() { return cloudRange; }

    /** View distance in chunks. */
    public int method_38521() { return viewDistance.method_41753(); }
}
