/*
 * Records one exploration step as a value whose fields never change: the step number, its outcome,
 * the instructions, ranking and placements it worked with, and the strategies applied and chosen
 * next. The constructor runs every argument through an argument check before storing it. equals
 * and hashCode cover all seven fields, so two decisions are equal only when every part matches.
 * Instances are what the history storage keeps per step and what the history state carries when
 * serialized.
 */
package jallavex.location.management.exploration;

import jallavex.location.management.exploration.strategy.ExplorationStrategy;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import java.io.Serializable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExplorationDecision
	implements Serializable
{
	private static final long serialVersionUID = 3561179908040228579L;
	
	protected final Logger logger = LoggerFactory.getLogger(getClass());
	
	protected final int step;
	protected final ExplorationStepResult result;
	protected final OptimizationInstructions instructions;
	protected final CoordinatedPlacementRanking ranking;
	protected final ExplorationPlacements placements;
	protected final ExplorationStrategy appliedStrategy;
	protected final ExplorationStrategy nextStrategy;
	
	public ExplorationDecision(int step, ExplorationStepResult result, OptimizationInstructions instructions,
			CoordinatedPlacementRanking ranking, ExplorationPlacements placements,
			ExplorationStrategy appliedStrategy, ExplorationStrategy nextStrategy)
	{
		// The step becomes the key under which the history storage files this decision, so storing
		// another decision with the same step replaces this one.
		this.step = IntArguments.intPositiveOrZero(step);
		this.result = ObjectArguments.objectNotNull(result);
		this.instructions = ObjectArguments.objectNotNull(instructions);
		this.ranking = ObjectArguments.objectNotNull(ranking);
		this.placements = ObjectArguments.objectNotNull(placements);
		this.appliedStrategy = ObjectArguments.objectNotNull(appliedStrategy);
		this.nextStrategy = ObjectArguments.objectNotNull(nextStrategy);
	}
	
	public int getStep() { return this.step; }
	public ExplorationStepResult getResult() { return this.result; }
	public OptimizationInstructions getInstructions() { return this.instructions; }
	public CoordinatedPlacementRanking getRanking() { return this.ranking; }
	public ExplorationPlacements getPlacements() { return this.placements; }
	public ExplorationStrategy getAppliedStrategy() { return this.appliedStrategy; }
	public ExplorationStrategy getNextStrategy() { return this.nextStrategy; }

	@Override
	public int hashCode()
	{
		int result = 17;
		// Uses the 17/37 multiply-and-add scheme over the same seven fields that equals compares,
		// keeping the hashes of equal decisions equal; each field's hashCode is called directly.
		result = 37 * result + this.step;
		result = 37 * result + this.result.hashCode();
		result = 37 * result + this.instructions.hashCode();
		result = 37 * result + this.ranking.hashCode();
		result = 37 * result + this.placements.hashCode();
		result = 37 * result + this.appliedStrategy.hashCode();
		result = 37 * result + this.nextStrategy.hashCode();
		return result;
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == this)
			return true;
		else if (!(o instanceof ExplorationDecision))
			return false;
		else
		{
			ExplorationDecision other = (ExplorationDecision) o;
			return (this.step == other.step)
					&& (this.result.equals(other.result))
					&& (this.instructions.equals(other.instructions))
					&& (this.ranking.equals(other.ranking))
					&& (this.placements.equals(other.placements))
					&& (this.appliedStrategy.equals(other.appliedStrategy))
					&& (this.nextStrategy.equals(other.nextStrategy));
		}
	}
	
	public String digest()
	{
		// Shorter than toString because it leaves out ranking and placements; %s%d joins class
		// name and step without a space, e.g. ExplorationDecision5 STRATEGY_APPLIED (...).
		return String.format("%s%d %s (instructions: %s, appliedStrategy: %s, nextStrategy: %s)",
				this.getClass().getSimpleName(), this.step, this.result.toString(),
				this.instructions.toString(), this.appliedStrategy.toString(),
				this.nextStrategy.toString());
	}
	
	@Override
	public String toString()
	{
		// Includes the ranking only through its digest, while placements use their full multi-line
		// toString.
		return String.format("%s%d %s (instructions: %s, ranking: %s, placements: %s, appliedStrategy: %s, nextStrategy: %s)",
				this.getClass().getSimpleName(), this.step, this.result.toString(),
				this.instructions.toString(), this.ranking.digest(),
				this.placements.toString(),
				this.appliedStrategy.toString(), this.nextStrategy.toString());
	}
}
