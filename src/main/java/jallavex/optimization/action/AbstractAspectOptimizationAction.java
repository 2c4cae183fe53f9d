/*
 * Base for actions that run against a typed optimizer with a typed callback; subclasses supply
 * execute and doExecute, and the result they place in the protected field is what getResult
 * returns.
 */
package jallavex.optimization.action;

public abstract class AbstractAspectOptimizationAction<O extends AspectOptimizer, R extends AspectOptimizationActionResult, C extends ActionCallback>
	extends AbstractOptimizationAction implements AspectOptimizationAction<O, R, C> {


	private static final long serialVersionUID = -1431619312613196779L;
	
	protected R result;

	public AbstractAspectOptimizationAction(OptimizationActionType type, int maximumDuration) {
		super(type, maximumDuration);
	}

	public AbstractAspectOptimizationAction(OptimizationActionType type) {
		super(type);
	}
	
	
	@Override
	public abstract void execute(int optimizationInterval, int actionIndex, int consensusInstance, O optimizer, C callback);

	
	@Override
	public boolean hasResult() {
		// A result counts as present once the field is non-null; this class never assigns it.
		return this.result != null;
	}
	
	@Override
	public R getResult() {
		return this.result;
	}
	

}
