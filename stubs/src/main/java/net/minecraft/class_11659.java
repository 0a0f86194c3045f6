// Stand-in for Minecraft's OrderedRenderCommandQueue: carries no state the stand-in needs.
package net.minecraft;

public class class_11659 {
}
