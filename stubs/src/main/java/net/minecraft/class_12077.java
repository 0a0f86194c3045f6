// Stand-in for Minecraft's weather render state: carries no state the stand-in needs.
package net.minecraft;

public class class_12077 {
}
