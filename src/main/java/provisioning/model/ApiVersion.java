/*
 * Maps each protocol API version to the integer written into serialized messages, and maps that
 * integer back through fromVersion.
 */
package provisioning.model;

public enum ApiVersion {
	// first version
	V1(1, "1");
	
	/** The API version currently in use. */
	public static final ApiVersion CURRENT = ApiVersion.V1;
	
	private final int version;
	
	private final String name;
	
	private ApiVersion(int version, String name) {
		this.version = version;
		this.name = name;
	}

	public int getVersion() {
		return version;
	}

	public String getName() {
		return name;
	}
	
	/**
	 * Any integer other than 1 throws IllegalArgumentException, so a stream carrying an unknown
	 * version fails to parse.
	 */
	public static ApiVersion fromVersion(int version) {
		switch(version) {
			case 1:
				return V1;
			default:
				throw new IllegalArgumentException(String.format(
						"Unknown version detected! There is no API version "
						+ "with version %d.", version));
		}
	}

}
