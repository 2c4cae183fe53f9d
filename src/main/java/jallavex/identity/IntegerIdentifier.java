/*
 * Identifier backed by one int, which serves as the hash code, the equality key and the sort
 * order. The string form is the plain decimal number.
 */
package jallavex.identity;

import java.io.Serializable;

public class IntegerIdentifier implements Serializable, NumericalIdentifier {

    private static final long serialVersionUID = 611077370534501161L;
    
    protected final int identifier;
    
    public IntegerIdentifier(final int identifier) {
    	this.identifier = identifier;
    }

    @Override
    public int getIdentifier() {
    	return identifier;
    }
    
    @Override
    public String identify() {
    	return String.format("%d", identifier);
    }

    @Override
    public int hashCode() {
    	return identifier;
    }
    
    /**
     * Requires the other object to be an IntegerIdentifier; subclasses inherit this but
     * AbstractNodeIdentifier overrides it.
     */
    @Override
    public boolean equals(Object o) {
    	if (o == this) return true;
    	if (!(o instanceof IntegerIdentifier)) return false;
    	IntegerIdentifier other = (IntegerIdentifier)o;
    	return other.identifier == identifier;
    }
    
    @Override
    public String toString() {
    	return identify();
    }

	/**
	 * Uses comparisons instead of subtraction, so extreme values such as Integer.MIN_VALUE cannot
	 * overflow the result.
	 */
	@Override
	public int compareTo(NumericalIdentifier other) {
		return identifier < other.getIdentifier() ? -1 : identifier == other.getIdentifier() ? 0 : 1;
	}

}
