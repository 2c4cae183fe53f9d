/*
 * Supplies a list of instructions; extending Serializable matches the Serializable
 * ExplorationDecision that holds it.
 */
package jallavex.location.management.exploration;

import jallavex.location.management.exploration.instructions.Instruction;

import java.io.Serializable;
import java.util.List;

public interface OptimizationInstructions
	extends Serializable
{
	List<Instruction> getInstructions();
}
