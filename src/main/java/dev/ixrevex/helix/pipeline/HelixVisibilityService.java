package dev.ixrevex.helix.pipeline;

import dev.ixrevex.helix.util.HelixLogger;

import it.unimi.dsi.fastutil.ints.Int2IntOpenHashMap;

import java.lang.reflect.Method;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Owns entity-ID-to-SSBO-index mapping and visibility state.
 *
 * <h2>Read contract</h2>
 * {@link #visibilityForIndex} reads a BYTE array ({@code byte[]}) snapshot,
 * NOT the raw GPU SSBO — no GL call.
 *
 * <h2>Write contract</h2>
 * {@link HelixCullingService} takes the snapshot from
 * {@link VisibilityReadback#lastPolledVisibility()} and passes it to
 * {@link #updateVisibility}.
 */
@Environment(EnvType.CLIENT)
public final class HelixVisibilityService {

    /** Hard cap on entity count — must match {@link EntityCollector#MAX_ENTITIES}. */
    public static final int MAX_ENTITIES = EntityCollector.MAX_ENTITIES;  // 16384

    // ── State ─────────────────────────────────────────────────────────────────

    /** Entity ID → SSBO index mapping. */
    private static final Object LOCK = new Object();
    private static final Int2IntOpenHashMap entityIdToIndex = new Int2IntOpenHashMap(MAX_ENTITIES);
    static {
        // fastutil's default miss value is 0, which would map every unknown id to index 0. Setting
        // it to -1 makes misses read as unknown.
        entityIdToIndex.defaultReturnValue(-1);
    }

    /**
     * Visibility byte snapshot. 1 = visible, 0 = culled.
     * Length is {@link #MAX_ENTITIES}.
     */
    private static volatile byte[] visibilityArray = new byte[MAX_ENTITIES];

    /** Number of entities polled this cycle. */
    private static volatile int visibilityCount = 0;

    /** True once at least one culling readback has completed. */
    private static volatile boolean visibilityReady = false;

    // ── Debug flag (set via -Dhelix.debug=true) ────────────────────────────
    public static final boolean debugEnabled = Boolean.getBoolean("helix.debug");

    /** Running count of entities culled. */
    public static volatile long culledEntities = 0;

    // ── Iris shadow pass detection ────────────────────────────────────────────
    // The culling dispatch is skipped while Iris renders a shadow pass.

    private static volatile boolean irisChecked     = false;
    private static volatile boolean irisPresent     = false;
    // Reflective handles resolved once in checkIrisPresence().
    private static volatile Method irisIsShadowPassMethod;
    private static volatile Object irisApiInstance;

    private HelixVisibilityService() {}

    // ── Public API (Render Thread mixin hot path) ─────────────────────────────

    /**
     * Registers an entity ID → SSBO index mapping.
     * Called by {@link HelixCullingService} after a visibility readback.
     */
    public static void registerEntity(int entityId, int ssboIndex) {
        synchronized (LOCK) {
            // Out-of-range indices are dropped without logging.
            if (ssboIndex < 0 || ssboIndex >= MAX_ENTITIES) return;
            entityIdToIndex.put(entityId, ssboIndex);
        }
    }

    /**
     * Updates the visibility snapshot. Called after
     * {@link VisibilityReadback#lastPolledVisibility()} returns the new data.
     */
    public static void updateVisibility(byte[] newVisibility, int count) {
        if (newVisibility == null || count < 0) return;
        // The copy is clamped to all three bounds, so a count of 20000 copies at most 16384 bytes.
        int copyLen = Math.min(count, Math.min(newVisibility.length, MAX_ENTITIES));
        synchronized (LOCK) {
            System.arraycopy(newVisibility, 0, visibilityArray, 0, copyLen);
            visibilityCount   = copyLen;
            // Only fullReset sets this back to false.
            visibilityReady   = true;
        }
    }

    /** Returns the SSBO index for an entity, or -1 if unknown. */
    public static int entityIndex(int entityId) {
        synchronized (LOCK) {
            return entityIdToIndex.get(entityId);
        }
    }

    /**
     * Returns the visibility state for a given SSBO index.
     *
     * @param idx the SSBO slot index
     * @return -1 = unknown (treat as visible), 0 = culled, 1 = visible
     */
    public static int visibilityForIndex(int idx) {
        if (idx < 0 || idx >= MAX_ENTITIES) return -1;
        // Before the first readback every index reports unknown, so callers keep entities visible.
        if (!visibilityReady) return -1;
        byte[] arr = visibilityArray;
        if (idx >= arr.length) return -1;
        return arr[idx];
    }

    /**
     * Resets per-entity mappings before a new collection pass.
     * Visibility data is kept so culling decisions still apply.
     * Does not clear culledEntities or visibilityCount.
     */
    public static void reset() {
        synchronized (LOCK) {
            // visibilityReady stays true, so indices still resolve. Only entityIndex lookups
            // return -1 until the entities are registered again.
            entityIdToIndex.clear();
        }
    }

    /**
     * Full reset — clears ALL state.
     * Unlike {@link #reset()}, this also drops the visibility snapshot and
     * re-enters the "unknown → treat as visible" regime.
     */
    public static void fullReset() {
        synchronized (LOCK) {
            entityIdToIndex.clear();
            visibilityReady = false;
            visibilityCount = 0;
            // Zeroed in place, keeping the same array instance.
            for (int i = 0; i < visibilityArray.length; i++) visibilityArray[i] = 0;
            culledEntities = 0;
        }
    }

    // ── Iris shadow pass detection ─────────────────────────────────────────

    /**
     * Returns {@code true} if Iris is installed AND currently rendering a shadow pass.
     *
     * <p>Iris presence is resolved once by {@link #checkIrisPresence()}; this
     * method then only does the reflective invoke on the cached handle.
     */
    public static boolean isShadowPass() {
        if (!checkIrisPresence()) return false;
        try {
            Method m = irisIsShadowPassMethod;
            Object api = irisApiInstance;
            if (m == null || api == null) return false;
            Object result = m.invoke(api);
            // Anything other than Boolean.TRUE, null included, counts as not being in a shadow
            // pass.
            return Boolean.TRUE.equals(result);
        } catch (Throwable t) {
            // Any reflective failure ends here and reports false, so the culling dispatch goes
            // ahead.
            HelixLogger.debug("Iris isRenderingShadowPass reflection failed: {}", t.getMessage());
            return false;
        }
    }

    /** Returns {@code true} if Iris is installed and a shader pack is in use. */
    public static boolean isShaderPackInUse() {
        if (!checkIrisPresence()) return false; // also triggers the one-time resolve
        try {
            // Call IrisApi.isShaderPackInUse() reflectively
            Class<?> cls = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Method getInstance = cls.getMethod("getInstance");
            Object api = getInstance.invoke(null);
            Method m = cls.getMethod("isShaderPackInUse");
            return Boolean.TRUE.equals(m.invoke(api));
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * One-time presence probe for Iris's shadow API. Resolves and caches the
     * reflective handle; the result (present or absent) is cached after the
     * first call, so later {@link #isShadowPass}/{@link #isShaderPackInUse}
     * calls are cheap.
     */
    private static boolean checkIrisPresence() {
        // This is double-checked locking: the volatile flag gives a lock-free fast path once the
        // probe has run.
        if (irisChecked) return irisPresent;
        synchronized (LOCK) {
            if (irisChecked) return irisPresent;
            // Set before probing, so a failed probe is never retried and Iris then counts as
            // absent for the rest of the process.
            irisChecked = true;
            try {
                Class<?> cls = tryClass(
                    "net.irisshaders.iris.api.v0.IrisApi",
                    "net.irisshaders.iris.apiimpl.IrisApi",
                    "net.irisshaders.iris.IrisApi");
                if (cls == null) {
                    irisPresent = false;
                    HelixLogger.debug("Iris not detected — shadow pass skip is a no-op.");
                    return false;
                }
                Method getInstance = cls.getMethod("getInstance");
                // getInstance is static, hence the null receiver. The instance is cached for every
                // later isShadowPass call.
                irisApiInstance = getInstance.invoke(null);
                irisIsShadowPassMethod = cls.getMethod("isRenderingShadowPass");
                irisPresent = true;
                HelixLogger.info("Iris detected — shadow pass culling skip is active.");
                return true;
            } catch (Throwable t) {
                irisPresent = false;
                HelixLogger.debug("Iris detection failed: {}", t.getMessage());
                return false;
            }
        }
    }

    /** Class name candidates for the Iris shadow-pass API (varies by version). */
    private static Class<?> tryClass(String... names) {
        // Names are tried in order, and the first one that loads is used.
        for (String name : names) {
            // Only ClassNotFoundException moves on to the next name. Other errors reach the
            // caller's catch and mark Iris absent.
            try { return Class.forName(name); } catch (ClassNotFoundException ignored) {}
        }
        return null;
    }
}
