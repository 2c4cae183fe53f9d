/*
 * Remote node identifier built the same way as RemoteReplicaIdentifier: it passes REPLICA_PREFIX
 * as its type and derives a default external identifier from that prefix.
 */
package jallavex.identity;

import java.security.PublicKey;

public class onRemoteClientIdentifier extends AbstractRemoteNodeIdentifier {

	private static final long serialVersionUID = -4983993967678479817L;

	public onRemoteClientIdentifier(int identifier, String externalIdentifier, NodeAddress address, PublicKey publicKey) {
		super(identifier, REPLICA_PREFIX, externalIdentifier, address, publicKey);
	}

	public onRemoteClientIdentifier(int identifier, NodeAddress address, PublicKey publicKey) {
		// For example, 7 gives the external identifier "Replica7".
		this(identifier, String.format("%s%d", REPLICA_PREFIX, identifier), address, publicKey);
	}

}
