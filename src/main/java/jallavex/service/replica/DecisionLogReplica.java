/*
 * Binds the generic flexible replica to optimized replica state and decision-log service state.
 * Its builder takes an id, an optional configuration directory, an executor and a decision-log
 * recoverer. The builder's self and build complete the fluent pattern of the generic Init base, so
 * chained setters keep the concrete builder type.
 */
package jallavex.service.replica;

import jallavex.server.DecisionLogRecoverable;
import jallavex.server.FlexExecutable;
import jallavex.state.decisionlog.DecisionLogState;
import jallavex.state.replica.OptimizedReplicaState;

public class DecisionLogReplica extends GenericFlexibleServiceReplica<OptimizedReplicaState, DecisionLogState> {

	public static class Builder extends
			GenericFlexibleServiceReplica.Init<DecisionLogReplica.Builder, OptimizedReplicaState, DecisionLogState> {

		public Builder(int id, FlexExecutable executor, DecisionLogRecoverable recoverer) {
			super(id, executor, recoverer);
		}

		public Builder(int id, String configurationDirectory, FlexExecutable executor, DecisionLogRecoverable recoverer) {
			super(id, configurationDirectory, executor, recoverer);
		}

		@Override
		protected Builder self() {
			return this;
		}

		@Override
		public DecisionLogReplica build() {
			return new DecisionLogReplica(this);
		}

	}

	/**
	 * Protected, so instances are created only through the Builder.
	 */
	protected DecisionLogReplica(Builder builder) {
		super(builder);
	}

}
