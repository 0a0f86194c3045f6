// Stand-in for Minecraft's block-breaking progress holder and its crumbling overlay.
package net.minecraft;

public class class_11683 {
    public static class class_11792 {
    }
}
