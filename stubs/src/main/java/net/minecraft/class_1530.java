// Stand-in for Minecraft's AbstractDecorationEntity.
package net.minecraft;

public class class_1530 extends class_1297 {
    public class_1530(class_1299<?> type, class_1937 level) { super(type, level); }
}
