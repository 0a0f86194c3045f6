package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

/**
 * Reduces weather density by a configurable multiplier.
 *
 * <p><b>Approach:</b> modify the first {@code int} parameter of
 * {@code method_62315} at HEAD; we multiply it by
 * {@link HelixConfig#weatherParticleDensity} and round up, keeping at
 * least 1.</p>
 *
 * <p>Config: {@code weatherParticleReduction},
 * {@code weatherParticleDensity}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9976.class)
public class WeatherParticleReductionMixin {

    /**
     * Multiply the first {@code int} argument by the configured fraction,
     * before vanilla reads the value.
     */
    @ModifyVariable(method = "method_62315", at = @At("HEAD"), ordinal = 0, argsOnly = true)
    private int helix$reduceWeatherDensity(int originalCount) {
        // Until initialised or while disabled, the vanilla count passes through untouched.
        if (!HelixClientMod.isInitialised()) return originalCount;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.weatherParticleReduction) return originalCount;

        // Never drop below 1.
        return Math.max(1, (int) Math.ceil(originalCount * config.weatherParticleDensity));
    }
}
