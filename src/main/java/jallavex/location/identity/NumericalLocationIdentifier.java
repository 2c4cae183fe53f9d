package jallavex.location.identity;

import jallavex.identity.IntegerIdentifier;

/**
 * {@link LocationIdentifier} identify locations identified by an integer.
 *
 */
public class NumericalLocationIdentifier extends IntegerIdentifier implements LocationIdentifier {
    private static final long serialVersionUID = -7032281245197032704L;

    public NumericalLocationIdentifier(int identifier) {
        // Value, equality and hashing are those of the integer identifier base class.
        super(identifier);
    }
}
