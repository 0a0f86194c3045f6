package dev.ixrevex.helix.mixin;

import java.util.concurrent.atomic.AtomicBoolean;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Environment(EnvType.CLIENT)
@Mixin(class_846.class_851.class_4577.class)
public interface CompileTaskAccessor {
    /**
     * Exposes the task's own field_20836 AtomicBoolean, so get() reads the live flag.
     */
    @Accessor("field_20836")
    AtomicBoolean helix$isCancelled();
}
