// Stand-in for Minecraft's Frustum: tests boxes against the camera's view-projection.
package net.minecraft;

import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

public class class_4604 {
    private final FrustumIntersection planes;

    /**
     * Takes no camera position, unlike Minecraft's frustum, so the camera translation must already
     * be in the matrix.
     */
    public class_4604(Matrix4f viewProj) { this.planes = new FrustumIntersection(viewProj); }

    public boolean isVisible(class_238 box) {
        return planes.testAab((float) box.field_1323, (float) box.field_1322, (float) box.field_1321,
                (float) box.field_1320, (float) box.field_1325, (float) box.field_1324);
    }
}
