// Stand-in for Minecraft's world render state: the entity states extracted for this frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_11658 {
    public final List<class_10017> entityStates = new ArrayList<>();
}
