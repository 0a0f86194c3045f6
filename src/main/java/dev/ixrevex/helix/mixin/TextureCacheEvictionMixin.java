package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.util.HelixLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1044;
import net.minecraft.class_1060;
import net.minecraft.class_2960;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Releases textures whose identifiers have not been requested for a
 * configurable number of ticks.
 *
 * <h2>Our approach</h2>
 * Inject at the {@code RETURN} of {@code method_4619}. We record the last
 * access tick per identifier and, from the tick hook {@code method_76322},
 * walk the map every {@code textureCacheEvictionIntervalTicks} ticks (at
 * least 100). Entries whose last access tick is
 * {@code textureCacheEvictionAgeTicks} or more in the past are released via
 * {@code method_4615}. Identifiers in the {@code minecraft},
 * {@code minecraft-ui} and {@code realms} namespaces are never released.
 *
 * <p>Config: {@code textureCacheEviction},
 * {@code textureCacheEvictionIntervalTicks},
 * {@code textureCacheEvictionAgeTicks}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1060.class)
public class TextureCacheEvictionMixin {

    @Unique private final Map<class_2960, Long> helix$lastAccessTick =
        new HashMap<>();

    /** Monotonic tick counter for eviction comparisons. */
    @Unique private long helix$currentTick = 0L;

    /** Tick at which the next cache walk runs. */
    @Unique private long helix$nextEvictionTick = 200L;

    @Inject(method = "method_4619(Lnet/minecraft/class_2960;)Lnet/minecraft/class_1044;", at = @At("RETURN"))
    private void helix$trackAccess(class_2960 id, CallbackInfoReturnable<class_1044> cir) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.textureCacheEviction) return;

        // Accesses are stamped with the tick clock, which only moves in the tick hook. All lookups
        // within one tick therefore share one stamp.
        helix$lastAccessTick.put(id, helix$currentTick);
    }

    /** Periodic walker that prunes stale entries. */
    @Inject(method = "method_76322", at = @At("RETURN"))
    private void helix$evictStale(CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.textureCacheEviction) return;

        // The clock only advances while the feature is enabled, so time spent disabled does not
        // age any entry.
        helix$currentTick++;
        if (helix$currentTick < helix$nextEvictionTick) return;
        // An interval below 100 is raised to 100: a setting of 40 walks every 100 ticks. The first
        // walk is at tick 200.
        helix$nextEvictionTick = helix$currentTick + Math.max(100L, config.textureCacheEvictionIntervalTicks);

        // Entries stamped at or below this are released, meaning age equal to the limit counts as
        // stale. With age 600 at tick 1000, a stamp of 400 goes and 401 stays. An age of 0 or less
        // releases every tracked texture on each walk.
        long threshold = helix$currentTick - config.textureCacheEvictionAgeTicks;
        class_1060 self = (class_1060) (Object) this;
        int evicted = 0;
        Iterator<Map.Entry<class_2960, Long>> it =
            helix$lastAccessTick.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<class_2960, Long> e = it.next();
            if (e.getValue() > threshold) continue;
            class_2960 id = e.getKey();
            // Never release textures in protected namespaces.
            if (helix$isProtectedNamespace(id)) continue;
            try {
                self.method_4615(id);
                evicted++;
            } catch (Throwable t) {
                HelixLogger.debug("TextureCacheEviction: failed to release {}: {}", id, t.getMessage());
            }
            // The tracking entry is dropped even when release threw, so a failing ID is not
            // retried until it is requested again.
            it.remove();
        }
        if (evicted > 0) {
            HelixLogger.debug("TextureCacheEviction: evicted {} stale textures.", evicted);
        }
    }

    /**
     * Identifiers under these namespaces are never released by the sweep.
     */
    @Unique
    private static boolean helix$isProtectedNamespace(class_2960 id) {
        String ns = id.method_12836();
        // The match is exact; namespaces that merely start with these strings are not protected.
        return "minecraft".equals(ns) || "minecraft-ui".equals(ns) || "realms".equals(ns);
    }
}
