// Stand-in for Minecraft's VertexConsumerProvider: nothing is drawn through it here.
package net.minecraft;

public interface class_4597 {
}
