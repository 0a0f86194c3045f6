package dev.ixrevex.helix.mixin;

import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_4231;
import net.minecraft.class_4237;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Accessor for the loaded-buffer cache map on {@code class_4237}.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4237.class)
public interface SoundBufferLibraryAccessor {

    /** Intermediary {@code field_18944} — the loaded-buffer cache. */
    @Accessor("field_18944")
    Map<class_2960, CompletableFuture<class_4231>> helix$getCache();
}
