package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_702;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Particle count cap mixin.
 *
 * <p>We hook the particle engine's add method to cap the total particle count.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_702.class)
public class ParticleCapMixin {

    /**
     * These fields are static, so the count and timestamp are shared by every engine instance.
     */
    private static int helix$particleCountCache = 0;

    private static long helix$lastCountUpdateMs = 0;

    @Inject(method = "method_3058(Lnet/minecraft/class_703;)V", at = @At("HEAD"), cancellable = true)
    private void helix$capParticles(class_703 particle, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.particleCap) return;

        long now = System.currentTimeMillis();
        // Reflection is costly, so the real count is refreshed at most every 50 ms. Between
        // refreshes, each accepted particle bumps the cached value.
        if (now - helix$lastCountUpdateMs > 50) { // recompute every 50ms
            helix$particleCountCache = helix$countParticles((class_702) (Object) this);
            helix$lastCountUpdateMs = now;
        }

        // Removals are not subtracted until the next recount. With maxParticles 1000 and a cache
        // of 999, one more particle is accepted and the next is dropped.
        if (helix$particleCountCache >= config.maxParticles) {
            // Drop this particle
            ci.cancel();
        } else {
            helix$particleCountCache++;
        }
    }

    /** Count all particles in the engine via reflection on the particles map. */
    @SuppressWarnings("unchecked")
    private static int helix$countParticles(class_702 engine) {
        try {
            // Fields are found by type: at run time they carry generated names.
            Field particlesField = Arrays.stream(class_702.class.getDeclaredFields())
                    .filter(f -> Map.class.isAssignableFrom(f.getType())).findFirst().orElseThrow();
            particlesField.setAccessible(true);
            Map<?, ?> map = (Map<?, ?>) particlesField.get(engine);
            int total = 0;
            for (Object group : map.values()) {
                try {
                    // Only groups holding a Collection field add to the total.
                    Field queueField = Arrays.stream(group.getClass().getDeclaredFields())
                            .filter(f -> Collection.class.isAssignableFrom(f.getType())).findFirst()
                            .orElseThrow(NoSuchFieldException::new);
                    queueField.setAccessible(true);
                    Object data = queueField.get(group);
                    if (data instanceof Collection) {
                        total += ((Collection<?>) data).size();
                    }
                } catch (NoSuchFieldException ignored) {
                    // Groups without such a field are not counted.
                }
            }
            return total;
        } catch (Throwable t) {
            // Any failure, including a missing particles field, yields a count of 0.
            return 0;
        }
    }
}
