package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_11659;
import net.minecraft.class_11954;
import net.minecraft.class_12075;
import net.minecraft.class_4587;
import net.minecraft.class_824;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Hooks the block entity submit dispatcher at HEAD.
 *
 * <p>This mixin only logs (throttled to every 100th call); it has no side effect
 * on the render path.</p>
 */
@Environment(EnvType.CLIENT)
@Mixin(class_824.class)
public class BlockEntityRenderDispatcher_PreRender {

    /**
     * Per mixin instance, not static. Only read and bumped by the hook below.
     */
    private long callCount = 0;

    /**
     * cancellable is set, but the callback is never cancelled, so the submit always runs.
     */
    @Inject(method = "method_3555", at = @At("HEAD"), cancellable = true)
    private <S extends class_11954> void helix$onSubmit(S state,
                                                        class_4587 poseStack,
                                                        class_11659 collector,
                                                        class_12075 cameraState,
                                                        CallbackInfo ci) {
        if (!HelixClientMod.isInitialised()) {
            return;
        }
        // Post-increment: logs on calls 1, 101, 201, … and the logged count already includes that
        // call (1, 101, …).
        if (callCount++ % 100 == 0) {
            HelixLogger.debug("BlockEntityRenderDispatcher.submit called ({} times).", callCount);
        }
    }
}
