// Stand-in for Minecraft's AbstractTexture: carries no state the stand-in needs.
package net.minecraft;

public class class_1044 {
}
