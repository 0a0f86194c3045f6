// Stand-in for Minecraft's ChunkBuilder, its built chunk and that chunk's compile task.
package net.minecraft;

import java.util.concurrent.atomic.AtomicBoolean;

public class class_846 {
    public static class class_851 {
        public static class class_4577 {
            protected final AtomicBoolean field_20836 = new AtomicBoolean();

            public void cancel() { field_20836.set(true); }

            public boolean isCancelled() { return field_20836.get(); }
        }
    }
}
