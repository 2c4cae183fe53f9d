/*
 * Contract for a serializable plan step: its type, its maximum duration in consensus instances,
 * and the initiation and execution bookkeeping recorded through confirmInitiation and
 * confirmExecution. It also exposes its result and a factory for the phase that confirms it.
 */
package jallavex.optimization.action;

import jallavex.optimization.OptimizationManager;
import jallavex.optimization.phases.OptimizationPhase;

import java.io.Serializable;

public interface OptimizationAction extends Serializable {

	public static final int DEFAULT_MAXIMUM_DURATION_SHORT = 100;
	public static final int DEFAULT_MAXIMUM_DURATION = 1000;
	/**
	 * Ten times the default, giving 10000 consensus instances.
	 */
	public static final int DEFAULT_MAXIMUM_LONG = DEFAULT_MAXIMUM_DURATION * 10;
	
	
	OptimizationActionType getType();
	
	int getMaximumDuration();
	
	boolean wasInitiated();
	
	/**
	 * Return the consensus instance in which this action was initiated.
	 * @return consensus instance
	 */
	int getInitiationConsensusInstance();
	
	int getActionIndex();
	
	void confirmInitiation(int optimizationIteration, int actionIndex, int consensusInstance);

	boolean wasExecuted();
	
	int getExecutionConsensusInstance();
	
	void confirmExecution(int consensusInstance);
	
	/**
	 * In the abstract base implementation, execute only records initiation by calling
	 * confirmInitiation with the same arguments.
	 */
	void execute(int optimizationIteration, int actionIndex, int consensusInstance);

	OptimizationResult getResult();
	
	OptimizationPhase createConfirmationPhase(OptimizationManager manager, int startConsensusInstance,
			OptimizationPlan optimizationPlan, int actionIndex, boolean automaticExecution);
	
}
