// Stand-in for Minecraft's LivingEntity: every mob type of the stand-in is one.
package net.minecraft;

public class class_1309 extends class_1297 {
    public class_1309(class_1299<?> type, class_1937 level) { super(type, level); }
}
