package dev.ixrevex.helix;

import dev.ixrevex.helix.client.HelixDebugOverlay;
import dev.ixrevex.helix.client.HelixKeyBindings;
import dev.ixrevex.helix.config.HelixConfig;
import dev.ixrevex.helix.gl.GLContext;
import dev.ixrevex.helix.gl.HelixGpuTimer;
import dev.ixrevex.helix.pipeline.HelixCullingService;
import dev.ixrevex.helix.pipeline.HelixDepthCaptureService;
import dev.ixrevex.helix.pipeline.IndirectDrawPipeline;
import dev.ixrevex.helix.util.HelixAutoQuit;
import dev.ixrevex.helix.util.HelixFrameStats;
import dev.ixrevex.helix.util.HelixLogger;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.class_310;

/**
 * Client-side entry point for Helix.
 *
 * <p>No OpenGL context exists yet when {@link #onInitializeClient()} runs, so no GL call is
 * made there; GL-dependent setup (the GPU timer) happens from the end-of-tick handler once
 * {@link GLContext#isSupported()} reports support.</p>
 *
 * <p>Marked {@link Environment} with {@link EnvType#CLIENT} so the class is never loaded on a
 * dedicated server.</p>
 */
@Environment(EnvType.CLIENT)
public final class HelixClientMod implements ClientModInitializer {
    /**
     * Set once by the first onInitializeClient call and never cleared. The overlay reads it
     * through isInitialised() before walking the level's entities.
     */
    private static boolean initialised = false;

    @Override
    public void onInitializeClient() {
        // A second call returns here, so the tick and stopping handlers are never registered
        // twice. Twice-registered handlers would each run on every tick.
        if (initialised) {
            HelixLogger.warn("Helix client init called twice \u2014 ignoring second call.");
            return;
        }
        initialised = true;

        // Load config from disk; on failure the defaults stay in use.
        try {
            HelixConfig.load();
            HelixLogger.info("Helix config loaded from disk.");
        } catch (Throwable t) {
            HelixLogger.warn("Failed to load Helix config, using defaults: {}", t.getMessage());
        }

        // No GL context exists at this point, so GL setup is deferred to the tick handler.
        HelixLogger.info("Helix client init \u2014 deferring GL setup until first frame (no GL context yet).");

        // Register keybindings.
        HelixKeyBindings.register();

        // Per-tick hooks: keybind polling, GPU-timer lifecycle, stats reset.
        ClientTickEvents.END_CLIENT_TICK.register(this::onEndClientTick);

        // Tear down GL resources when the client fully stops.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            // All teardown shares one try block, so a throw from an early call skips every call
            // after it.
            try {
                HelixCullingService.shutdown();
                HelixDepthCaptureService.shutdown();
                IndirectDrawPipeline.shutdown();
                HelixGpuTimer.free();
                HelixFrameStats.reset();
            } catch (Throwable t) {
                HelixLogger.warn("Error during Helix shutdown: {}", t.getMessage());
            }
        });

        // Automated test mode hook.
        HelixAutoQuit.init();
    }

    // ── Per-tick handler ──────────────────────────────────────────────────────

    private void onEndClientTick(class_310 mc) {
        // Toggle overlay when keybind pressed.
        boolean pressed = HelixKeyBindings.TOGGLE_OVERLAY != null
                && HelixKeyBindings.TOGGLE_OVERLAY.method_1436();
        // TOGGLE_OVERLAY is null-checked above, so a missing binding means the overlay can never
        // be toggled.
        if (pressed) HelixDebugOverlay.toggle();

        // Poll GPU timer queries.
        try {
            // Poll runs before the init check, so on the tick the timer is initialised the first
            // poll comes one tick later.
            HelixGpuTimer.poll();
        } catch (Throwable t) {
            HelixLogger.debug("HelixGpuTimer.poll threw: {}", t.getMessage());
        }

        // GL support is detected here, on the render thread (the result is cached), and the
        // indirect-draw pipeline is started once it is supported while Helix and its setting are on.
        if (GLContext.detectCapabilities() && HelixConfig.get().enabled && HelixConfig.get().indirectDraw) IndirectDrawPipeline.init();

        // Initialise the GPU timer once GL is reported as supported.
        if (!HelixGpuTimer.isInitialised() && GLContext.isSupported()) {
            // The condition is checked every tick. While isInitialised() stays false, a failed
            // init is retried on later ticks.
            try { HelixGpuTimer.init(); } catch (Throwable t) {
                HelixLogger.debug("HelixGpuTimer.init failed: {}", t.getMessage());
            }
        }

        // Reset stats on world unload.
        if (mc.field_1687 == null && HelixFrameStats.totalEntities() != 0L) {
            // Runs only while the entity count is nonzero, so sitting in menus doesn't reset the
            // stats on every tick.
            HelixFrameStats.reset();
        }
    }

    // ── Accessors ─────────────────────────────────────────────────────────────

    /** Whether {@link #onInitializeClient()} has run (i.e. we're actually a client). */
    public static boolean isInitialised() { return initialised; }
}
