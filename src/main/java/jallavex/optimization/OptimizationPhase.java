/*
 * Stages of an optimization run, plus DISABLED, each carrying a display name.
 */
package jallavex.optimization;

public enum OptimizationPhase {

	OFFSET("Offset"),
	MONITORING("Monitoring"),
	DISTRIBUTION("Distribution"),
	/**
	 * DECISION and RECONFIGURATION share the name "Analysis", so getName cannot tell them apart;
	 * compare the constants themselves instead.
	 */
	DECISION("Analysis"),
	RECONFIGURATION("Analysis"),
	DISABLED("Disabled");

	protected final String name;

	OptimizationPhase(final String name) {
		this.name = name;
	}

	public String getName() {
		return this.name;
	}
}
