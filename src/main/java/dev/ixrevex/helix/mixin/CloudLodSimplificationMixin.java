package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_310;
import net.minecraft.class_4063;
import net.minecraft.class_9955;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyVariable;

@Environment(EnvType.CLIENT)
@Mixin(class_9955.class)
public class CloudLodSimplificationMixin {

    /**
     * At HEAD with argsOnly, this replaces the first class_4063 argument before the method body
     * reads it.
     */
    @ModifyVariable(
            method = "method_62168(ILnet/minecraft/class_4063;FLnet/minecraft/class_243;JF)V",
            at = @At("HEAD"),
            ordinal = 0,
            argsOnly = true
    )
    private class_4063 helix$forceFastWhenFar(class_4063 original) {
        if (!HelixClientMod.isInitialised()) {
            return original;
        }
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.cloudLodSimplification) {
            return original;
        }

        // Only field_18164 is switched; any other mode passes through unchanged.
        if (original == class_4063.field_18164) {
            int cloudRange = class_310.method_1551().field_1690.method_71270().method_41753();
            // Strictly greater: threshold 8 with range 12 switches, range 8 keeps the original.
            if (cloudRange > config.cloudLodThresholdChunks) {
                return class_4063.field_18163;
            }
        }
        return original;
    }
}
