// Stand-in for Minecraft's TextureManager: textures loaded on first lookup, released on request.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_1060 {
    public final Map<class_2960, class_1044> textures = new HashMap<>();

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, k -> new class_1044());
    }

    /** Once a tick. */
    public void method_76322() {
    }

    public void method_4615(class_2960 id) {
        textures.remove(id);
    }
}
