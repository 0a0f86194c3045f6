// Stand-in for Minecraft's StaticSound: carries no state the stand-in needs.
package net.minecraft;

public class class_4231 {
}
