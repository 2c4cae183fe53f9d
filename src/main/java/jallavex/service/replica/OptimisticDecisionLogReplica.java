/*
 * Fixes the optimistic replica to optimized replica state and decision-log service state. Its
 * builder takes an id, an executor and a decision-log recoverer and returns itself from self for
 * fluent chaining. Its build method constructs the replica from the builder's settings.
 */
package jallavex.service.replica;

import jallavex.server.DecisionLogRecoverable;
import jallavex.server.FlexExecutable;
import jallavex.state.decisionlog.DecisionLogState;
import jallavex.state.replica.OptimizedReplicaState;

public class OptimisticDecisionLogReplica
		extends OptimisticServiceReplica<OptimizedReplicaState, DecisionLogState> {

	public static class Builder extends
			OptimisticServiceReplica.Init<OptimisticDecisionLogReplica.Builder, OptimizedReplicaState, DecisionLogState> {

		public Builder(int id, FlexExecutable executor, DecisionLogRecoverable recoverer) {
			super(id, executor, recoverer);
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public OptimisticDecisionLogReplica build() {
			return new OptimisticDecisionLogReplica(this);
		}

	}

	protected OptimisticDecisionLogReplica(Builder builder) {
		super(builder);
	}

}
