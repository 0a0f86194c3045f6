package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10017;
import net.minecraft.class_1937;
import net.minecraft.class_310;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Skips entity shadows when {@link HelixConfig#skipEntityShadows} is on.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_897.class)
public class EntityShadowSkipMixin {

    /** Runs whenever a renderer wants to extract a shadow. If Helix's flag is
     *  on, the extraction is cancelled. */
    @Inject(method = "method_72979", at = @At("HEAD"), cancellable = true)
    private void helix$skipShadow(class_10017 state,
                                   class_310 minecraft,
                                   class_1937 level,
                                   CallbackInfo ci) {
        // Without initialisation or the flag, the shadow is extracted as in vanilla.
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.skipEntityShadows) return;

        // Applies to every extraction call, including shadow-pass rendering, since no pass check
        // is made here.
        ci.cancel();
    }
}
