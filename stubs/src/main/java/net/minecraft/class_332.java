// Stand-in for Minecraft's DrawContext: records the text and fills the HUD draws in a frame.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_332 {
    public final List<String> text = new ArrayList<>();
    public int fills;

    public void method_25294(int x1, int y1, int x2, int y2, int color) { fills++; }

    public void method_51433(class_327 font, String line, int x, int y, int color, boolean shadow) { text.add(line); }
}
