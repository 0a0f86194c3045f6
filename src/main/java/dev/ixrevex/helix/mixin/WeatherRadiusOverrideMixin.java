package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_7172;
import net.minecraft.class_9976;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Caps the weather radius.
 *
 * <p><b>Approach:</b> redirect the first {@code class_7172.method_41753()}
 * call inside {@code class_9976.method_62315}. When the value is an
 * {@code Integer}, return {@code min(original, weatherRadiusMax)}; any other
 * value is passed through unchanged.</p>
 *
 * <p>Config: {@code weatherRadiusOverride},
 * {@code weatherRadiusMax}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_9976.class)
public class WeatherRadiusOverrideMixin {

    /**
     * Redirects the first {@code class_7172.method_41753()} call to
     * return a capped value.
     *
     * @param instance the option being read
     * @return the radius to use
     */
    @Redirect(
        method = "method_62315",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/class_7172;method_41753()Ljava/lang/Object;",
            ordinal = 0))
    private Object helix$overrideWeatherRadius(class_7172<?> instance) {
        // The original getter is always called first, so vanilla's read happens exactly as before
        // even when no cap applies.
        Object original = instance.method_41753();
        if (!HelixClientMod.isInitialised()) return original;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.weatherRadiusOverride) return original;
        // Non-Integer values pass through unchanged.
        if (!(original instanceof Integer i)) return original;
        // This only lowers the radius: radius 10 with max 5 gives 5, while a max of 12 leaves 10.
        // Only the first method_41753 call in method_62315 is affected.
        return Math.min(i.intValue(), config.weatherRadiusMax);
    }
}
