/*
 * Outcome of one exploration step, stored as each ExplorationDecision's result.
 */
package jallavex.location.management.exploration;

public enum ExplorationStepResult
{
	FOUND_NEW_OPTIMUM,
	STRATEGY_APPLIED,
	STRATEGY_EXHAUSTED;
}
