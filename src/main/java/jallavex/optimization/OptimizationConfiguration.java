/*
 * Reads optimization timing settings from a string key/value map, falling back to a built-in
 * default for each key that is absent. The constructor parses each key once into a final field,
 * and the getters only return those fields. Lengths and offsets are whole numbers; enabled is a
 * boolean that defaults to false.
 */
package jallavex.optimization;

import java.util.Map;

public class OptimizationConfiguration {

	/**
	 * Keys looked up in the configuration map; each one pairs with the default of the same name
	 * below.
	 */
	protected static final String configEnabled = "optimization.enabled";
	protected static final String configMonitoringIntervalLength = "optimization.monitoring_interval_length";
	protected static final String configMonitoringOffset = "optimization.monitoring_offset";
	protected static final String configDistributionIntervalLength = "optimization.distribution_interval_length";
	protected static final String configDecisionIntervalLength = "optimization.decision_interval_length";
	protected static final String configReconfigurationStepLength = "optimization.reconfiguration_step_length";

	/**
	 * Used only when the matching key is absent from the map. For example, a map holding just
	 * "optimization.monitoring_offset" -> "25" gives an offset of 25, a monitoring length of 10000
	 * and 100 for the other three lengths.
	 */
	protected static final boolean defaultEnabled = false;
	protected static final int defaultMonitoringIntervalLength = 10000;
	protected static final int defaultMonitoringOffset = 10;
	protected static final int defaultDistributionIntervalLength = 100;
	protected static final int defaultDecisionIntervalLength = 100;
	protected static final int defaultReconfigurationStepLength = 100;

	protected final boolean enabled;
	protected final int monitoringIntervalLength;
	protected final int monitoringOffset;
	protected final int distributionIntervalLength;
	protected final int decisionIntervalLength;
	protected final int reconfigurationStepLength;

	/**
	 * Sets every field directly with no parsing and no defaults, for subclasses or package code
	 * that already hold the values.
	 */
	protected OptimizationConfiguration(final boolean enabled, final int monitoringIntervalLength,
			final int monitoringOffset, final int distributionIntervalLength, final int decisionIntervalLength,
			final int reconfigurationStepLength) {
		this.enabled = enabled;
		this.monitoringIntervalLength = monitoringIntervalLength;
		this.monitoringOffset = monitoringOffset;
		this.distributionIntervalLength = distributionIntervalLength;
		this.decisionIntervalLength = decisionIntervalLength;
		this.reconfigurationStepLength = reconfigurationStepLength;
	}

	/**
	 * Each setting goes through the overload that matches its field type, so the map's strings
	 * become a boolean or an int.
	 */
	public OptimizationConfiguration(Map<String, String> configuration) {
		this.enabled = getValueOrDefault(configuration, configEnabled, defaultEnabled);
		this.monitoringIntervalLength = getValueOrDefault(configuration, configMonitoringIntervalLength,
				defaultMonitoringIntervalLength);
		this.monitoringOffset = getValueOrDefault(configuration, configMonitoringOffset, defaultMonitoringOffset);
		this.distributionIntervalLength = getValueOrDefault(configuration, configDistributionIntervalLength,
				defaultDistributionIntervalLength);
		this.decisionIntervalLength = getValueOrDefault(configuration, configDecisionIntervalLength,
				defaultDecisionIntervalLength);
		this.reconfigurationStepLength = getValueOrDefault(configuration, configReconfigurationStepLength,
				defaultReconfigurationStepLength);
	}

	public boolean isEnabled() {
		return this.enabled;
	}

	/**
	 * A present key always wins over the default: Boolean.valueOf yields true only for "true" in
	 * any case, so a present but misspelled value gives false rather than the default.
	 */
	protected boolean getValueOrDefault(Map<String, String> configuration, String key, boolean defaultValue) {
		if (configuration.containsKey(key)) {
			return Boolean.valueOf(configuration.get(key));
		}
		return defaultValue;
	}

	/**
	 * Integer.valueOf throws NumberFormatException for a present value that is not a decimal
	 * integer, which fails construction rather than falling back to the default.
	 */
	protected int getValueOrDefault(Map<String, String> configuration, String key, int defaultValue) {
		if (configuration.containsKey(key)) {
			return Integer.valueOf(configuration.get(key));
		}
		return defaultValue;
	}

	/**
	 * Returns the raw string, so a key that is mapped to null gives null, not the default.
	 */
	protected String getValueOrDefault(Map<String, String> configuration, String key, String defaultValue) {
		if (configuration.containsKey(key)) {
			return configuration.get(key);
		}
		return defaultValue;
	}

	public int getMonitoringIntervalLength() {
		return this.monitoringIntervalLength;
	}

	public int getMonitoringOffset() {
		return this.monitoringOffset;
	}

	public int getDistributionIntervalLength() {
		return this.distributionIntervalLength;
	}

	public int getDecisionIntervalLength() {
		return this.decisionIntervalLength;
	}

	public int getReconfigurationStepLength() {
		return this.reconfigurationStepLength;
	}
}
