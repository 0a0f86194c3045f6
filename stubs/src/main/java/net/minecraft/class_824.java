// Stand-in for Minecraft's BlockEntityRenderDispatcher: builds block-entity render states and submits them.
package net.minecraft;

public class class_824 {
    /** Builds the render state of one block entity. */
    @SuppressWarnings("unchecked")
    public <E extends class_2586, S extends class_11954> S method_74348(E blockEntity, float partialTick, class_11683.class_11792 overlay) {
        class_310.method_1551().report.blockEntityStates++;
        return (S) new class_11954();
    }

    /** Submits one block-entity render state. */
    public <S extends class_11954> void method_3555(S state, class_4587 poseStack, class_11659 collector, class_12075 cameraState) {
        class_310.method_1551().report.blockEntitiesSubmitted++;
    }
}
