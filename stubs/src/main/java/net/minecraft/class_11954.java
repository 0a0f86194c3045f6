// Stand-in for Minecraft's BlockEntityRenderState: carries no state the stand-in needs.
package net.minecraft;

public class class_11954 {
}
