// Stand-in for Minecraft's ParticleManager: particles grouped by render sheet, aged each tick.
// Its fields carry generated names, as at run time.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class class_702 {
    private final Map<String, SpriteGroup> field_3830 = new HashMap<>();

    public void method_3058(class_703 particle) {
        field_3830.computeIfAbsent("opaque", k -> new SpriteGroup()).field_62183.add(particle);
    }

    public void tick() {
        for (SpriteGroup group : field_3830.values()) group.field_62183.removeIf(p -> !p.tick());
    }

    public int count() {
        return field_3830.values().stream().mapToInt(g -> g.field_62183.size()).sum();
    }

    /** One render sheet's particles. */
    static final class SpriteGroup {
        private final Collection<class_703> field_62183 = new ArrayDeque<>();
    }
}
