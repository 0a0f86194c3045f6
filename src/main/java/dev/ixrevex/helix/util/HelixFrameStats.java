package dev.ixrevex.helix.util;

import java.util.Arrays;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Performance and culling statistics for Helix.
 *
 * <p>Uses a 1024-frame ring buffer with time-based averaging for stable,
 * readable performance metrics. Also tracks entity culling statistics
 * for debugging and telemetry.
 */
@Environment(EnvType.CLIENT)
public final class HelixFrameStats {
	public static final int BUFFER_SIZE = 1024;
	public static final int WINDOW_SIZE = 60;

	private static final long[] frameTimesNanos = new long[BUFFER_SIZE];
	private static final float[] gpuTimesMs = new float[BUFFER_SIZE];
	private static int currentIndex;
	private static int validFrames;
	private static long frameStartNanos;
	private static float pendingGpuTimeMs;

	private static long totalEntities;
	private static long visibleEntities;
	private static long culledOcclusion;
	private static long culledFrustum;
	private static long culledDistance;
	private static long forcedAlwaysRender;

	private HelixFrameStats() {
	}

	public static void beginFrame() {
		long now = System.nanoTime();
		// frameStartNanos is 0 only before the first frame or after reset(), so that call records
		// nothing. Each slot holds the previous frame's duration, paired with the GPU time last
		// passed to endFrame.
		if (frameStartNanos != 0L) {
			long prevFrameDuration = now - frameStartNanos;
			frameTimesNanos[currentIndex] = prevFrameDuration;
			gpuTimesMs[currentIndex] = pendingGpuTimeMs;

			// currentIndex always names the next slot to overwrite, so the newest sample sits at
			// currentIndex - 1. validFrames stops at BUFFER_SIZE.
			currentIndex = (currentIndex + 1) % BUFFER_SIZE;
			if (validFrames < BUFFER_SIZE) {
				validFrames++;
			}
		}
		frameStartNanos = now;
		pendingGpuTimeMs = 0.0f;
	}

	public static void endFrame(float gpuTimeMs) {
		pendingGpuTimeMs = gpuTimeMs;
	}

	/**
	 * Returns average FPS over the most recent frames (capped at WINDOW_SIZE).
	 * Uses time-based averaging: total time / frame count = average frame time.
	 */
	public static float fps() {
		int n = Math.min(WINDOW_SIZE, validFrames);
		if (n <= 0) return 0.0f;

		long sum = 0;
		for (int i = 0; i < n; i++) {
			// Adding BUFFER_SIZE keeps the index non-negative: currentIndex 0, i 0 gives (0 - 1 +
			// 1024) % 1024 = 1023. This relies on n never exceeding BUFFER_SIZE.
			int idx = (currentIndex - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
			sum += frameTimesNanos[idx];
		}
		// Example: 60 frames summing to 1,000,000,000 ns give avgMs 16.67, which returns 60 fps.
		double avgMs = (double) sum / n / 1_000_000.0;
		return avgMs > 0 ? (float) (1000.0 / avgMs) : 0.0f;
	}

	/**
	 * Returns 1% low FPS — sort 60 frames ascending, take the slowest 1%
	 * (i.e. 1 frame for 60 samples), and derive FPS from its frame time.
	 */
	public static float fpsP1() {
		return percentileLow(0.01f);
	}

	/**
	 * Returns 0.1% low FPS — the slowest 1 frame out of 60 samples.
	 */
	public static float fpsP01() {
		return percentileLow(0.001f);
	}

	private static float percentileLow(float fraction) {
		int n = Math.min(WINDOW_SIZE, validFrames);
		if (n <= 0) return 0.0f;

		long[] copy = new long[n];
		for (int i = 0; i < n; i++) {
			int idx = (currentIndex - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
			copy[i] = frameTimesNanos[idx];
		}
		Arrays.sort(copy);

		// At least one frame is always used. With n at most 60, ceil(60 * 0.01) and ceil(60 *
		// 0.001) are both 1, so fpsP1 and fpsP01 both return the single slowest frame.
		int lowCount = Math.max(1, (int) Math.ceil(n * fraction));
		long sum = 0;
		// The copy is sorted ascending, so the slowest frames are the last lowCount entries.
		for (int i = n - lowCount; i < n; i++) {
			sum += copy[i];
		}
		double avgMs = (double) sum / lowCount / 1_000_000.0;
		return avgMs > 0 ? (float) (1000.0 / avgMs) : 0.0f;
	}

	/**
	 * Returns average frame time in milliseconds over the most recent frames.
	 */
	public static float frameTimeMs() {
		int n = Math.min(WINDOW_SIZE, validFrames);
		if (n <= 0) return 0.0f;

		long sum = 0;
		for (int i = 0; i < n; i++) {
			int idx = (currentIndex - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
			sum += frameTimesNanos[idx];
		}
		return (float) ((double) sum / n / 1_000_000.0);
	}

	/**
	 * Returns average GPU time in milliseconds over the most recent frames.
	 */
	public static float gpuTimeMs() {
		int n = Math.min(WINDOW_SIZE, validFrames);
		if (n <= 0) return 0.0f;

		float sum = 0.0f;
		for (int i = 0; i < n; i++) {
			int idx = (currentIndex - 1 - i + BUFFER_SIZE) % BUFFER_SIZE;
			sum += gpuTimesMs[idx];
		}
		return sum / n;
	}

	// ======================================================================
	// Culling statistics
	// ======================================================================

	/**
	 * Sets culling statistics for the current frame.
	 */
	public static void setCullingStats(long total, long visible, long culledOcc, long culledFrus,
						long culledDist, long forced) {
		// Each call overwrites the values rather than adding to them. Nothing checks that the
		// parts add up to total.
		totalEntities = total;
		visibleEntities = visible;
		culledOcclusion = culledOcc;
		culledFrustum = culledFrus;
		culledDistance = culledDist;
		forcedAlwaysRender = forced;
	}

	public static long totalEntities() { return totalEntities; }
	public static long visibleEntities() { return visibleEntities; }
	public static long culledOcclusion() { return culledOcclusion; }
	public static long culledFrustum() { return culledFrustum; }
	public static long culledDistance() { return culledDistance; }
	public static long forcedAlwaysRender() { return forcedAlwaysRender; }

	public static void reset() {
		Arrays.fill(frameTimesNanos, 0L);
		Arrays.fill(gpuTimesMs, 0.0f);
		currentIndex = 0;
		validFrames = 0;
		// Clearing the start time makes the next beginFrame start fresh instead of recording a
		// frame that spans the reset.
		frameStartNanos = 0L;
		pendingGpuTimeMs = 0.0f;
		totalEntities = 0L;
		visibleEntities = 0L;
		culledOcclusion = 0L;
		culledFrustum = 0L;
		culledDistance = 0L;
		forcedAlwaysRender = 0L;
	}
}
