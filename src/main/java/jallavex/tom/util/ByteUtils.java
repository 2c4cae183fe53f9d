package jallavex.tom.util;

import java.util.Base64;

/**
 * Renders byte arrays for log messages.
 */
public class ByteUtils {

	/**
	 * Null gives "null", so values not yet set can be logged.
	 */
	public static String encodeBase64(byte[] bytes) {
		return bytes == null ? "null" : Base64.getEncoder().encodeToString(bytes);
	}
}
