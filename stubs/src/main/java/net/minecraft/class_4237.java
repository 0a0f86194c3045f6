// Stand-in for Minecraft's SoundLoader: a cache of loaded sound buffers.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class class_4237 {
    private final Map<class_2960, CompletableFuture<class_4231>> field_18944 = new HashMap<>();

    /**
     * Reads no audio file and completes at once with an empty sound.
     */
    public CompletableFuture<class_4231> method_19743(class_2960 id) {
        return field_18944.computeIfAbsent(id, k -> CompletableFuture.completedFuture(new class_4231()));
    }

    public int size() { return field_18944.size(); }

    public boolean isLoaded(class_2960 id) { return field_18944.containsKey(id); }
}
