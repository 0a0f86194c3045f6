// Stand-in for Minecraft's Sprite: carries no state the stand-in needs.
package net.minecraft;

public class class_1058 {
}
