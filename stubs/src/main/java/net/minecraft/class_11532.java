// Stand-in for Minecraft's chunk section renderer: draws the level's ground and solid blocks into the
// bound main framebuffer with depth, using the camera's view-projection.
package net.minecraft;

import java.nio.FloatBuffer;
import org.joml.Matrix4f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL45;

public class class_11532 {
    private static final String VERTEX = "#version 450 core\nlayout(location=0) in vec3 pos;\nuniform mat4 u_viewProj;\n"
            + "out float shade;\nvoid main() { shade = 0.4 + 0.04 * mod(pos.x + pos.z, 8.0); gl_Position = u_viewProj * vec4(pos, 1.0); }\n";
    private static final String FRAGMENT = "#version 450 core\nin float shade;\nout vec4 color;\n"
            + "void main() { color = vec4(shade, shade * 0.9, shade * 0.8, 1.0); }\n";

    private int program, vao, vbo, vertexCount, builtVersion = -1;
    public Matrix4f viewProj = new Matrix4f();

    /**
     * Both arguments are ignored, so every call draws the whole level's ground and blocks, unlike
     * Minecraft, which draws only the given layer group into the given pass.
     */
    public void method_72170(class_11531 group, class_12137 pass) {
        class_638 level = class_310.method_1551().field_1687;
        if (level == null) return;
        if (program == 0) init();
        if (builtVersion != level.blocksVersion) rebuild(level);
        GL45.glEnable(GL45.GL_DEPTH_TEST);
        GL45.glUseProgram(program);
        GL45.glUniformMatrix4fv(GL45.glGetUniformLocation(program, "u_viewProj"), false, viewProj.get(new float[16]));
        GL45.glBindVertexArray(vao);
        GL45.glDrawArrays(GL45.GL_TRIANGLES, 0, vertexCount);
        GL45.glBindVertexArray(0);
        GL45.glUseProgram(0);
    }

    private void init() {
        program = GL45.glCreateProgram();
        for (int i = 0; i < 2; i++) {
            int shader = GL45.glCreateShader(i == 0 ? GL45.GL_VERTEX_SHADER : GL45.GL_FRAGMENT_SHADER);
            GL45.glShaderSource(shader, i == 0 ? VERTEX : FRAGMENT);
            GL45.glCompileShader(shader);
            GL45.glAttachShader(program, shader);
        }
        GL45.glLinkProgram(program);
        vao = GL45.glCreateVertexArrays();
        vbo = GL45.glCreateBuffers();
        GL45.glVertexArrayVertexBuffer(vao, 0, vbo, 0, 12);
        GL45.glEnableVertexArrayAttrib(vao, 0);
        GL45.glVertexArrayAttribFormat(vao, 0, 3, GL45.GL_FLOAT, false, 0);
        GL45.glVertexArrayAttribBinding(vao, 0, 0);
    }

    private void rebuild(class_638 level) {
        FloatBuffer data = BufferUtils.createFloatBuffer((level.blocks.size() * 36 + 6) * 3);
        quad(data, -256, 64, -256, 256, 64, -256, 256, 64, 256, -256, 64, 256);
        for (class_2338 p : level.blocks.keySet()) {
            float x0 = p.method_10263(), y0 = p.method_10264(), z0 = p.method_10260();
            float x1 = x0 + 1, y1 = y0 + 1, z1 = z0 + 1;
            quad(data, x0, y0, z0, x1, y0, z0, x1, y1, z0, x0, y1, z0);
            quad(data, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1);
            quad(data, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0);
            quad(data, x1, y0, z0, x1, y0, z1, x1, y1, z1, x1, y1, z0);
            quad(data, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1);
            quad(data, x0, y1, z0, x1, y1, z0, x1, y1, z1, x0, y1, z1);
        }
        data.flip();
        vertexCount = data.remaining() / 3;
        GL45.glNamedBufferData(vbo, data, GL45.GL_STATIC_DRAW);
        builtVersion = level.blocksVersion;
    }

    private static void quad(FloatBuffer b, float... v) {
        b.put(v, 0, 9).put(v, 0, 3).put(v, 6, 6);
    }

    public void close() {
        GL45.glDeleteProgram(program);
        GL45.glDeleteBuffers(vbo);
        GL45.glDeleteVertexArrays(vao);
    }
}
