/*
 * Serializable record of the optimization messages of one iteration, grouped by consensus
 * instance. The map is stored and returned as given.
 */
package jallavex.optimization;

import jallavex.optimization.message.OptimizationMessage;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.List;

public class OptimizationHistory implements Serializable {

	private static final long serialVersionUID = 5786467430734841189L;

	protected final int optimizationIteration;
	/**
	 * The LinkedHashMap keeps instances in insertion order, so iterating over getMessages visits
	 * them in the order they were added.
	 */
	protected final LinkedHashMap<Integer, List<OptimizationMessage>> messagesByConsensusInstance;

	public OptimizationHistory(final int optimizationIteration,
			final LinkedHashMap<Integer, List<OptimizationMessage>> messagesByConsensusInstance) {
		this.optimizationIteration = optimizationIteration;
		this.messagesByConsensusInstance = messagesByConsensusInstance;
	}

	public int getOptimizationIteration() {
		return this.optimizationIteration;
	}

	/**
	 * Hands out the stored map itself, so changes made by the caller are visible to this history.
	 */
	public LinkedHashMap<Integer, List<OptimizationMessage>> getMessages() {
		return this.messagesByConsensusInstance;
	}

	@Override
	public String toString() {
		// The "decision" value in the text is the number of consensus instances held, not a
		// decision.
		return String.format("%s [optimizationIteration=%s, decision=%d]", this.getClass().getSimpleName(),
				this.optimizationIteration, this.messagesByConsensusInstance.keySet().size());
	}
}
