// Stand-in for Minecraft's ClientWorld: entities, blocks, block entities, time, weather and the border.
package net.minecraft;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_638 extends class_1937 {
    public final List<class_1297> entities = new ArrayList<>();
    public final Map<class_2338, class_2680> blocks = new HashMap<>();
    public final List<class_2586> blockEntities = new ArrayList<>();
    public final class_2784 border = new class_2784();
    /** Bumped whenever blocks change, so the terrain is rebuilt. */
    public int blocksVersion;
    public long time;
    public long timeOfDay = 6000;
    public boolean raining;
    /** How dark it is at the player, 0 to 1: the vignette eases towards it. */
    public float darkness;

    public Iterable<class_1297> method_18112() { return entities; }

    public class_2680 method_8320(class_2338 pos) {
        return blocks.getOrDefault(new class_2338(pos.method_10263(), pos.method_10264(), pos.method_10260()), class_2680.AIR);
    }

    public void setBlock(int x, int y, int z, class_2680 state) {
        if (state.method_26215()) blocks.remove(new class_2338(x, y, z));
        else blocks.put(new class_2338(x, y, z), state);
        blocksVersion++;
    }

    public class_2784 method_8621() { return border; }

    public long method_75260() { return time; }

    public <T extends class_1297> T spawn(class_1299<T> type, double x, double y, double z) {
        T entity = type.method_5883(this, class_3730.field_16459);
        entity.setPos(x, y, z);
        entities.add(entity);
        return entity;
    }
}
