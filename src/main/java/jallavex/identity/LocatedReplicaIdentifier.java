/*
 * Located identifier with the type fixed to "Replica". The short constructor defaults the external
 * identifier to "Replica" plus the number.
 */
package jallavex.identity;

import jallavex.location.identity.LocationIdentifier;

import java.security.PublicKey;

public class LocatedReplicaIdentifier extends AbstractLocatedNodeIdentifier implements LocatedNodeIdentifier {

    private static final long serialVersionUID = -4983993967678479817L;
    
    public LocatedReplicaIdentifier(final int identifier, final String externalIdentifier, final NodeAddress address, final PublicKey publicKey, final LocationIdentifier location) {
        super(identifier, "Replica", externalIdentifier, address, publicKey, location);
    }

    /**
     * For example, number 2 gives the external identifier "Replica2", the same as the name.
     */
    public LocatedReplicaIdentifier(final int identifier, final NodeAddress address, final PublicKey publicKey, final LocationIdentifier location) {
        this(identifier, String.format("%s%d", "Replica", identifier), address, publicKey, location);
    }
    
}
