package dev.ixrevex.helix.mixin;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.config.HelixConfig;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_10160;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * Purges cancelled chunk compile tasks before inserting new ones into the queue.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_10160.class)
public class ChunkCompileQueueCleanupMixin {

    /**
     * Replaces the List.add call inside method_62970. Cancelled tasks are purged first, then the
     * new one is added.
     */
    @Redirect(method = "method_62970", at = @At(value = "INVOKE", target = "Ljava/util/List;add(Ljava/lang/Object;)Z"))
    private boolean helix$cleanupBeforeAdd(List<class_846.class_851.class_4577> list, Object taskObj) {
        if (HelixClientMod.isInitialised() && HelixConfig.get().enabled && HelixConfig.get().chunkCompileQueueCleanup) {
            // Each add scans the whole queue. Entries that are not the compile task type are kept.
            list.removeIf(existing -> {
                if (existing instanceof class_846.class_851.class_4577) {
                    if (existing instanceof CompileTaskAccessor acc) {
                        return acc.helix$isCancelled().get();
                    }
                }
                return false;
            });
        }
        // Returns add's own result, so the caller sees the same boolean as vanilla.
        return list.add((class_846.class_851.class_4577) taskObj);
    }
}
