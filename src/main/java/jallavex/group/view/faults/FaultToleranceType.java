/*
 * The three fault-tolerance models, each with a display name, a short tag and the key used in
 * configuration. fromConfiguration is the reverse lookup from key to constant.
 */
package jallavex.group.view.faults;

public enum FaultToleranceType {

	NO_FAULT_TOLERANCE("NoFaultTolerance", "NFT", ""),
	CRASH_FAULT_TOLERANCE("CrashFaultTolerance", "CFT", "CFT"),
	BYZANTINE_FAULT_TOLERANCE("ByzantineFaultTolerance", "BFT", "BFT");
	
	protected final String name;
	protected final String tag;
	protected final String configurationKey;
	
	private FaultToleranceType(final String name, final String tag, final String configurationKey) {
		this.name = name;
		this.tag = tag;
		this.configurationKey = configurationKey;
	}
	
	public String getName() {
		return name;
	}
	
	public String getConfigurationKey() {
		return configurationKey;
	}
	
	/**
	 * Returns the display name (for example "CrashFaultTolerance"), not the constant name that
	 * name() gives.
	 */
	public String toString() {
		return name;
	}
	
	/**
	 * Matching is case-sensitive. Any key other than "CFT" or "BFT" falls back to
	 * NO_FAULT_TOLERANCE. A null key throws NullPointerException from the string switch.
	 */
	public static FaultToleranceType fromConfiguration(final String configurationKey) {
		switch (configurationKey) {
		case "CFT":
			return CRASH_FAULT_TOLERANCE;
		case "BFT":
			return BYZANTINE_FAULT_TOLERANCE;
		case "":
		default:
			return NO_FAULT_TOLERANCE;
		}
	}
	
}
