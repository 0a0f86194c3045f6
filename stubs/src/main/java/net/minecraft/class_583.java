// Stand-in for Minecraft's EntityModel: a root model part.
package net.minecraft;

public class class_583<S extends class_10017> {
    private final class_630 root;

    public class_583(class_630 root) { this.root = root; }

    public class_630 method_63512() { return root; }
}
