/*
 * Numeric node identifier with a type label. The name is built once as type plus number, for
 * example "Replica3". Plain equals and hashCode look only at the number. deepEquals and
 * deepHashCode are the hooks that subclasses widen with their extra fields.
 */
package jallavex.identity;

import de.evrevo.util.arguments.StringArguments;

public class AbstractNodeIdentifier extends IntegerIdentifier implements NodeIdentifier {

    private static final long serialVersionUID = 611077370534501161L;
    
    protected final String type;
    protected final String name;
    
    public AbstractNodeIdentifier(final int identifier, final String type) {
    	super(identifier);
    	// StringArguments.stringNotNull checks the type with this message before the name is
    	// formatted from it.
    	this.type = StringArguments.stringNotNull(type, "Type must not be null!");
    	this.name = String.format("%s%d", type, identifier);
    }
    
    public String getName() {
		return name;
	}
    
    public String getType() {
		return type;
	}
    
    @Override
    public String identify() {
    	return name;
    }
    
    /**
     * Any NodeIdentifier with the same number is equal, whatever its type or class. This matches
     * the number-only hashCode inherited from IntegerIdentifier.
     */
    @Override
    public boolean equals(Object o) {
    	if (o == this) return true;
    	if (!(o instanceof NodeIdentifier)) return false;
    	NodeIdentifier other = (NodeIdentifier)o;
    	return identifier == other.getIdentifier();
    }
    
    public int deepHashCode() {
        return hashCode();
    }

    /**
     * At this level only the number is compared, but the other object must be an
     * AbstractNodeIdentifier.
     */
    public boolean deepEquals(Object o) {
        if (o == this) return true;
        if (!(o instanceof AbstractNodeIdentifier)) return false;
        AbstractNodeIdentifier other = (AbstractNodeIdentifier)o;
        return other.identifier == identifier;
    }
    
    @Override
    public String toString() {
    	return name;
    }

	@Override
	public String describe() {
		return toString();
	}

}
