/*
 * Compiles a single compute shader, read from "shaders/" + path in the "helix" namespace through
 * class_310.method_1551().method_1478(), and links it into its own program. A compile or link
 * failure frees the GL objects created so far and throws the unchecked HelixShaderException. On
 * success the shader is detached but its id is kept, and delete frees it together with the
 * program. Callers bind the program with use and clear the binding with the static unuse. All
 * calls need the GL context current on the calling thread.
 */
package dev.ixrevex.helix.gl;

import dev.ixrevex.helix.util.HelixLogger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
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
import org.lwjgl.opengl.GL43;

@Environment(EnvType.CLIENT)
public final class HelixShaderCompiler {

    private final String name;
    private final int    programId;

    /**
     * Kept after detaching only so delete can release the shader object.
     */
    private final int    shaderId;

    private HelixShaderCompiler(String name, int programId, int shaderId) {
        this.name      = name;
        this.programId = programId;
        this.shaderId  = shaderId;
    }

    public int    programId() { return programId; }
    public String name()      { return name; }

    public static HelixShaderCompiler compile(String shaderPath) {
        // The source is read before any GL object exists, so a missing resource leaves nothing to
        // clean up.
        String source = loadSource(shaderPath);

        int shader = GL20.glCreateShader(GL43.GL_COMPUTE_SHADER);
        GL20.glShaderSource(shader, source);
        GL20.glCompileShader(shader);

        if (GL20.glGetShaderi(shader, GL20.GL_COMPILE_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetShaderInfoLog(shader, 8192);
            // The failed shader is deleted before throwing, and the log is capped at 8192
            // characters.
            GL20.glDeleteShader(shader);
            throw new HelixShaderException("Failed to compile " + shaderPath + ":\n" + log);
        }

        int program = GL20.glCreateProgram();
        GL20.glAttachShader(program, shader);
        GL20.glLinkProgram(program);

        // A link failure frees both the program and the shader.
        if (GL20.glGetProgrami(program, GL20.GL_LINK_STATUS) == GL11.GL_FALSE) {
            String log = GL20.glGetProgramInfoLog(program, 8192);
            GL20.glDeleteProgram(program);
            GL20.glDeleteShader(shader);
            throw new HelixShaderException("Failed to link " + shaderPath + ":\n" + log);
        }

        // The linked program stays usable after the shader is detached.
        GL20.glDetachShader(program, shader);

        HelixLogger.debug("Compiled shader {} \u2192 program {}", shaderPath, program);
        // The shader path doubles as the program's name.
        return new HelixShaderCompiler(shaderPath, program, shader);
    }

    public void use() {
        GL20.glUseProgram(programId);
    }

    public static void unuse() {
        GL20.glUseProgram(0);
    }

    public void delete() {
        // Ids of 0 are skipped, since 0 names no GL object.
        if (programId != 0) GL20.glDeleteProgram(programId);
        if (shaderId  != 0) GL20.glDeleteShader(shaderId);
    }

    private static String loadSource(String shaderPath) {
        class_2960 location = class_2960.method_60655("helix", "shaders/" + shaderPath);
        class_3300 rm = class_310.method_1551().method_1478();
        Optional<class_3298> opt = rm.method_14486(location);
        if (opt.isEmpty()) {
            throw new HelixShaderException("Shader not found: " + location);
        }
        class_3298 resource = opt.get();
        try (InputStream is = resource.method_14482();
             BufferedReader reader = new BufferedReader(
                     new InputStreamReader(is, StandardCharsets.UTF_8))) {
            // Lines are joined with "\n", so any other line endings are normalized and the final
            // newline is dropped.
            return reader.lines().collect(Collectors.joining("\n"));
        } catch (IOException e) {
            throw new HelixShaderException("Failed to load shader " + location, e);
        }
    }

    /**
     * Unchecked, so load, compile and link failures propagate without throws clauses.
     */
    @Environment(EnvType.CLIENT)
    public static final class HelixShaderException extends RuntimeException {
        public HelixShaderException(String message)               { super(message); }
        public HelixShaderException(String message, Throwable t) { super(message, t); }
    }
}
