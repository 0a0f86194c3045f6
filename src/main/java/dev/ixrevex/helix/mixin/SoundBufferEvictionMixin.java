package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.util.HelixLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Bounds the {@code class_4237} loaded-buffer cache.
 *
 * <p><b>Approach:</b> inject at the head of {@code method_19743} and record
 * a per-ID access counter. Every 200 calls, if more IDs are tracked than
 * {@code soundBufferEvictionMaxEntries}, entries not accessed in the last
 * 1200 calls are removed from the cache until the count is back under the
 * cap.</p>
 *
 * <p>Config: {@code soundBufferEviction} +
 * {@code soundBufferEvictionMaxEntries}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4237.class)
public class SoundBufferEvictionMixin {

    @Unique private final Map<class_2960, Long> helix$lastAccessCall = new HashMap<>();
    @Unique private long helix$callCount = 0L;
    /** Calls since the last eviction pass; eviction only runs every 200
     *  calls to keep the per-load cost negligible. */
    @Unique private long helix$callsSinceEviction = 0L;

    @Inject(method = "method_19743", at = @At("HEAD"))
    private void helix$trackAndEvict(class_2960 id, CallbackInfoReturnable<?> cir) {
        // Returning before any counter moves means calls made while the feature is off advance
        // neither the access clock nor the eviction countdown.
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.soundBufferEviction) return;

        // This clock counts calls to method_19743, not game ticks, so the 1200 and 200 figures
        // below are call counts.
        helix$callCount++;
        helix$lastAccessCall.put(id, helix$callCount);

        // Cheap periodic eviction: every 200 calls we walk the map while the
        // cache is over the cap. This keeps the cap honoured without
        // putting work on the hot path.
        helix$callsSinceEviction++;
        if (helix$callsSinceEviction < 200L) return;
        helix$callsSinceEviction = 0L;

        // The cap is checked against the number of tracked IDs, not the size of the cache map
        // itself.
        if (helix$lastAccessCall.size() <= config.soundBufferEvictionMaxEntries) return;

        // Drop entries not touched in the last 1200 calls.
        long threshold = helix$callCount - 1200L;
        int evicted = 0;
        Iterator<Map.Entry<class_2960, Long>> it =
            helix$lastAccessCall.entrySet().iterator();
        // HashMap iteration order has no relation to recency, so which stale IDs go first is
        // arbitrary. The walk stops as soon as the tracked count is back at the cap.
        while (it.hasNext() && helix$lastAccessCall.size() > config.soundBufferEvictionMaxEntries) {
            Map.Entry<class_2960, Long> e = it.next();
            if (e.getValue() < threshold) {
                try {
                    ((SoundBufferLibraryAccessor) (Object) this).helix$getCache().remove(e.getKey());
                    evicted++;
                } catch (Throwable t) {
                    HelixLogger.debug("SoundBufferEviction: failed to evict {}: {}", e.getKey(), t.getMessage());
                }
                // The ID is untracked whether or not the cache removal threw, so a failing ID is
                // only tracked again on its next load.
                it.remove();
            }
        }
        if (evicted > 0) {
            HelixLogger.debug("SoundBufferEviction: evicted {} stale sound buffers.", evicted);
        }
    }
}
