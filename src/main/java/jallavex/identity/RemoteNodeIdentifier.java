/*
 * A resolvable node identifier that also carries a network address and a public key.
 */
package jallavex.identity;

import java.security.PublicKey;

public interface RemoteNodeIdentifier extends ResolvableNodeIdentifier {

	public NodeAddress getAddress();

	public PublicKey getPublicKey();

}
