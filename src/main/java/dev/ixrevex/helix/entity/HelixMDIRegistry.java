/*
 * Keeps two concurrent maps that decide which entity types may use batched multi-draw-indirect
 * rendering and which fixed slot each one gets. The static initialiser fills the eligible map
 * once, at first use of the class, by registering a fixed list of types with consecutive indices.
 * registerEligible and markIncompatible undo each other's state for a type, so the latest call
 * wins. isMDIEligible and batchIndexFor only read the maps and return false or -1 for types that
 * are unknown, marked or null.
 */
package dev.ixrevex.helix.entity;

import dev.ixrevex.helix.util.HelixLogger;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1299;
import net.minecraft.class_2960;

/**
 * Decides which entity types are eligible for the batched multi-draw-indirect
 * pipeline and maps each eligible type to a fixed batch index (0..127).
 *
 * <p>Vanilla mobs are populated by {@link #initVanillaWhitelist()} at class
 * initialisation.
 *
 * <p>{@link #MAX_BATCHES} limits the valid batch indices; registrations
 * outside that range are rejected.
 */
@Environment(EnvType.CLIENT)
public final class HelixMDIRegistry {

	/**
	 * Exclusive upper bound for batch indices; the whitelist below uses 86 slots (0 to 85), so up
	 * to 42 more can be registered before indices are rejected.
	 */
	public static final int MAX_BATCHES = 128;

	/** entity type → assigned batch index. */
	private static final Map<class_1299<?>, Integer> ELIGIBLE_BATCH_INDEX =
			new ConcurrentHashMap<>();

	/** Entity types explicitly marked as MDI-incompatible. */
	private static final Map<class_1299<?>, Boolean> INCOMPATIBLE =
			new ConcurrentHashMap<>();

	/**
	 * Static-only holder; the private constructor blocks instances.
	 */
	private HelixMDIRegistry() {}

	static {
		// Default-populate at class init so callers can read state without
		// explicitly invoking an init hook. Failures are logged and ignored.
		try { initVanillaWhitelist(); }
		catch (Throwable t) {
			// A throw part-way through leaves the types registered before it in place and skips
			// the rest; class loading still succeeds.
			HelixLogger.warn("Failed to initialise MDI vanilla whitelist: {}", t.getMessage());
		}
	}

	// ── Mutation API ──────────────────────────────────────────────────────────

	/** Marks {@code type} as MDI-incompatible and drops its batch index. */
	public static void markIncompatible(class_1299<?> type) {
		// ConcurrentHashMap rejects null keys, so this early return keeps put and remove from
		// throwing NullPointerException.
		if (type == null) return;
		INCOMPATIBLE.put(type, Boolean.TRUE);
		// Removing the index means batchIndexFor returns -1 afterwards; the freed slot is not
		// handed to any other type.
		ELIGIBLE_BATCH_INDEX.remove(type);
		HelixLogger.debug("MDI marked incompatible: {}", safeKey(type));
	}

	/**
	 * Register {@code type} for batched dispatch. Out-of-range indices are
	 * logged and ignored.
	 */
	public static void registerEligible(class_1299<?> type, int batchIndex) {
		if (type == null) return;
		// Both bounds are checked, so -1 (the "not registered" value from batchIndexFor) can never
		// be stored as a real index.
		if (batchIndex < 0 || batchIndex >= MAX_BATCHES) {
			HelixLogger.warn("MDI batch index out of range [0,{}): {} for {}",
					MAX_BATCHES, batchIndex, safeKey(type));
			return;
		}
		// Lets a later registration override an earlier markIncompatible call for the same type.
		INCOMPATIBLE.remove(type);      // clear any earlier incompatible mark
		// Re-registering a type replaces its index; two types may also share one index, since
		// nothing checks for a duplicate value.
		ELIGIBLE_BATCH_INDEX.put(type, batchIndex);
	}

	// ── Query API ─────────────────────────────────────────────────────────────

	public static boolean isMDIEligible(class_1299<?> type) {
		if (type == null) return false;
		// The incompatible mark is checked first, so a type that is marked but also still has an
		// index is reported as ineligible.
		if (INCOMPATIBLE.containsKey(type)) return false;
		return ELIGIBLE_BATCH_INDEX.containsKey(type);
	}

	/** Returns the assigned batch index, or -1 if the type is not registered. */
	public static int batchIndexFor(class_1299<?> type) {
		// Guards the ConcurrentHashMap lookup, which would throw on a null key.
		if (type == null) return -1;
		Integer idx = ELIGIBLE_BATCH_INDEX.get(type);
		// Unboxes the stored Integer; -1 is used for "absent" because valid indices start at 0.
		return idx == null ? -1 : idx;
	}

	/**
	 * Size of the index map, which may differ from the count logged at init if any registration
	 * was rejected or repeated a type.
	 */
	public static int eligibleCount() { return ELIGIBLE_BATCH_INDEX.size(); }

	/** Snapshot of the current eligibility map (for diagnostics). */
	public static Map<class_1299<?>, Integer> eligibleMap() {
		// Copying into a HashMap first gives a point-in-time snapshot that later registrations do
		// not change, and the wrapper stops callers from editing it.
		return Collections.unmodifiableMap(new HashMap<>(ELIGIBLE_BATCH_INDEX));
	}

	// ── Helpers ───────────────────────────────────────────────────────────────

	private static class_2960 safeKey(class_1299<?> type) {
		// Used only for log messages, so a failing key lookup falls back to a fixed placeholder
		// instead of breaking the mutation that is being logged.
		try { return class_1299.method_5890(type); }
		catch (Throwable t) { return class_2960.method_60655("helix", "unknown"); }
	}

	/** Auto-populate with well-known vanilla mobs; indices follow registration order. */
	private static void initVanillaWhitelist() {
		// Slots are assigned in call order, so inserting or removing a line here shifts the index
		// of every type registered after it.
		int idx = 0;

		// Runs during static initialisation, so these calls must not depend on anything that
		// itself needs this class to be initialised.
		registerEligible(class_1299.field_6051,      idx++);
		registerEligible(class_1299.field_6071,      idx++);
		registerEligible(class_1299.field_6123,      idx++);
		registerEligible(class_1299.field_6054,      idx++);
		registerEligible(class_1299.field_6137,      idx++);
		registerEligible(class_1299.field_6098,      idx++);
		registerEligible(class_1299.field_49148,      idx++);
		registerEligible(class_1299.field_6076,      idx++);
		registerEligible(class_1299.field_6050,      idx++);

		registerEligible(class_1299.field_22281,             idx++);
		registerEligible(class_1299.field_25751,        idx++);
		registerEligible(class_1299.field_6077,         idx++);
		registerEligible(class_1299.field_17713,             idx++);
		registerEligible(class_1299.field_6105,            idx++);
		registerEligible(class_1299.field_6117,           idx++);
		registerEligible(class_1299.field_6090,  idx++);
		registerEligible(class_1299.field_6065,           idx++);
		registerEligible(class_1299.field_6145,             idx++);
		registerEligible(class_1299.field_6046,             idx++);
		registerEligible(class_1299.field_6091,      idx++);
		registerEligible(class_1299.field_6128,  idx++);
		registerEligible(class_1299.field_6125,             idx++);
		registerEligible(class_1299.field_6099,        idx++);

		registerEligible(class_1299.field_6095,         idx++);
		registerEligible(class_1299.field_6059,         idx++);
		registerEligible(class_1299.field_21973,              idx++);
		registerEligible(class_1299.field_23696,               idx++);
		registerEligible(class_1299.field_6134,               idx++);
		registerEligible(class_1299.field_6109,          idx++);
		registerEligible(class_1299.field_6118,               idx++);
		registerEligible(class_1299.field_6086,            idx++);
		registerEligible(class_1299.field_6069,        idx++);

		registerEligible(class_1299.field_6102,           idx++);
		registerEligible(class_1299.field_6107,              idx++);
		registerEligible(class_1299.field_6078,       idx++);
		registerEligible(class_1299.field_6108,            idx++);
		registerEligible(class_1299.field_6104,           idx++);
		registerEligible(class_1299.field_20346,                idx++);
		registerEligible(class_1299.field_38384,               idx++);
		registerEligible(class_1299.field_6085,    idx++);

		registerEligible(class_1299.field_6143,             idx++);
		registerEligible(class_1299.field_6093,         idx++);
		registerEligible(class_1299.field_6115,       idx++);
		registerEligible(class_1299.field_6132,      idx++);
		registerEligible(class_1299.field_6140,       idx++);
		registerEligible(class_1299.field_17943,              idx++);
		registerEligible(class_1299.field_6081,            idx++);
		registerEligible(class_1299.field_16281,              idx++);
		registerEligible(class_1299.field_6055,            idx++);

		registerEligible(class_1299.field_6139,       idx++);
		registerEligible(class_1299.field_6067,              idx++);
		registerEligible(class_1299.field_6057,            idx++);
		registerEligible(class_1299.field_6075,        idx++);
		registerEligible(class_1299.field_6048,         idx++);
		registerEligible(class_1299.field_6074,           idx++);
		registerEligible(class_1299.field_17714,                idx++);
		registerEligible(class_1299.field_6146,            idx++);
		registerEligible(class_1299.field_6042,              idx++);
		registerEligible(class_1299.field_6113,             idx++);
		registerEligible(class_1299.field_6087,                idx++);
		registerEligible(class_1299.field_6114,                idx++);
		registerEligible(class_1299.field_28402,                idx++);
		registerEligible(class_1299.field_6070,               idx++);
		registerEligible(class_1299.field_6073,                idx++);
		registerEligible(class_1299.field_6062,              idx++);
		registerEligible(class_1299.field_6111,       idx++);
		registerEligible(class_1299.field_28315,          idx++);
		registerEligible(class_1299.field_30052,                   idx++);
		registerEligible(class_1299.field_37419,                idx++);
		registerEligible(class_1299.field_37420,                 idx++);
		registerEligible(class_1299.field_38095,                idx++);
		registerEligible(class_1299.field_42622,                 idx++);
		registerEligible(class_1299.field_40116,           idx++);
		registerEligible(class_1299.field_64132,                    idx++);

		registerEligible(class_1299.field_47754,                   idx++);
		registerEligible(class_1299.field_47244,            idx++);
		registerEligible(class_1299.field_54560,         idx++);

		registerEligible(class_1299.field_23214,              idx++);

		registerEligible(class_1299.field_59668,              idx++);
		registerEligible(class_1299.field_63289,                    idx++);

		registerEligible(class_1299.field_63290,               idx++);

		registerEligible(class_1299.field_6147,               idx++);
		registerEligible(class_1299.field_6047,               idx++);
		registerEligible(class_1299.field_61221,               idx++);
		registerEligible(class_1299.field_6131,               idx++);
		registerEligible(class_1299.field_62515,               idx++);

		// Logs idx, the number of registration calls made, not the number of entries in the map.
		HelixLogger.info("MDI registry initialised with {} vanilla entity types (max batches = {}).",
				idx, MAX_BATCHES);
	}
}
