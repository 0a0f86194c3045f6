// Stand-in for Minecraft's LivingEntityRenderer: an entity renderer with a model.
package net.minecraft;

public class class_922<T extends class_1309, S extends class_10017, M extends class_583<? super S>> extends class_897<T, S> {
    private final M model;

    public class_922(M model) { this.model = model; }

    public M method_4038() { return model; }
}
