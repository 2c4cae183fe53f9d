/*
 * Provides the common base of a single strategy iteration, identified only by its index, plus a
 * builder base that creates iteration lists. The builder holds a positive variationFactor that
 * concrete builders use to size the node subsets they combine. It also offers two ways to produce
 * fixed-size subsets: the Placements utility and a recursive backtracking helper. Equality and
 * hashing depend on the index alone.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.location.LocatedNode;
import jallavex.location.placements.Placements;

import de.evrevo.util.arguments.IntArguments;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractStrategyIteration implements StrategyIteration {

    private static final long serialVersionUID = -6668561717513210576L;

    protected final int iteration;

    public static abstract class Builder<I extends StrategyIteration> {

        /**
         * Subset size parameter for concrete builders; ActivePassiveIteration.Builder uses it as
         * the passive count per iteration.
         */
        protected final int variationFactor;

        public Builder(int variationFactor) {
            this.variationFactor = IntArguments.intPositive(variationFactor);
        }

        protected Set<Set<LocatedNode>> getSubsetsOfAvailableLocations(Collection<LocatedNode> locations,
                                                                       int subsetSize) {
            return Placements.getSubsetsOfCollectionItems(locations, subsetSize);
        }

        /**
         * Backtracking enumeration of every subset of the given size drawn from locations at or
         * after listIndex, each added to result as a copy. With [a, b, c] and size 2 it yields {a,
         * b}, {a, c} and {b, c}. A size of 0 adds one empty set, and a size larger than the list
         * adds nothing.
         */
        protected void subsetRecursion(List<LocatedNode> locations,
                                       int subsetSize,
                                       Set<LocatedNode> partialSet,
                                       int listIndex,
                                       Set<Set<LocatedNode>> result) {
            // Base case: Check if the partial set has reached the desired size.
            if (partialSet.size() == subsetSize) {
                // Found a valid subset of the requested size, add it to the result.
                result.add(new LinkedHashSet<>(partialSet));
                // The copy matters because partialSet keeps being changed by the enclosing loops
                // after this return.
                return;
            }

            // Recursively generate subsets by adding elements from the list to the partial set.
            for (int i = listIndex; i < locations.size(); ++i) {
                // Extract candidate element to add to the partial set.
                final LocatedNode candidate = locations.get(i);

                // Set partial set and recursion.
                partialSet.add(candidate);
                subsetRecursion(locations, subsetSize, partialSet, i + 1, result);
                // Removing the candidate restores partialSet, so the next loop pass tries the
                // following element in the same position.
                partialSet.remove(candidate);
            }
        }

        /**
         * Concrete builders produce their complete iteration list, indexed in order.
         */
        protected abstract List<I> buildIterations();
    }

    public AbstractStrategyIteration(int iteration) {
        this.iteration = iteration;
    }

    @Override
    public int getIteration() {
        return iteration;
    }

    @Override
    public int hashCode() {
        // With the 17/37 scheme the hash is 629 plus the index, so an iteration with index 3
        // hashes to 632.
        int result = 17;
        result = 37 * result + iteration;
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) return true;
        // Any subclass instance with the same index compares equal here; subclasses that add
        // fields override this.
        if (!(o instanceof AbstractStrategyIteration)) return false;
        AbstractStrategyIteration other = (AbstractStrategyIteration) o;
        return iteration == other.iteration;
    }

    @Override
    public String toString() {
        return String.format("%s%d", getClass().getSimpleName(), iteration);
    }

}
