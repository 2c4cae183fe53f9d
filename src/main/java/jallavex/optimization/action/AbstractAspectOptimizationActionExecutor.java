/*
 * Binds one aspect action to its optimizer and callback and to the iteration, index and consensus
 * instance it must run with, so it can be handed off as a Runnable. Both run and execute forward
 * the stored values to the action's execute. All six fields are fixed at construction.
 */
package jallavex.optimization.action;

public abstract class AbstractAspectOptimizationActionExecutor<A extends AspectOptimizationAction<O, ?, C>, O extends AspectOptimizer, C extends ActionCallback>
	implements OptimizationActionExecutor {

	
	protected final int consensusInstance;
	protected final int optimizationIteration;
	protected final int actionIndex;
	protected final A action;
	protected final O optimizer;
	protected final C callback;
	
	
	public AbstractAspectOptimizationActionExecutor(int consensusInstance, int optimizationIteration, int actionIndex,
			A action, O optimizer, C callback) {
		super();
		this.consensusInstance = consensusInstance;
		this.optimizationIteration = optimizationIteration;
		this.actionIndex = actionIndex;
		this.action = action;
		this.optimizer = optimizer;
		this.callback = callback;
	}

	
	@Override
	public void run() {
		execute();
	}
	
	@Override
	public OptimizationAction getAction() {
		return action;
	}
	
	@Override
	public void execute() {
		// The arguments go in the action's order (iteration, index, instance), which differs from
		// the constructor's consensus-instance-first order.
		action.execute(optimizationIteration, actionIndex, consensusInstance, optimizer, callback);
	}

}
