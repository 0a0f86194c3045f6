// Stand-in for Minecraft's ModelPart: a list of cuboids rendered as quads through a vertex consumer.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import org.joml.Matrix4f;
import org.joml.Vector3f;

public class class_630 {
    private final List<float[]> cuboids = new ArrayList<>();

    public class_630 addCuboid(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        cuboids.add(new float[] {minX, minY, minZ, maxX, maxY, maxZ});
        return this;
    }

    /** Emits every face as a quad: position, colour, UV, overlay, light, normal. */
    public void method_22698(class_4587 poseStack, class_4588 consumer, int light, int overlay) {
        Matrix4f pose = poseStack.method_23760().method_23761();
        for (float[] c : cuboids) {
            float[][] faces = {
                {c[0], c[1], c[2], c[3], c[1], c[2], c[3], c[4], c[2], c[0], c[4], c[2], 0, 0, -1},
                {c[3], c[1], c[5], c[0], c[1], c[5], c[0], c[4], c[5], c[3], c[4], c[5], 0, 0, 1},
                {c[0], c[1], c[5], c[0], c[1], c[2], c[0], c[4], c[2], c[0], c[4], c[5], -1, 0, 0},
                {c[3], c[1], c[2], c[3], c[1], c[5], c[3], c[4], c[5], c[3], c[4], c[2], 1, 0, 0},
                {c[0], c[4], c[2], c[3], c[4], c[2], c[3], c[4], c[5], c[0], c[4], c[5], 0, 1, 0},
                {c[0], c[1], c[5], c[3], c[1], c[5], c[3], c[1], c[2], c[0], c[1], c[2], 0, -1, 0},
            };
            // Each face spans the whole 0 to 1 texture square, unlike Minecraft, which takes UVs
            // from the cuboid's texture offset.
            float[][] uv = {{0, 1}, {1, 1}, {1, 0}, {0, 0}};
            for (float[] f : faces) {
                for (int v = 0; v < 4; v++) {
                    Vector3f p = pose.transformPosition(new Vector3f(f[v * 3], f[v * 3 + 1], f[v * 3 + 2]));
                    // Colour is fixed white, the normal skips the pose, and positions are not
                    // divided by 16, unlike Minecraft.
                    consumer.method_22912(p.x, p.y, p.z)
                            .method_39415(0xFFFFFFFF)
                            .method_22913(uv[v][0], uv[v][1])
                            .method_60796(overlay & 0xFFFF, overlay >>> 16)
                            .method_22921(light & 0xFFFF, light >>> 16)
                            .method_22914(f[12], f[13], f[14]);
                }
            }
        }
    }
}
