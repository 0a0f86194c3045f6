// Stand-in for Minecraft's EntityRenderer: builds an entity's render state and extracts its shadow.
package net.minecraft;

public class class_897<T extends class_1297, S extends class_10017> {
    @SuppressWarnings("unchecked")
    public S updateRenderState(T entity, double camX, double camY, double camZ, class_310 client) {
        S state = (S) new class_10017();
        state.field_58171 = entity.getType();
        state.entityId = entity.method_5628();
        state.x = entity.method_23317();
        state.y = entity.method_23318();
        state.z = entity.method_23321();
        double dx = state.x - camX, dy = state.y - camY, dz = state.z - camZ;
        state.field_53332 = dx * dx + dy * dy + dz * dz;
        state.field_61820 = 0xF000F0;
        method_72979(state, client, client.field_1687);
        return state;
    }

    /** Shadow extraction: the state gets a shadow to draw. */
    public void method_72979(S state, class_310 client, class_1937 level) {
        state.hasShadow = true;
        client.report.shadowsExtracted++;
    }
}
