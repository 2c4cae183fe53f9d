/*
 * Node identifier with an external identifier alongside the number. The external identifier is
 * either given or built the same way as the name. It is included in the deep hash and deep
 * equality, and in identify, which describe returns unchanged.
 */
package jallavex.identity;

import de.evrevo.util.arguments.StringArguments;

public class AbstractResolvableNodeIdentifier extends AbstractNodeIdentifier implements ResolvableNodeIdentifier {

    private static final long serialVersionUID = 611077370534501163L;

    protected final String externalIdentifier;

    public AbstractResolvableNodeIdentifier(final int identifier, final String type, final String externalIdentifier) {
    	super(identifier, type);
    	this.externalIdentifier = StringArguments.stringNotNull(externalIdentifier, "External identifier must not be null!");
    }

    /**
     * Without an explicit value, the external identifier equals the name, for example
     * "Client1000".
     */
    public AbstractResolvableNodeIdentifier(final int identifier, final String type) {
    	super(identifier, type);
    	this.externalIdentifier = String.format("%s%d", type, identifier);
    }
    
    @Override
    public String getExternalIdentifier() {
        return externalIdentifier;
    }
    
    /**
     * For example "Replica3 (3, Replica3)".
     */
    @Override
    public String identify() {
    	return String.format("%s (%d, %s)", name, identifier, externalIdentifier);
    }
    
    @Override
    public int deepHashCode() {
        int result = super.deepHashCode();
        result = 37 * result + externalIdentifier.hashCode();
        return result;
    }

    /**
     * The number and the external identifier must match. The type label is not compared here.
     */
    @Override
    public boolean deepEquals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractResolvableNodeIdentifier)) return false;
        AbstractResolvableNodeIdentifier other = (AbstractResolvableNodeIdentifier)o;
        return identifier == other.identifier
            && externalIdentifier.equals(other.externalIdentifier);
    }

	@Override
	public String describe() {
		return identify();
	}

}
