package jallavex.location.storage;

/**
 * Build-in {@link LocationStorage} types.
 */
public enum LocationStorageType {

	/**
	 * No location storage is used.
	 */
	NONE("NoneLocationProvider", "none"),

	/**
	 * Location storage for regions in the cloud.
	 */
	AWS_REGION("AwsLocationProvider", "aws"),;

	/**
	 * name and configurationValue are independent; fromConfiguration matches only
	 * configurationValue, never name.
	 */
	protected final String name;
	protected final String configurationValue;

	private LocationStorageType(String name, String configurationValue) {
		this.name = name;
		this.configurationValue = configurationValue;
	}

	/**
	 * Gets the name of this {@link LocationStorageType}.
	 * 
	 * @return the name of this {@link LocationStorageType}
	 */
	public String getName() {
		return name;
	}

	/**
	 * Gets the configuration value of this {@link LocationStorageType}.
	 * <p>
	 * Used in configuration files to activate this {@link LocationStorageType}.
	 * 
	 * @return the configuration value of this {@link LocationStorageType}
	 */
	public String getConfigurationValue() {
		return configurationValue;
	}

	/**
	 * Finds a {@link LocationStorageType} by its configuration value.
	 * 
	 * @param configurationValue
	 *            the configuration value to search for
	 * @return the build-in {@link LocationStorageType} with the given configuration value.
	 * @throws IllegalArgumentException
	 *             if no build-in {@link LocationStorageType} is found with the given configuration value
	 */
	public static LocationStorageType fromConfiguration(String configurationValue) {
		// Null is rejected up front, so callers get an IllegalArgumentException rather than a
		// NullPointerException from equals.
		if (configurationValue == null) {
			throw new IllegalArgumentException("Configuration must not be null.");
		}
		// Matching is exact and case-sensitive: "aws" selects AWS_REGION, while "AWS" or " aws" is
		// rejected.
		if (configurationValue.equals(NONE.configurationValue)) {
			return NONE;
		}
		if (configurationValue.equals(AWS_REGION.configurationValue)) {
			return AWS_REGION;
		}
		throw new IllegalArgumentException(String.format("Could not find a built-in location storage for "
				+ "configuration value %s.", configurationValue));
	}

}
