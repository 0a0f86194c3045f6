// Stand-in for Minecraft's CameraRenderState: carries no state the stand-in needs.
package net.minecraft;

public class class_12075 {
}
