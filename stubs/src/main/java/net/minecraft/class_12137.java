// Stand-in for Minecraft's render pass: carries no state the stand-in needs.
package net.minecraft;

public class class_12137 {
}
