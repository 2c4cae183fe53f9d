package jallavex.tom.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One logger for the connections between replicas, so they can be configured apart from the rest.
 */
public class SocketLogger {

	protected static final Logger logger = LoggerFactory.getLogger(SocketLogger.class);

	public static void debug(String format, Object... arguments) {
		logger.debug(format, arguments);
	}

	public static void info(String format, Object... arguments) {
		logger.info(format, arguments);
	}

	public static void warn(String format, Object... arguments) {
		logger.warn(format, arguments);
	}

	public static void error(String format, Object... arguments) {
		logger.error(format, arguments);
	}
}
