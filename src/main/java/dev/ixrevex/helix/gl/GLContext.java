/*
 * Probes the current GL context once per process to decide whether the compute-based path can run,
 * and caches the driver's vendor, renderer and version strings. The path needs compute dispatch,
 * shader storage blocks, image load/store, indexed indirect draws and a version of at least 4.3.
 * detectCapabilities must be called on the thread whose context is current, and after one complete
 * probe it returns the cached answer.
 */
package dev.ixrevex.helix.gl;

import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.lwjgl.opengl.GL;
import org.lwjgl.opengl.GL11;

@Environment(EnvType.CLIENT)
public final class GLContext {

    /**
     * Set only once a probe has run to the end, so an early failure is retried on the next call.
     */
    private static boolean capabilitiesResolved = false;

    private static boolean supported = false;

    private static String gpuVendor = "unknown";
    private static String rendererName = "unknown";
    private static String openglVersion = "unknown";

    private GLContext() {}

    public static synchronized boolean detectCapabilities() {
        if (capabilitiesResolved) {
            return supported;
        }

        try {
            GL.createCapabilities();
        } catch (Throwable t) {
            HelixLogger.error("Failed to initialise LWJGL GL capabilities", t);
            // capabilitiesResolved stays false here, so the next call tries createCapabilities
            // again.
            supported = false;
            return false;
        }

        gpuVendor = GL11.glGetString(GL11.GL_VENDOR);
        rendererName = GL11.glGetString(GL11.GL_RENDERER);
        openglVersion = GL11.glGetString(GL11.GL_VERSION);

        // LWJGL leaves a function pointer at 0 when the driver does not expose that entry point,
        // so a non-zero value means the call is available.
        boolean hasCompute = GL.getCapabilities().glDispatchCompute != 0;

        boolean hasSSBO = GL.getCapabilities().glShaderStorageBlockBinding != 0;

        boolean hasImageLoadStore = GL.getCapabilities().glBindImageTexture != 0;

        boolean hasIndirectDraw = GL.getCapabilities().glDrawElementsIndirect != 0;

        boolean versionOk = parseVersionAtLeast(openglVersion, 4, 3);

        supported = hasCompute && hasSSBO && hasImageLoadStore && hasIndirectDraw && versionOk;

        capabilitiesResolved = true;
        return supported;
    }

    public static boolean isSupported() { return supported; }

    public static String gpuVendor() { return gpuVendor; }

    public static String rendererName() { return rendererName; }

    public static String openglVersion() { return openglVersion; }

    /**
     * Reads the live capabilities, and only after the base check has passed.
     */
    public static boolean hasIndirectCount() {
        if (!supported) return false;
        return GL.getCapabilities().glMultiDrawElementsIndirectCount != 0;
    }

    /**
     * Parses the leading "major.minor" token, e.g. "4.6.0 Vendor" gives "4.6.0", so major 4 equals
     * 4 and minor 6 ≥ 3 gives true; "3.3" fails on major, and a token without a dot gives false.
     */
    private static boolean parseVersionAtLeast(String version, int minMajor, int minMinor) {
        if (version == null || version.isBlank()) return false;

        String trimmed = version.trim();
        String[] parts = trimmed.split("\\s+", 2);
        String[] nums = parts[0].split("\\.");
        if (nums.length < 2) return false;
        try {
            int major = Integer.parseInt(nums[0]);
            int minor = Integer.parseInt(nums[1]);
            // A different major version decides on its own, so "5.0" passes even though 0 < 3.
            if (major != minMajor) return major > minMajor;
            return minor >= minMinor;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
