/*
 * Holds one strategy iteration's number together with the nodes it covers, for strategies that
 * iterate over plain node lists.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;

import de.evrevo.util.StringUtils;

import java.util.List;

public class NodesIteration extends AbstractStrategyIteration {

    private static final long serialVersionUID = 3582665551114137954L;

    protected final List<LocatedNode> nodes;

    public NodesIteration(int iteration, List<LocatedNode> nodes) {
        super(iteration);
        this.nodes = nodes;
    }

    @Override
    public List<LocatedNode> getNodes() {
        return nodes;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Adds the node list to the superclass hash with a 37 multiplier, in line with equals,
        // which compares the iteration number and the nodes.
        result = 37 * result + nodes.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this)
            return true;
        if (!(o instanceof NodesIteration))
            return false;
        NodesIteration other = (NodesIteration) o;
        return iteration == other.iteration
                && nodes.equals(other.nodes);
    }

    @Override
    public String toString() {
        return String.format(
                "%s (iteration: %d, nodes: %s)",
                this.getClass().getSimpleName(),
                iteration,
                StringUtils.shortLocatedNodeList(nodes)
        );
    }
}
