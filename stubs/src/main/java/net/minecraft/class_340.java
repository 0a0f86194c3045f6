// Stand-in for Minecraft's DebugHud (the F3 screen): open or closed.
package net.minecraft;

public class class_340 {
    public boolean open;

    public boolean method_53536() { return open; }
}
