// Stand-in for Minecraft's ParticleManager: particles grouped by render sheet, aged each tick.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class class_702 {
    private final Map<String, SpriteGroup> particles = new HashMap<>();

    public void method_3058(class_703 particle) {
        particles.computeIfAbsent("opaque", k -> new SpriteGroup()).spriteParticleData.add(particle);
    }

    public void tick() {
        for (SpriteGroup group : particles.values()) group.spriteParticleData.removeIf(p -> !p.tick());
    }

    public int count() {
        return particles.values().stream().mapToInt(g -> g.spriteParticleData.size()).sum();
    }

    /** One render sheet's particles. */
    static final class SpriteGroup {
        private final Collection<class_703> spriteParticleData = new ArrayDeque<>();
    }
}
