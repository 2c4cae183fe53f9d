/*
 * Generic replica type that only passes its builder to the flexible replica, while keeping a type
 * and builder of its own. Its Init narrows build to return an OptimisticServiceReplica, so
 * subclasses must produce this type.
 */
package jallavex.service.replica;

import jallavex.server.FlexExecutable;
import jallavex.server.FlexRecoverable;
import jallavex.state.ServiceState;
import jallavex.state.replica.OptimizedReplicaState;

public class OptimisticServiceReplica<R extends OptimizedReplicaState, S extends ServiceState>
		extends GenericFlexibleServiceReplica<R, S> {

	public static abstract class Init<T extends Init<T, R, S>, R extends OptimizedReplicaState, S extends ServiceState>
			extends GenericFlexibleServiceReplica.Init<T, R, S> {

		public Init(int id, FlexExecutable executor, FlexRecoverable<R, S> recoverer) {
			super(id, executor, recoverer);
		}

		@Override
		public abstract OptimisticServiceReplica<R, S> build();

	}

	protected OptimisticServiceReplica(Init<?, R, S> init) {
		super(init);
	}

}
