/*
 * Immutable result of an aspect action that pairs the producing action and its index with a
 * payload of type R. hashCode, equals and toString dereference the action and the payload, so a
 * null one throws NullPointerException there.
 */
package jallavex.optimization.action;

public class AbstractAspectOptimizationResult<R> implements AspectOptimizationActionResult {


	private static final long serialVersionUID = 2779974720015272251L;
	
	protected final boolean wasSuccessful;
	protected final OptimizationAction modification;
	protected final int actionIndex;
	protected final R result;
	
	
	public AbstractAspectOptimizationResult(OptimizationAction modification, int actionIndex, R result) {
		super();
		// The only constructor hard-codes success, so wasSuccessful is true for every instance.
		this.wasSuccessful = true;
		this.actionIndex = actionIndex;
		this.modification = modification;
		this.result = result;
	}


	@Override
	public boolean wasSuccessful() {
		return wasSuccessful;
	}

	@Override
	public OptimizationAction getModification() {
		return this.modification;
	}
	
	@Override
	public int getActionIndex() {
		return actionIndex;
	}

	@Override
	public R getResult() {
		return this.result;
	}
	
	@Override
	public int hashCode() {
		int code = 17;
		// The 17/37 fold for a successful result: 37 * 17 + 1 = 630, and then the action hash, the
		// index and the payload hash are folded in the same way.
		code = 37 * code + (this.wasSuccessful ?  1 : 0);
		code = 37 * code + this.modification.hashCode();
		code = 37 * code + this.actionIndex;
		code = 37 * code + this.result.hashCode();
		return code;
	}
	
	@Override
	@SuppressWarnings("unchecked")
	public boolean equals(Object o) {
		if(o == this) return true;
		if(!(o instanceof AbstractAspectOptimizationResult)) return false;
		
		// R is erased at runtime, so this cast does not check the payload type; any
		// AbstractAspectOptimizationResult, including subclasses, passes.
		AbstractAspectOptimizationResult<R> other = (AbstractAspectOptimizationResult<R>)o;
		// wasSuccessful is left out of the comparison; since it is always true, equal objects
		// still get equal hash codes.
		return this.modification.equals(other.modification)
				&& this.actionIndex == other.actionIndex
				&& this.result.equals(other.result);
	}
	
	@Override
	public String toString() {
		return String.format("%s: Modification=(%s), Index=(%d), Successful=(%s), Result=(%s)", 
				this.getClass().getSimpleName(), this.modification.toString(), this.actionIndex, String.valueOf(this.wasSuccessful), result.toString());
	}
	

}
