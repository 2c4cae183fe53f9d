/*
 * Represents one exploration iteration that splits a group of nodes into an active part and a
 * passive part. Its Builder enumerates fixed-size node subsets in three ways and turns each subset
 * into one numbered iteration. Two variants take the first node of a subset as active and the rest
 * as passive. The third keeps a given active list and varies only the passive nodes drawn from the
 * remaining ones. getNodes lazily joins both parts.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.placements.Placements;

import de.evrevo.util.StringUtils;
import de.evrevo.util.arguments.ObjectArguments;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ActivePassiveIteration extends AbstractStrategyIteration {

    protected final Logger logger = LoggerFactory.getLogger(getClass());

    private static final long serialVersionUID = 3582665551114137954L;

    protected final List<LocatedNode> active;
    protected final List<LocatedNode> passive;

    /**
     * Lazy cache of active followed by passive, filled on the first getNodes call; it is left out
     * of equals and hashCode.
     */
    protected List<LocatedNode> nodes;

    public static class Builder extends AbstractStrategyIteration.Builder<ActivePassiveIteration> {

        protected final Logger logger = LoggerFactory.getLogger(getClass());

        protected final List<LocatedNode> nodes;

        public Builder(int variationFactor, List<LocatedNode> nodes) {
            super(variationFactor);
            this.nodes = ObjectArguments.objectNotNull(nodes);
        }

        @Override
        protected List<ActivePassiveIteration> buildIterations() {
            logger.info("Build iterations for nodes: {}", nodes);

            final List<ActivePassiveIteration> result = new ArrayList<>();
            final List<List<LocatedNode>> sets =
                    Placements.getSubsetsOfCollectionItemsBreadthFirst(nodes, variationFactor + 1);
            for (int i = 0; i < sets.size(); i++) {
                // With variationFactor 1, a subset [a, b] becomes an iteration with active [a] and
                // passive [b]; the index follows the subset order.
                result.add(new ActivePassiveIteration(i,
                        new ArrayList<>(sets.get(i).subList(0, 1)),
                        new ArrayList<>(sets.get(i).subList(1, variationFactor + 1))));
            }
            return result;
        }

        public List<ActivePassiveIteration> buildIterations(List<LocatedNode> active,
                                                            List<LocatedNode> remaining) {
            logger.info("Build iterations for nodes: {}, with active nodes {} and remaining nodes {}.",
                    nodes, active, remaining);

            final List<ActivePassiveIteration> result = new ArrayList<>();

            final Set<Set<LocatedNode>> passiveSets = getSubsetsOfAvailableLocations(
                    remaining, variationFactor);
            int iteration = 0;
            for (final Set<LocatedNode> passives : passiveSets) {
                result.add(new ActivePassiveIteration(iteration,
                        active,
                        new ArrayList<>(passives)));
                iteration++;
            }
            return result;
        }

        /**
         * The parameter shadows the builder's nodes field, so this variant ignores the nodes given
         * to the constructor.
         */
        public List<ActivePassiveIteration> buildIterations(List<LocatedNode> nodes) {
            logger.info("Build subset iterations for nodes: {}.", nodes);
            final List<ActivePassiveIteration> result = new ArrayList<>();

            // The first node of each subset becomes active, the rest passive.
            final Set<Set<LocatedNode>> sets = getSubsetsOfAvailableLocations(nodes, 1 + variationFactor);
            int iteration = 0;
            for (final Set<LocatedNode> nodesSet : sets) {
                // The active node is whichever element the subset's iteration order puts first:
                // with variationFactor 2 and a subset iterated as a, b, c, active is [a] and
                // passive is [b, c].
                final List<LocatedNode> nodesList = new ArrayList<>(nodesSet);
                result.add(new ActivePassiveIteration(iteration,
                        new ArrayList<>(nodesList.subList(0, 1)),
                        new ArrayList<>(nodesList.subList(1, nodesList.size()))));
                iteration++;
            }
            return result;
        }

    }

    public ActivePassiveIteration(int iteration, List<LocatedNode> active, List<LocatedNode> passive) {
        super(iteration);
        this.active = active;
        this.passive = passive;
    }

    /**
     * Joins the two parts once and returns the same cached list afterwards, so later changes to
     * active or passive are not reflected.
     */
    @Override
    public List<LocatedNode> getNodes() {
        if (nodes == null) {
            nodes = new ArrayList<>();
            nodes.addAll(active);
            nodes.addAll(passive);
        }
        return nodes;
    }

    public List<LocatedNode> getActive() {
        return active;
    }

    public List<LocatedNode> getPassive() {
        return passive;
    }

    @Override
    public int hashCode() {
        int result = super.hashCode();
        // Extends the index-based hash from the base class with the active and passive lists.
        result = 37 * result + active.hashCode();
        result = 37 * result + passive.hashCode();
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        if (!(o instanceof ActivePassiveIteration)) return false;
        ActivePassiveIteration other = (ActivePassiveIteration) o;
        // The comparison is order-sensitive because it uses List equality; the same nodes in a
        // different order are not equal.
        return iteration == other.iteration
                && active.equals(other.active)
                && passive.equals(other.passive);
    }

    @Override
    public String toString() {
        return String.format("%s%d (active: %s, passive: %s)",
                getClass().getSimpleName(),
                iteration,
                StringUtils.shortLocatedNodeList(active),
                StringUtils.shortLocatedNodeList(passive));
    }
}
