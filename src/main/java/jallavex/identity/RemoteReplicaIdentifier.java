/*
 * Replica identifier that carries an address and a public key alongside its external identifier.
 */
package jallavex.identity;

import java.security.PublicKey;

public class RemoteReplicaIdentifier extends AbstractRemoteNodeIdentifier {

	private static final long serialVersionUID = -4983993967678479817L;

	public RemoteReplicaIdentifier(int identifier, String externalIdentifier, NodeAddress address, PublicKey publicKey) {
		super(identifier, REPLICA_PREFIX, externalIdentifier, address, publicKey);
	}

	public RemoteReplicaIdentifier(int identifier, NodeAddress address, PublicKey publicKey) {
		// Without an explicit external identifier, one is derived from the number; for example, 4
		// becomes "Replica4".
		this(identifier, String.format("%s%d", REPLICA_PREFIX, identifier), address, publicKey);
	}

}
