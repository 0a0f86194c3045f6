// Stand-in for Minecraft's chunk compile task queue: tasks wait here until a worker takes them.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_10160 {
    private final List<class_846.class_851.class_4577> tasks = new ArrayList<>();

    public void method_62970(class_846.class_851.class_4577 task) {
        tasks.add(task);
    }

    /** The next task, or null; the worker drops a cancelled one. */
    public class_846.class_851.class_4577 poll() {
        return tasks.isEmpty() ? null : tasks.remove(0);
    }

    public int size() { return tasks.size(); }
}
