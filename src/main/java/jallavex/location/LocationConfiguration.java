/*
 * Holds the location provider settings, set either directly or from a string map keyed by the
 * location.* names. Each missing key falls back to its default: provider "none", and the
 * empty-string defaults for the provider class and initial placement. For example, a map holding
 * only location.provider=static yields provider "static" with the other two at their defaults.
 */
package jallavex.location;

import java.util.HashMap;
import java.util.Map;

public class LocationConfiguration {

	protected static final String configLocationProvider = "location.provider";
	protected static final String configLocationProviderClass = "location.provider.class";
	protected static final String configInitialPlacement = "location.initial.placement";

	protected static final String defaultLocationProvider = "none";
	protected static final String defaultLocationProviderClass = "";
	protected static final String defaultInitialPlacement = "";

	protected final String locationProvider;
	protected final String locationProviderClass;
	protected final String initialPlacement;

	public LocationConfiguration(String locationProvider, String locationProviderClass, String initialPlacement) {
		this.locationProvider = locationProvider;
		this.locationProviderClass = locationProviderClass;
		this.initialPlacement = initialPlacement;
	}

	/**
	 * Lookups use containsKey, so a key mapped to null yields null, not the default. The overload
	 * used is picked by the type of the default argument.
	 */
	public LocationConfiguration(Map<String, String> configuration) {
		this.locationProvider = getValueOrDefault(configuration, configLocationProvider, defaultLocationProvider);
		this.locationProviderClass = getValueOrDefault(configuration, configLocationProviderClass, defaultLocationProviderClass);
		this.initialPlacement = getValueOrDefault(configuration, configInitialPlacement, defaultInitialPlacement);
	}

	public LocationConfiguration() {
		// An empty map makes every field take its default.
		this(new HashMap<>(0));
	}

	/**
	 * Only text equal to true, ignoring case, gives true; any other text, including a typo, gives
	 * false.
	 */
	protected boolean getValueOrDefault(Map<String, String> configuration, String key, boolean defaultValue) {
		if (configuration.containsKey(key)) return Boolean.valueOf(configuration.get(key));
		return defaultValue;
	}

	protected int getValueOrDefault(Map<String, String> configuration, String key, int defaultValue) {
		// Non-numeric or null text throws NumberFormatException.
		if (configuration.containsKey(key)) return Integer.valueOf(configuration.get(key));
		return defaultValue;
	}

	protected String getValueOrDefault(Map<String, String> configuration, String key, String defaultValue) {
		if (configuration.containsKey(key)) return configuration.get(key);
		return defaultValue;
	}

	public String getLocationProvider() {
		return locationProvider;
	}

	public String getLocationProviderClass() {
		return locationProviderClass;
	}

	public String getInitialPlacement() {
		return initialPlacement;
	}

}
