package dev.ixrevex.helix.util;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Thin logger wrapper around SLF4J so Helix can route all of its output through
 * the client log. Optional {@code helix.debug=true} increases verbosity for
 * development profiles while leaving production summary logs intact.
 */
public final class HelixLogger {
	private static final Logger LOGGER = LoggerFactory.getLogger("Helix");

	// warnOnce remembers each unique text once; only the first WARNED_ONCE_MAX
	// unique warnings are logged, after which a single sentinel message is
	// emitted and further unique warnings are suppressed.
	private static final ConcurrentHashMap<String, Boolean> WARNED_ONCE = new ConcurrentHashMap<>();
	private static final AtomicLong WARNED_ONCE_COUNT = new AtomicLong(0);
	private static final int WARNED_ONCE_MAX = 64;

	private HelixLogger() {
	}

	public static void info(String message, Object... args) {
		LOGGER.info(format(message, args));
	}

	public static void warn(String message, Object... args) {
		LOGGER.warn(format(message, args));
	}

	/**
	 * Logs a warning, but only once per distinct formatted message. Use this for
	 * paths that might be invoked many times per frame so the log file is not
	 * drowned out. The number of logged unique warnings is capped.
	 */
	public static void warnOnce(String message, Object... args) {
		String formatted = format(message, args);
		// putIfAbsent is atomic, so concurrent callers with the same text count it only once.
		// Texts stay in the map even past the cap, so the map grows with every distinct message.
		if (WARNED_ONCE.putIfAbsent(formatted, Boolean.TRUE) == null) {
			long count = WARNED_ONCE_COUNT.incrementAndGet();
			if (count <= WARNED_ONCE_MAX) {
				LOGGER.warn(formatted);
			} else if (count == WARNED_ONCE_MAX + 1) {
				LOGGER.warn("[Helix] warnOnce cap ({}) reached — further unique warnings will be suppressed.",
						WARNED_ONCE_MAX);
			}
		}
	}

	public static void error(String message, Throwable t, Object... args) {
		LOGGER.error(format(message, args), t);
	}

	public static void debug(String message, Object... args) {
		// The property is read on every call, so changing it at runtime takes effect immediately.
		if (Boolean.getBoolean("helix.debug")) {
			LOGGER.info("[DEBUG] " + format(message, args));
		}
	}

	/**
	 * Formats a message. If the pattern contains {@code {}}, only {@code {}} are
	 * treated as placeholders and any other {@code %} is escaped. Otherwise the
	 * pattern is passed to {@link String#format}, and the unformatted message is
	 * returned if that fails.
	 */
	private static String format(String message, Object... args) {
		// Without args the message is returned as is, so any "{}" or "%" stays literal.
		if (args == null || args.length == 0) {
			return message;
		}
		if (message.contains("{}")) {
			// Replace {} with %s so String.format handles it; escape other % for safety
			String escaped = message.replace("%", "%%").replace("{}", "%s");
			return String.format(escaped, args);
		}
		try {
			return String.format(message, args);
		} catch (Throwable t) {
			return message;
		}
	}
}
