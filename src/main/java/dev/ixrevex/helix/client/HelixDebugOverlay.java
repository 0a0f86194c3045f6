package dev.ixrevex.helix.client;

import dev.ixrevex.helix.HelixClientMod;
import dev.ixrevex.helix.gl.GLContext;
import dev.ixrevex.helix.gl.HelixGpuTimer;
import dev.ixrevex.helix.pipeline.HelixVisibilityService;
import dev.ixrevex.helix.util.HelixFrameStats;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_638;

/**
 * Text overlay showing Helix performance metrics.
 *
 * <p>The overlay is disabled by default and toggled via a Fabric keybinding
 * (registered in {@link HelixKeyBindings}).
 */
@Environment(EnvType.CLIENT)
public final class HelixDebugOverlay {

    // Semi-transparent black background.
    private static final int BG_COLOR = 0x80000000;
    private static final int COL_WHITE = 0xFFFFFFFF;
    private static final int COL_YELLOW = 0xFFFFFF00;
    private static final int COL_GREEN = 0xFF00FF00;
    private static final int COL_RED = 0xFFFF0000;
    private static final int COL_CYAN = 0xFF00FFFF;
    private static final int COL_GRAY = 0xFFAAAAAA;

    /**
     * Off by default. The end-of-tick keybind handler flips it, and render() reads it.
     */
    private static boolean enabled = false;

    // Padding around the text block, in scaled pixels.
    private static final int PADDING = 6;
    // Height of a single line of text (scaled).
    private static final int LINE_HEIGHT = 9;
    // Top-left corner of the overlay background.
    private static final int ORIGIN_X = 4;
    private static final int ORIGIN_Y = 4;

    private HelixDebugOverlay() {}

    public static boolean isEnabled() { return enabled; }
    public static void setEnabled(boolean v) { enabled = v; }
    public static void toggle() { enabled = !enabled; HelixLogger.info("Helix debug overlay: {}", enabled ? "ON" : "OFF"); }

    /**
     * Render the overlay.
     *
     * @param gfx  the current GUI graphics instance
     */
    public static void render(class_332 gfx) {
        // Returns before updateCullingStats, so culling stats are not recomputed while the overlay
        // is hidden.
        if (!enabled) return;

        class_310 mc = class_310.method_1551();
        // The font can still be null early in startup. Nothing is drawn until it exists.
        if (mc == null || mc.field_1772 == null) return;

        updateCullingStats(mc);
        class_327 font = mc.field_1772;
        int line = 0;
        // Room for 12 lines and 9 are filled now. A 13th line would throw
        // ArrayIndexOutOfBoundsException, so keep both sizes in step.
        String[] lines = new String[12];
        int[] colors = new int[12];

        // ── FPS / frame time ───────────────────────────────────────────────────
        float fps         = HelixFrameStats.fps();
        float frameTimeMs = HelixFrameStats.frameTimeMs();
        float gpuMs       = HelixFrameStats.gpuTimeMs();
        float p1          = HelixFrameStats.fpsP1();
        float p01         = HelixFrameStats.fpsP01();

        lines[line] = String.format("Helix \u2014 FPS: %5.1f", fps);
        colors[line] = fpsColor(fps);
        line++;

        lines[line] = String.format("Frame: %5.2f ms   GPU: %5.2f ms", frameTimeMs, gpuMs);
        colors[line] = COL_WHITE;
        line++;

        lines[line] = String.format("1%% low: %5.1f   0.1%% low: %5.1f", p1, p01);
        colors[line] = COL_CYAN;
        line++;

        // ── Culling stats ──────────────────────────────────────────────────────
        long total      = HelixFrameStats.totalEntities();
        long visible    = HelixFrameStats.visibleEntities();
        long culledOcc  = HelixFrameStats.culledOcclusion();
        long culledFrus = HelixFrameStats.culledFrustum();
        long culledDist = HelixFrameStats.culledDistance();
        long forced     = HelixFrameStats.forcedAlwaysRender();
        long culledTotal = culledOcc + culledFrus + culledDist;

        // For example, 150 culled of 200 gives 75.0. With total 0 the rate is 0 rather than a
        // float division giving NaN.
        float cullRate = total > 0 ? 100f * culledTotal / total : 0f;

        lines[line] = String.format("Entities: %d total / %d visible / %d culled", total, visible, culledTotal);
        colors[line] = COL_WHITE;
        line++;

        lines[line] = String.format("  culled: %d occ / %d frus / %d dist / %d forced",
                culledOcc, culledFrus, culledDist, forced);
        colors[line] = COL_GRAY;
        line++;

        lines[line] = String.format("Culling rate: %5.1f%%", cullRate);
        // Strictly over 50% is green, so exactly 50.0 stays yellow.
        colors[line] = cullRate > 50f ? COL_GREEN : COL_YELLOW;
        line++;

        // ── Memory ─────────────────────────────────────────────────────────────
        Runtime rt = Runtime.getRuntime();
        // Integer division floors to whole MiB, so 1.5 GiB in use shows as 1536.
        long heapUsed  = (rt.totalMemory() - rt.freeMemory()) / (1024 * 1024);
        long heapMax   = rt.maxMemory() / (1024 * 1024);
        lines[line] = String.format("Memory: %d MB / %d MB (%.1f%%)", heapUsed, heapMax,
                heapMax > 0 ? 100.0 * heapUsed / heapMax : 0.0);
        // Red above 90% of the max heap. With heapMax 4096 the cut-off is 3686, since 4096 * 9 /
        // 10 floors from 3686.4.
        colors[line] = heapMax > 0 && heapUsed > heapMax * 9L / 10L ? COL_RED : COL_WHITE;
        line++;

        // ── Draw calls / GL info ───────────────────────────────────────────────
        lines[line] = "Draw calls: N/A";
        colors[line] = COL_GRAY;
        line++;

        boolean supported = GLContext.isSupported();
        String glLine = "Helix GL: " + (supported ? "OK" : "DISABLED")
                + " (" + GLContext.gpuVendor() + " / GL " + GLContext.openglVersion() + ")";
        lines[line] = glLine;
        colors[line] = supported ? COL_GREEN : COL_RED;
        line++;

        lines[line] = "GPU timer: " + (HelixGpuTimer.isInitialised() ? "active" : "off");
        colors[line] = HelixGpuTimer.isInitialised() ? COL_GREEN : COL_GRAY;
        line++;

        // ── Background ─────────────────────────────────────────────────────────
        int numLines = line;
        int maxTextWidth = 0;
        for (int i = 0; i < numLines; i++) {
            // The widest line sets the background width for every line.
            int w = font.method_1727(lines[i]);
            if (w > maxTextWidth) maxTextWidth = w;
        }

        // For example, a 150 px widest line gives 4 + 150 + 12 = 166.
        int bgX2 = ORIGIN_X + maxTextWidth + PADDING * 2;
        // Nine lines give 4 + 81 + 12 - 2 = 95. The -2 trims the bottom padding below the last
        // line.
        int bgY2 = ORIGIN_Y + numLines * LINE_HEIGHT + PADDING * 2 - 2;

        gfx.method_25294(ORIGIN_X, ORIGIN_Y, bgX2, bgY2, BG_COLOR);

        // ── Text ───────────────────────────────────────────────────────────────
        for (int i = 0; i < numLines; i++) {
            gfx.method_51433(font, lines[i], ORIGIN_X + PADDING, ORIGIN_Y + PADDING + i * LINE_HEIGHT, colors[i], true);
        }
    }

    // ── Culling stat computation ──────────────────────────────────────────────

    /**
     * Compute entity visibility stats from {@link HelixVisibilityService}
     * and report them to {@link HelixFrameStats}.  Only runs when the overlay is visible (i.e. called
     * from {@link #render}).
     */
    private static void updateCullingStats(class_310 mc) {
        // Skip the level entirely until the client mod has initialised.
        if (!HelixClientMod.isInitialised()) {
            // Counts are zeroed rather than left alone, so the overlay never shows figures from an
            // earlier world.
            HelixFrameStats.setCullingStats(0, 0, 0, 0, 0, 0);
            return;
        }
        class_638 level = mc.field_1687;
        if (level == null) {
            HelixFrameStats.setCullingStats(0, 0, 0, 0, 0, 0);
            return;
        }

        // Falls back to -1 when there is no local player, so the skip below matches only an entity
        // whose id is -1.
        int localPlayerId = mc.field_1724 != null ? mc.field_1724.method_5628() : -1;
        long total = 0;
        long visible = 0;

        for (class_1297 entity : level.method_18112()) {
            if (entity.method_5628() == localPlayerId) continue;
            total++;

            int idx = HelixVisibilityService.entityIndex(entity.method_5628());
            // No index or no result yet (-1) is unknown and counts as visible, as in the render
            // path. Only a result of exactly 0 counts as culled.
            if (idx < 0 || HelixVisibilityService.visibilityForIndex(idx) != 0) {
                visible++;
            }
        }

        long culledTotal = Math.max(0, total - visible);

        // Without per-entity result data the culled count can't be split into sub-categories,
        // so all culled entities go into the occlusion bucket and frustum/distance stay at 0.
        HelixFrameStats.setCullingStats(total, visible, culledTotal, 0, 0, 0);
    }

    // ── Colour helpers ────────────────────────────────────────────────────────

    private static int fpsColor(float fps) {
        // Strict comparisons: exactly 60.0 fps is yellow and exactly 30.0 is red.
        if (fps > 60f) return COL_GREEN;
        if (fps > 30f) return COL_YELLOW;
        return COL_RED;
    }
}
