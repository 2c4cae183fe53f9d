/*
 * Located identifier with the type fixed to "Client". The short constructor defaults the external
 * identifier to "Client" plus the number.
 */
package jallavex.identity;

import jallavex.location.identity.LocationIdentifier;

import java.security.PublicKey;

public class LocatedClientIdentifier extends AbstractLocatedNodeIdentifier implements LocatedNodeIdentifier {

    private static final long serialVersionUID = -4983993967678479817L;
    
    public LocatedClientIdentifier(final int identifier, final String externalIdentifier, final NodeAddress address, final PublicKey publicKey, final LocationIdentifier location) {
        super(identifier, "Client", externalIdentifier, address, publicKey, location);
    }

    /**
     * Builds the default external identifier the same way the base class builds the name, for
     * example "Client1000".
     */
    public LocatedClientIdentifier(final int identifier, final NodeAddress address, final PublicKey publicKey, final LocationIdentifier location) {
        this(identifier, String.format("%s%d", "Client", identifier), address, publicKey, location);
    }
    
}
