/*
 * Replica node identifier whose public constructor checks the number against the range 0 to
 * CLIENT_DELTA through IntArguments.
 */
package jallavex.identity;

import de.evrevo.util.arguments.IntArguments;

public class ReplicaIdentifier extends AbstractNodeIdentifier {

	private static final long serialVersionUID = 611077370534501162L;

	public ReplicaIdentifier(int identifier) {
		super(IntArguments.intInsideRange(identifier, 0, CLIENT_DELTA), REPLICA_PREFIX);
	}

	/**
	 * Built through the private constructor, so its -1 skips the range check; NodeIdentifier
	 * exposes this instance as NO_REPLICA and ALL_REPLICAS.
	 */
	static final NodeIdentifier NONE = new ReplicaIdentifier();

	private ReplicaIdentifier() {
		super(-1, REPLICA_PREFIX);
	}

}
