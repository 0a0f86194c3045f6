package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2784;
import net.minecraft.class_310;
import net.minecraft.class_329;
import net.minecraft.class_332;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Suppresses the vignette overlay when it would be invisible.
 *
 * <p><b>Approach:</b> inject at HEAD of {@code method_1735}. When the entity
 * is within the world border's warning distance (or the border's pending size
 * change, whichever is larger), the vanilla path runs unchanged. Otherwise the
 * method is cancelled if the current vignette darkness is below
 * {@code 0.01F}.</p>
 *
 * <p>Config: {@code vignetteRenderSkip}.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_329.class)
public class VignetteRenderSkipMixin {

    @Inject(method = "method_1735", at = @At("HEAD"), cancellable = true)
    private void helix$skipInvisibleVignette(class_332 context, class_1297 entity, CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) return;
        HelixConfig config = HelixConfig.get();
        if (!config.enabled || !config.vignetteRenderSkip) return;

        class_310 mc = class_310.method_1551();
        // Without a world or an entity, vanilla rendering runs unchanged.
        if (mc.field_1687 == null || entity == null) return;
        class_2784 border = mc.field_1687.method_8621();

        // Distance from the entity to the border edge.
        float borderDist = (float) border.method_11979(entity);
        // The gap between these two border values widens the near-border zone while it exceeds the
        // warning distance.
        double borderChange = Math.abs(border.method_11954() - border.method_11965());
        // Example: a warning distance of 5 and a gap of 20 give 20, so the vignette is left alone
        // within 20 blocks of the edge.
        double warnBlocks = Math.max(border.method_11972(), borderChange);

        // If the entity is closer than the warning distance, vanilla may show the vignette.
        // Always run vanilla path in that near-border case.
        if (borderDist < warnBlocks) return;

        // Skip when the current vignette darkness is negligible.
        float darkness = ((class_329) (Object) this).field_2013;
        if (darkness < 0.01F) {
            ci.cancel();
        }
    }
}
