/*
 * Wraps a NodeIdentifier so that it can be used wherever a LocationIdentifier is expected, and
 * forwards every identity, ordering, hashing and describing call to that wrapped identifier. A
 * caller either passes in an existing identifier or gives a number and a type, which
 * NodeIdentifier.node turns into one.
 */
package jallavex.location.identity;

import jallavex.identity.NodeIdentifier;
import jallavex.identity.NumericalIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

/**
 * {@link NodeLocationIdentifier} identify locations which are nodes.
 * This requires that {@link #getIdentifier()} is implemented.
 * Implementations are expected to implement {@link #hashCode()}, {@link #equals(Object)}, {@link #toString()} compatible
 * with any other {@link NodeLocationIdentifier}.
 */
public class NodeLocationIdentifier implements LocationIdentifier, NodeIdentifier {
    private static final long serialVersionUID = -7032281245197032702L;

    /**
     * All methods read from this identifier. It passes through objectNotNull before it is stored
     * and is final afterwards.
     */
    protected final NodeIdentifier identifier;

    public NodeLocationIdentifier(NodeIdentifier identifier) {
        this.identifier = ObjectArguments.objectNotNull(identifier);
    }

    public NodeLocationIdentifier(int identifier, String type) {
        this(NodeIdentifier.node(identifier, type));
    }

    @Override
    public String identify() {
        return identifier.identify();
    }

    @Override
    public int getIdentifier() {
        return identifier.getIdentifier();
    }

    @Override
    public String getType() {
        return identifier.getType();
    }

    @Override
    public String getName() {
        return identifier.getName();
    }

    /**
     * Equality and hashing follow the wrapped identifier's own rules, so the result depends on how
     * that identifier compares against obj, not on this wrapper's class.
     */
    @Override
    public boolean equals(Object obj) {
        return identifier.equals(obj);
    }

    @Override
    public int hashCode() {
        return identifier.hashCode();
    }

    @Override
    public String toString() {
        return identifier.toString();
    }

    @Override
    public int compareTo(NumericalIdentifier o) {
        return identifier.compareTo(o);
    }

    @Override
    public int deepHashCode() {
        return identifier.deepHashCode();
    }

    @Override
    public boolean deepEquals(Object obj) {
        return identifier.deepEquals(obj);
    }

    /**
     * Gives the same text as toString, which is the wrapped identifier's text.
     */
    @Override
    public String describe() {
        return toString();
    }
}
