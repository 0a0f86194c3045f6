package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Skips {@link class_761}'s entity-outline pass by answering its check with
 * {@code false} when {@link HelixConfig#entityOutlineSkip} is on.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public class EntityOutlineSkipMixin {

    /**
     * Answers false on every call while the flag is on, so the outline pass is never run.
     */
    @Inject(method = "method_3270", at = @At("HEAD"), cancellable = true)
    private void helix$skipOutlinePostChain(CallbackInfoReturnable<Boolean> cir) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.entityOutlineSkip) {
            return;
        }
        // Reached only with enabled and entityOutlineSkip both on.
        cir.setReturnValue(false);
    }
}
