// Stand-in for Minecraft's EntityRenderDispatcher: decides which entities render, and submits them.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_898 {
    private final Map<class_1299<?>, class_897<?, ?>> renderers = new HashMap<>();
    private final class_897<class_1297, class_10017> plainRenderer = new class_897<>();

    /** Living types get a renderer whose model is one box of the type's size; others a plain one. */
    public class_897<?, ?> method_3953(class_1297 entity) {
        if (!(entity instanceof class_1309)) return plainRenderer;
        class_1299<?> type = entity.getType();
        return renderers.computeIfAbsent(type, t -> new class_922<class_1309, class_10017, class_583<class_10017>>(
                new class_583<>(new class_630().addCuboid(-t.width / 2, 0, -t.width / 2, t.width / 2, t.height, t.width / 2))));
    }

    /** Vanilla's test: inside the view distance and the frustum. */
    public boolean method_3950(class_1297 entity, class_4604 frustum, double camX, double camY, double camZ) {
        double dx = entity.method_23317() - camX, dy = entity.method_23318() - camY, dz = entity.method_23321() - camZ;
        double max = class_310.method_1551().field_1690.method_38521() * 16.0;
        return dx * dx + dy * dy + dz * dz <= max * max && frustum.isVisible(entity.method_5829());
    }

    /** Submits one entity for drawing (here: records it as submitted one by one). */
    public <S extends class_10017> void method_72976(S state, class_12075 cameraState, double x, double y, double z,
                                                    class_4587 poseStack, class_11659 collector) {
        class_310.method_1551().report.submitted.add(state.entityId);
    }
}
