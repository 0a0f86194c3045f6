package dev.ixrevex.helix.util;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Halts the client via {@code Runtime.halt(0)} after the number of seconds given
 * by the {@code helix.autoquit} system property.
 */
@Environment(EnvType.CLIENT)
public final class HelixAutoQuit {
	private static final String PROPERTY = "helix.autoquit";

	private HelixAutoQuit() {
	}

	/** Arms a daemon watchdog thread if the property holds a positive number of seconds. */
	public static void init() {
		String value = System.getProperty(PROPERTY);
		if (value == null || value.isBlank()) {
			return;
		}
		try {
			int seconds = Integer.parseInt(value.trim());
			if (seconds <= 0) return;
			Thread watchdog = new Thread(() -> {
				try {
					// seconds * 1000L widens to long before multiplying, so large second counts
					// cannot overflow int.
					Thread.sleep(seconds * 1000L);
					HelixLogger.info("Helix auto-quit watchdog fired after {}s — exiting cleanly.", seconds);
					// halt skips shutdown hooks, unlike System.exit, so the process ends at once.
					Runtime.getRuntime().halt(0);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			}, "Helix-AutoQuit-Watchdog");
			// Daemon, so a still-sleeping watchdog never keeps the JVM alive after a normal exit.
			watchdog.setDaemon(true);
			watchdog.start();
			HelixLogger.info("Helix auto-quit watchdog armed: {}s", seconds);
		} catch (NumberFormatException e) {
			HelixLogger.warn("Invalid value for {}: {}", PROPERTY, value);
		}
	}
}
