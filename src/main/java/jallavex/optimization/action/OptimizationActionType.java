/*
 * Lists the action kinds, each with a display name and the maximum duration, in consensus
 * instances, that actions get when they are built without an explicit one. Every kind except
 * adding a transition node uses the short default of 100; that one uses 1000.
 */
package jallavex.optimization.action;

/**
 * Available types of optimization actions, which define the name and default maximum duration.
 *
 */
public enum OptimizationActionType {

	ADD_ACTIVE_NODE					("AddActiveNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	REMOVE_ACTIVE_NODE				("RemoveActiveNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	ADD_AND_REMOVE_ACTIVE_NODE		("AddAndRemoveActiveNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	
	ADD_PASSIVE_NODE				("AddPassiveNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	REMOVE_PASSIVE_NODE				("RemovePassiveNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	ADD_AND_REMOVE_PASSIVE_NODE		("AddAndRemovePassiveNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),

	/**
	 * Adding a transition node gets the 1000-instance default, ten times that of removing one.
	 */
	ADD_TRANSITION_NODE				("AddTransitionNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION),
	REMOVE_TRANSITION_NODE			("RemoveTransitionNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),

	SWAP_NODES						("SwapNodes", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	
	ENSURE_COORDINATOR				("EnsureCoordinator", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	
	HIBERNATE_NODE					("HibernateNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	WAKE_NODE						("WakeNode", OptimizationAction.DEFAULT_MAXIMUM_DURATION_SHORT),
	
	
	;
	
	/**
	 * This field is separate from the enum constant's own name: getName returns "AddActiveNode",
	 * whereas name() returns "ADD_ACTIVE_NODE".
	 */
	protected final String name;
	protected final int defaultMaximumDuration;
	
	
	private OptimizationActionType(String name, int defaultMaximumDuration) {
		this.name = name;
		this.defaultMaximumDuration = defaultMaximumDuration;
	}

	
	public String getName() {
		return name;
	}
	
	/**
	 * AbstractOptimizationAction's type-only constructor reads this value to fill in
	 * maximumDuration.
	 */
	public int getDefaultMaximumDuration() {
		return defaultMaximumDuration;
	}
	
	
}
