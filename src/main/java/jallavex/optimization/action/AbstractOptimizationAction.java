package jallavex.optimization.action;

import jallavex.optimization.OptimizationManager;
import jallavex.optimization.phases.OptimizationPhase;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract implementation of an {@link OptimizationAction}, which implements behavior relevant to all types of actions.
 *
 */
public abstract class AbstractOptimizationAction implements OptimizationAction {


	private static final long serialVersionUID = -1431619312613196779L;

	/**
	 * Named after the runtime subclass, not after this base class.
	 */
	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected final OptimizationActionType type;
	/**
	 * Counted in consensus instances, as the constructor documentation states.
	 */
	protected final int maximumDuration;
	
	// The following attributes can only be initialized on-demand, but should not be changed anymore afterwards
	protected transient boolean initiated;
	/**
	 * Like initiated above, these are transient. After deserialization they read as false or 0, so
	 * a receiving copy counts as neither initiated nor executed until it is confirmed locally.
	 */
	protected transient int initiationConsensusInstance;
	protected transient int actionIndex;
	protected transient int optimizationInterval;
	protected transient boolean executed;
	protected transient int executionConsensusInstance;
	

	/**
	 * Constructs a new action and defines a custom maximum duration.
	 * @param type action type
	 * @param maximumDuration maximum number of consensus instances in which the issued action could be executed
	 */
	public AbstractOptimizationAction(OptimizationActionType type, int maximumDuration) {
		super();
		this.type = type;
		this.maximumDuration = maximumDuration;
	}

	/**
	 * Constructs a new action, which will have a maximum duration as defined in the action type.
	 * @param type action type
	 */
	public AbstractOptimizationAction(OptimizationActionType type) {
		super();
		this.type = type;
		// Falls back to the per-type default: 100 for most types, 1000 for ADD_TRANSITION_NODE.
		this.maximumDuration = type.getDefaultMaximumDuration();
	}
	
	
	@Override
	public OptimizationActionType getType() {
		return type;
	}

	@Override
	public int getMaximumDuration() {
		return maximumDuration;
	}

	@Override
	public boolean wasInitiated() {
		return initiated;
	}

	@Override
	public int getInitiationConsensusInstance() {
		return initiationConsensusInstance;
	}
	
	public int getOptimizationInterval() {
		return optimizationInterval;
	}
	
	@Override
	public int getActionIndex() {
		return actionIndex;
	}
	

	@Override
	public void confirmInitiation(int optimizationInterval, int actionIndex, int consensusInstance) {
		this.initiated = true;
		this.optimizationInterval = optimizationInterval;
		this.actionIndex = actionIndex;
		this.initiationConsensusInstance = consensusInstance;
	}

	@Override
	public void execute(int optimizationInterval, int actionIndex, int consensusInstance) {
		confirmInitiation(optimizationInterval, actionIndex, consensusInstance);
	}
	
	@Override
	public boolean wasExecuted() {
		return executed;
	}

	@Override
	public int getExecutionConsensusInstance() {
		return executionConsensusInstance;
	}

	@Override
	public void confirmExecution(int consensusInstance) {
		this.executed = true;
		this.executionConsensusInstance = consensusInstance;
	}

	@Override
	public OptimizationPhase createConfirmationPhase(OptimizationManager manager, int startConsensusInstance,
			OptimizationPlan optimizationPlan, int actionIndex, boolean automaticExecution) {
		// The phase is bounded by this action's own maximum duration, which differs from the type
		// default when the two-argument constructor was used.
		return manager.createActionConfirmationPhase(startConsensusInstance, optimizationPlan, actionIndex, maximumDuration, automaticExecution);
	}
	
	
}
