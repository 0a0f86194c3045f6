// Stand-in for Minecraft's chunk render layer group: carries no state the stand-in needs.
package net.minecraft;

public class class_11531 {
}
