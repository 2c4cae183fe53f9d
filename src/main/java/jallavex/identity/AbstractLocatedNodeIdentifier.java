/*
 * Remote node identifier that also carries a location. The location is added to the deep hash and
 * deep equality, and to the identify and describe strings. Because toString from the remote base
 * class calls identify(), toString also shows the location. The short constructor derives the
 * external identifier as type plus number, for example "Replica3".
 */
package jallavex.identity;

import jallavex.location.identity.LocationIdentifier;

import com.google.common.base.Objects;

import de.evrevo.util.arguments.ObjectArguments;

import java.security.PublicKey;

public class AbstractLocatedNodeIdentifier extends AbstractRemoteNodeIdentifier implements LocatedNodeIdentifier {

    private static final long serialVersionUID = -4983993967678479817L;

    protected final LocationIdentifier location;
    
    public AbstractLocatedNodeIdentifier(final int identifier, final String type, final String externalIdentifier, final NodeAddress address, final PublicKey publicKey, final LocationIdentifier location) {
        super(identifier, type, externalIdentifier, address, publicKey);
        // The location goes through ObjectArguments.objectNotNull before it is stored. identify,
        // describe and deepHashCode dereference it.
        this.location = ObjectArguments.objectNotNull(location);
    }

    public AbstractLocatedNodeIdentifier(final int identifier, final String type, final NodeAddress address, final PublicKey publicKey, final LocationIdentifier location) {
        this(identifier, type, String.format("%s%d", type, identifier), address, publicKey, location);
    }

    @Override
    public LocationIdentifier getLocation() {
    	return location;
    }
    
    /**
     * Extends the remote deep hash, which already covers the number, external identifier, address
     * and key, with the location hash.
     */
    @Override
    public int deepHashCode() {
        int result = super.deepHashCode();
        result = 37 * result + location.hashCode();
        return result;
    }

    /**
     * Compares every remote field directly plus the location, instead of calling the base
     * deepEquals. Any field added in a base class must be added here too.
     */
    @Override
    public boolean deepEquals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractLocatedNodeIdentifier)) return false;
        AbstractLocatedNodeIdentifier other = (AbstractLocatedNodeIdentifier)o;
        return identifier == other.identifier
            && Objects.equal(externalIdentifier, other.externalIdentifier)
            && Objects.equal(address, other.address)
            && Objects.equal(publicKey, other.publicKey)
            && Objects.equal(location, other.location);
    } 
    
    /**
     * Prints the key's hashCode as a short fingerprint rather than the key itself, together with
     * the bare host of the address.
     */
    @Override
    public String identify() {
    	return String.format("%s (%d, %s, %s, %s, %d)", name, identifier, externalIdentifier, location.toString(), address.getAddress(), publicKey.hashCode());
    }
    
    @Override
    public String describe() {
    	return identify() + " [location=" + location.toString() + ", address=" + address.toString() + ", key=" + publicKey.toString() + "]";
    }
    
}
