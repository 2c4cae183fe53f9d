/*
 * Resolvable identifier extended with a network address and a public key. Both are required in the
 * constructor, and both are added to the deep hash, deep equality and the printed forms. The short
 * constructor uses type plus number as the external identifier.
 */
package jallavex.identity;

import com.google.common.base.Objects;

import de.evrevo.util.arguments.ObjectArguments;

import java.security.PublicKey;

public class AbstractRemoteNodeIdentifier extends AbstractResolvableNodeIdentifier implements RemoteNodeIdentifier {

    private static final long serialVersionUID = -4983993967678479817L;

    protected final NodeAddress address;
    protected final PublicKey publicKey;
    
    public AbstractRemoteNodeIdentifier(final int identifier, final String type, final String externalIdentifier, final NodeAddress address, final PublicKey publicKey) {
        super(identifier, type, externalIdentifier);
        // ObjectArguments.objectNotNull checks the address and key before they are stored. Later,
        // deepHashCode, identify and describe dereference both.
        this.address = ObjectArguments.objectNotNull(address);
        this.publicKey = ObjectArguments.objectNotNull(publicKey);
    }

    public AbstractRemoteNodeIdentifier(final int identifier, final String type, final NodeAddress address, final PublicKey publicKey) {
        this(identifier, type, String.format("%s%d", type, identifier), address, publicKey);
    }

    @Override
    public NodeAddress getAddress() {
        return address;
    }

    @Override
    public PublicKey getPublicKey() {
        return publicKey;
    }
    
    /**
     * Chains onto the base deep hash (number and external identifier), then mixes in the address
     * and key hashes with the factor 37.
     */
    @Override
    public int deepHashCode() {
        int result = super.deepHashCode();
        result = 37 * result + address.hashCode();
        result = 37 * result + publicKey.hashCode();
        return result;
    }

    /**
     * Compares the number, the external identifier, the address and the key. Guava's Objects.equal
     * accepts null on either side. The type label is not compared.
     */
    @Override
    public boolean deepEquals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractRemoteNodeIdentifier)) return false;
        AbstractRemoteNodeIdentifier other = (AbstractRemoteNodeIdentifier)o;
        return identifier == other.identifier
            && Objects.equal(externalIdentifier, other.externalIdentifier)
            && Objects.equal(address, other.address)
            && Objects.equal(publicKey, other.publicKey);
    } 
    
    /**
     * For example "Replica3 (3, Replica3, host, <key hash>)". The key's hashCode stands in for the
     * key to keep the line short.
     */
    @Override
    public String identify() {
    	return String.format("%s (%d, %s, %s, %d)", name, identifier, externalIdentifier, address.getAddress(), publicKey.hashCode());
    }
    
    /**
     * Overrides the base toString, which gives only the name, so logs show the fuller identity.
     */
    @Override
    public String toString() {
    	return identify();
    }

	@Override
	public String describe() {
		return identify() + " [address=" + address.toString() + ", key=" + publicKey.toString() + "]";
	}
    
}
