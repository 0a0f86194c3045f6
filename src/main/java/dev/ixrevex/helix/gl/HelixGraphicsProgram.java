/*
 * Builds a vertex plus fragment GL program from two shader sources, each found at "shaders/" +
 * path in the "helix" namespace through class_310.method_1551().method_1478(). compile loads both
 * sources first, then compiles each stage and links them. On any failure it deletes every GL
 * object it has created so far and throws the unchecked HelixGraphicsException. On success the
 * shaders are detached but their ids are kept, so delete can free them together with the program.
 * uniformLocation caches its lookups per instance. All calls need the GL context current on the
 * calling thread.
 */
package dev.ixrevex.helix.gl;

import dev.ixrevex.helix.util.HelixLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;
import net.minecraft.class_3300;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL20;

@Environment(EnvType.CLIENT)
public final class HelixGraphicsProgram {

    private final String  name;
    private final int     programId;
    private final int     vertShaderId;
    private final int     fragShaderId;
    /**
     * Also caches -1 for names the program lacks, so a missing uniform is queried only once.
     */
    private final Map<String, Integer> uniformCache = new HashMap<>();

    private HelixGraphicsProgram(String name, int programId, int vertShaderId, int fragShaderId) {
        this.name         = name;
        this.programId    = programId;
        this.vertShaderId = vertShaderId;
        this.fragShaderId = fragShaderId;
    }

    public static HelixGraphicsProgram compile(String vertPath, String fragPath) {
        // Both sources are read before any GL object exists, so a missing file leaves nothing to
        // clean up.
        String vertSrc = loadSource(vertPath);
        String fragSrc = loadSource(fragPath);

        int vert = compileStage(GL20.GL_VERTEX_SHADER,   vertPath, vertSrc);
        int frag;
        try {
            frag = compileStage(GL20.GL_FRAGMENT_SHADER, fragPath, fragSrc);
        } catch (RuntimeException fragmentFailure) {

            // The vertex shader must be deleted here because the caller never gets a handle to it.
            GL20.glDeleteShader(vert);
            throw fragmentFailure;
        }

        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, vert);
        GL20.glAttachShader(program, frag);
        GL20.glLinkProgram(program);

        // A link failure releases the program and both shaders before throwing, and the log is
        // capped at 8192 characters.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program, 8192);
            GL20.glDeleteProgram(program);
            GL20.glDeleteShader(vert);
            GL20.glDeleteShader(frag);
            throw new HelixGraphicsException(
                    "Failed to link graphics program (vert=" + vertPath + ", frag=" + fragPath + "):\n" + log);
        }

        // The linked program keeps working after detach; the shader ids are kept only so delete
        // can free them.
        GL20.glDetachShader(program, vert);
        GL20.glDetachShader(program, frag);

        // The display name joins both paths, e.g. "a.vsh+b.fsh".
        String name = vertPath + "+" + fragPath;
        HelixLogger.debug("Linked Helix graphics program {} \u2192 programId={}", name, program);
        return new HelixGraphicsProgram(name, program, vert, frag);
    }

    private static int compileStage(int stage, String path, String source) {
        int shader = GL20.glCreateShader(stage);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);
        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 8192);
            // Gives the error message a readable stage name, and falls back to the raw enum value
            // for any other stage.
            String stageName = stage == GL20.GL_VERTEX_SHADER ? "vertex"
                    : stage == GL20.GL_FRAGMENT_SHADER ? "fragment"
                    : "stage(" + stage + ")";
            GL20.glDeleteShader(shader);
            throw new HelixGraphicsException(
                    "Failed to compile " + stageName + " shader " + path + ":\n" + log);
        }
        return shader;
    }

    public void use() { GL20.glUseProgram(programId); }
    public static void unuse() { GL20.glUseProgram(0); }

    public int    programId() { return programId; }
    public String name()      { return name; }

    /**
     * The first lookup asks GL; later lookups of the same name come from the map.
     */
    public int uniformLocation(String uniformName) {
        Integer cached = uniformCache.get(uniformName);
        if (cached != null) return cached;
        int loc = GL20.glGetUniformLocation(programId, uniformName);
        uniformCache.put(uniformName, loc);
        return loc;
    }

    public void delete() {
        if (programId    != 0) GL20.glDeleteProgram(programId);
        if (vertShaderId != 0) GL20.glDeleteShader(vertShaderId);
        if (fragShaderId != 0) GL20.glDeleteShader(fragShaderId);
        // Cached locations belong to the deleted program, so the map is emptied as well.
        uniformCache.clear();
    }

    private static String loadSource(String shaderPath) {
        // The same path string serves as both the lookup key and the text in the error messages.
        class_2960 location = class_2960.method_60655("helix", "shaders/" + shaderPath);
        class_3300 rm = class_310.method_1551().method_1478();
        Optional<class_3298> opt = rm.method_14486(location);
        if (opt.isEmpty()) {
            throw new HelixGraphicsException("Shader not found: " + location);
        }
        class_3298 resource = opt.get();
        try (InputStream is = resource.method_14482();
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so any other line endings are normalized and the final
            // newline is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new HelixGraphicsException("Failed to load shader " + location, e);
        }
    }

    /**
     * Unchecked, so compile failures propagate without throws clauses.
     */
    @Environment(EnvType.CLIENT)
    public static final class HelixGraphicsException extends RuntimeException {
        public HelixGraphicsException(String message)               { super(message); }
        public HelixGraphicsException(String message, Throwable t) { super(message, t); }
    }
}
