/*
 * Base for configuration sections that read typed values from a string map. Each reader falls back
 * to the default only when the key is absent.
 */
package jallavex.configuration;

import java.io.Serializable;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConfigurationPart implements Serializable {

	private static final long serialVersionUID = 5557657571360825787L;

	/**
	 * Built from getClass, so log lines carry the concrete subclass name.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	public ConfigurationPart() {}
	
	protected boolean getValueOrDefault(Map<String, String> configuration, String key, boolean defaultValue) {
		if(configuration.containsKey(key)) {
			// Any text other than "true" in any letter case, null included, yields false rather
			// than the default.
			return Boolean.valueOf(configuration.get(key));
		} else {
			return defaultValue;
		}
	}
	
	protected int getValueOrDefault(Map<String, String> configuration, String key, int defaultValue) {
		if(configuration.containsKey(key)) {
			// Non-numeric text throws NumberFormatException; a present key never falls back to the
			// default.
			return Integer.valueOf(configuration.get(key));
		} else {
			return defaultValue;
		}
	}
	
	protected String getValueOrDefault(Map<String, String> configuration, String key, String defaultValue) {
		if(configuration.containsKey(key)) {
			// A key mapped to null returns null, not the default.
			return configuration.get(key);
		} else {
			return defaultValue;
		}
	}
}
