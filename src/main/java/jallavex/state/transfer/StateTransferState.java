/*
 * Lifecycle states of a state transfer, each with a readable name for log output.
 */
package jallavex.state.transfer;

public enum StateTransferState {
	
	ACTIVE("active"),
	FINISHED("finished"),
	UNDECIDABLE("undecidable"),
	TIMEDOUT("timed out");
	
	private final String name;
	
	private StateTransferState(String name) {
		this.name = name;
	}
	
	public String getName() {
		return name;
	}

}
