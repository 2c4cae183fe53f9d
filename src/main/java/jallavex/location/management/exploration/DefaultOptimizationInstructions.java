/*
 * Wraps a list of instructions. Equality, hash code and text all delegate to the list, so two
 * wrappers are equal exactly when they hold equal instructions in the same order.
 */
package jallavex.location.management.exploration;

import jallavex.location.management.exploration.instructions.Instruction;

import java.util.List;

/**
 * Ordered list of instructions produced by one exploration step.
 */
public class DefaultOptimizationInstructions
	implements OptimizationInstructions
{
	private static final long serialVersionUID = -2310786469734512879L;
	
	protected final List<Instruction> instructions;
	
	public DefaultOptimizationInstructions(List<Instruction> instructions)
	{
		// Keeps the caller's list without copying, so later changes to it show through
		// getInstructions and alter equality and hash.
		this.instructions = instructions;
	}
	
	@Override
	public List<Instruction> getInstructions() { return this.instructions; }
	
	@Override
	public int hashCode()
	{
		return this.instructions.hashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		else if (!(o instanceof DefaultOptimizationInstructions))
			return false;
		else
			return this.instructions.equals(((DefaultOptimizationInstructions) o).instructions);
	}
	
	@Override
	public String toString()
	{
		return this.instructions.toString();
	}
}
