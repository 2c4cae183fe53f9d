/*
 * Result a node reports once it has transitioned. It carries only that node's identifier, which
 * both getters return. Equality and hash depend on the identifier alone.
 */
package jallavex.optimization.action.group;

import jallavex.identity.NodeIdentifier;

/**
 * Reported by a node once it has transitioned. The node itself is the result.
 */
public class DefaultTransitionResult implements TransitionResult {

    private static final long serialVersionUID = -5081532213806462742L;

    protected final NodeIdentifier transitionNode;

    public DefaultTransitionResult(final NodeIdentifier transitionNode) {
        this.transitionNode = transitionNode;
    }

    @Override
    public boolean wasSuccessful() {
        // Always true: an instance is built only to report a completed transition, so there is no
        // failed state.
        return true;
    }

    @Override
    public NodeIdentifier getResult() {
        // Returns the same identifier as getTransitionNode, since the node itself is the result.
        return transitionNode;
    }

    @Override
    public NodeIdentifier getTransitionNode() {
        return transitionNode;
    }

    @Override
    public int hashCode() {
        return transitionNode.hashCode();
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof DefaultTransitionResult)) {
            return false;
        }
        // Instances of any subclass also pass the instanceof test, so a subclass compares equal
        // whenever the identifier matches.
        return transitionNode.equals(((DefaultTransitionResult) o).transitionNode);
    }

    @Override
    public String toString() {
        return String.format("%s: %s", getClass().getSimpleName(), transitionNode);
    }
}
