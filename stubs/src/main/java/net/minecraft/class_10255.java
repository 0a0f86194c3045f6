// Stand-in for Minecraft's boat-like vehicle entity.
package net.minecraft;

public class class_10255 extends class_1297 {
    public class_10255(class_1299<?> type, class_1937 level) { super(type, level); }
}
