/*
 * Combined contract for the component that drives optimization phases. It joins the phase
 * callbacks, closing, handling of internal and optimization messages, attaching plan actions and
 * state transfer, and adds phase switching, reset, confirmation phases and the out-of-context
 * message buffer. NotOptimizingManager implements it without doing any optimization.
 */
package jallavex.optimization;

import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.optimization.state.OptimizationState;
import jallavex.optimization.state.OptimizationStateProvider;
import jallavex.service.InternalMessageHandler;

import java.io.Closeable;

public interface OptimizationManager
		extends jallavex.optimization.phases.OptimizationPhase, Closeable, InternalMessageHandler,
		OptimizationActionAttacher, OptimizationStateProvider {

	public abstract void nextPhase(int consensusInstance);

	public abstract jallavex.optimization.phases.OptimizationPhase getPhase();

	public abstract void updateSenderConnections();

	public abstract void reset(int consensusInstance);

	public abstract void nextOptimizationConfirmationPhase(int consensusInstance, OptimizationPlan optimizationPlan,
			int actionIndex);

	/**
	 * Builds a confirmation phase for one action of the plan, bounded by maximumDuration;
	 * automaticExecution is passed in by the caller.
	 */
	public abstract jallavex.optimization.phases.OptimizationPhase createActionConfirmationPhase(int consensusInstance,
			OptimizationPlan optimizationPlan, int actionIndex, int maximumDuration, boolean automaticExecution);

	public void addOutOfContextMessage(final OptimizationMessage message);

	public void setStandby();

	@Override
	void installState(OptimizationState state);

	@Override
	public OptimizationState getState();
}
