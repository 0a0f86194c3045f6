// Stand-in for Minecraft's RenderTickCounter: the fraction of a tick since the last one.
package net.minecraft;

public class class_9779 {
    public float tickDelta;

    public float method_60637(boolean ignoreFreeze) { return tickDelta; }
}
