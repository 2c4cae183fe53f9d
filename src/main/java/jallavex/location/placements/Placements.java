/*
 * Static helpers for choosing replica placements and handling node collections; no state is shared
 * between calls. Fixed-size combinations are built by backtracking in index-lexicographic order
 * and can then be reordered round-robin or grouped by item. Difference, union, intersection and
 * containment helpers work on located nodes and depend on element equality. The ranking helpers
 * take the nodes left after removing a target placement from the current one, score each through a
 * CoordinatedPlacementRanking, and keep the first size entries by rank or by frequency.
 */
package jallavex.location.placements;

import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.strategy.RankedNode;
import jallavex.location.management.exploration.strategy.ScoredNode;
import jallavex.location.placements.ranking.CoordinatedPlacementRanking;
import jallavex.location.placements.ranking.NodeCount;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class Placements {

    /**
     * Hands out subsets round-robin: on each pass, every item in list order takes and removes the
     * earliest remaining subset that contains it, until none remain. With [a,b,c] and size 2 the
     * generated sets are {a,b},{a,c},{b,c}; a takes {a,b}, b takes {b,c}, then c takes {a,c}. A
     * size larger than the list yields an empty result.
     */
    public static <T> List<List<T>> getSubsetsOfCollectionItemsBreadthFirst(List<T> items, int subsetSize) {
        List<List<T>> result = new ArrayList<>();

        Set<Set<T>> sets = getSubsetsOfCollectionItems(items, subsetSize);

        while(sets.size() > 0) {
            for(T item : items) {

                Iterator<Set<T>> it = sets.iterator();
                boolean removed = false;

                while(it.hasNext() && !removed) {
                    Set<T> set = it.next();

                    Set<T> removedItems = new HashSet<>();

                    if(set.contains(item) && Collections.disjoint(set, removedItems)) {
                        it.remove();
                        result.add(new ArrayList<>(set));
                        removed = true;
                        removedItems.add(item);
                    }
                }
            }
        }
        return result;
    }

    /**
     * Groups subsets by item: each item in turn removes every remaining subset holding it. Because
     * generation is lexicographic by index, the result keeps generation order, e.g. [a,b,c] with
     * size 2 gives {a,b},{a,c},{b,c}.
     */
    public static <T> List<Set<T>> getSubsetsOfCollectionItemsDepthFirst(List<T> items, int subsetSize) {
        List<Set<T>> result = new ArrayList<>();

        Set<Set<T>> sets = getSubsetsOfCollectionItems(items, subsetSize);

        for(T item : items) {
            Iterator<Set<T>> it = sets.iterator();

            while(it.hasNext()) {
                Set<T> set = it.next();

                if(set.contains(item)) {
                    it.remove();
                    // The generated set itself is added, not a copy.
                    result.add(set);
                }
            }
        }
        return result;
    }

    public static <T> Set<Set<T>> getSubsetsOfCollectionItems(Collection<T> items, int subsetSize) {
        return getSubsetsOfCollectionItems(items, subsetSize, true);
    }

    /**
     * Yields all C(n, k) combinations, copying the items into a list first so positions fix the
     * order; both branches of the flag build LinkedHashSets, so iteration follows generation
     * order.
     */
    public static <T> Set<Set<T>> getSubsetsOfCollectionItems(Collection<T> items, int subsetSize, boolean inOrder) {
        Set<Set<T>> result = inOrder ? new LinkedHashSet<>() : new LinkedHashSet<>();
        subsetRecursion(new ArrayList<>(items), 0, subsetSize, inOrder ? new LinkedHashSet<>() : new LinkedHashSet<>(), result, inOrder);
        return result;
    }

    /**
     * Backtracking over one shared, mutable partialSet, so it is copied when complete and each
     * candidate is removed after its recursive call to restore the prefix for the next sibling.
     * Starting the loop at listIndex keeps indexes increasing, so each combination appears once.
     */
    protected static <T> void subsetRecursion(List<T> items, int listIndex, int subsetSize, Set<T> partialSet, Set<Set<T>> result, boolean inOrder) {
        if (partialSet.size() == subsetSize) {
            // generated a subset!
            result.add(inOrder ? new LinkedHashSet<>(partialSet) : new LinkedHashSet<>(partialSet));
            return;
        }

        for (int i = listIndex; i < items.size(); i++) {
            T candidate = items.get(i);
            partialSet.add(candidate);
            subsetRecursion(items, i + 1, subsetSize, partialSet, result, inOrder);
            partialSet.remove(candidate);
        }
    }

    /**
     * True when every located node of the sub-placement is in the super-placement; an empty
     * sub-placement is always contained.
     */
    public static boolean isContained(CoordinatedPlacement superPlacement, CoordinatedPlacement subPlacement) {
        for (LocatedNode node : subPlacement.getLocatedNodes()) {
            if (!superPlacement.containsLocatedNode(node))
                return false;
        }
        return true;
    }

    /**
     * Placement to remove must only use node identifiers, correct group and ignore the service identifier!
     */
    public static List<LocatedNode> removeNodes(Placement placement, Placement placementToRemove) {
        return new ArrayList<>(removeNodesSet(placement, placementToRemove));
    }

    /**
     * The LinkedHashSet keeps the placement's node order, drops duplicates, and removes by
     * LocatedNode equality.
     */
    public static Set<LocatedNode> removeNodesSet(Placement placement, Placement placementToRemove) {
        Set<LocatedNode> remainingNodes = new LinkedHashSet<>(placement.getLocatedNodes());
        remainingNodes.removeAll(placementToRemove.getLocatedNodes());
        return remainingNodes;
    }

    public static List<LocatedNode> removeNodes(Collection<LocatedNode> nodes, Placement placementToRemove) {
        return new ArrayList<>(removeNodesSet(nodes, placementToRemove));
    }

    public static Set<LocatedNode> removeNodesSet(Collection<LocatedNode> nodes, Placement placementToRemove) {
        Set<LocatedNode> remainingNodes = new LinkedHashSet<>(nodes);
        remainingNodes.removeAll(placementToRemove.getLocatedNodes());
        return remainingNodes;
    }

    public static List<LocatedNode> removeNodes(Placement placement, Collection<LocatedNode> nodesToRemove) {
        return new ArrayList<>(removeNodesSet(placement, nodesToRemove));
    }

    public static Set<LocatedNode> removeNodesSet(Placement placement, Collection<LocatedNode> nodesToRemove) {
        Set<LocatedNode> remainingNodes = new LinkedHashSet<>(placement.getLocatedNodes());
        remainingNodes.removeAll(nodesToRemove);
        return remainingNodes;
    }

    /**
     * List-based removal keeps duplicates of items that stay and removes every occurrence of each
     * item to remove.
     */
    public static <T> List<T> removeNodes(Collection<T> someCollection, Collection<T> itemsToRemove) {
        List<T> result = new ArrayList<>(someCollection);
        result.removeAll(itemsToRemove);
        return result;
    }

    /**
     * Plain concatenation; items already present are added again.
     */
    public static <T> List<T> joinNodes(Collection<T> someCollection, Collection<T> itemsToAdd) {
        List<T> result = new ArrayList<>(someCollection);
        result.addAll(itemsToAdd);
        return result;
    }

    public static List<LocatedNode> joinNodes(Placement placement, Collection<LocatedNode> nodesToAdd) {
        List<LocatedNode> result = new ArrayList<>(placement.getLocatedNodes());
        result.addAll(nodesToAdd);
        return result;
    }

    /**
     * Mutual containment plus equal size; with duplicates, [a,a,b] and [a,b,b] still return true.
     */
    public static <T> boolean containsExactlySameItems(Collection<T> someCollection, Collection<T> otherCollection) {
        return someCollection.containsAll(otherCollection) && otherCollection.containsAll(someCollection)
                && someCollection.size() == otherCollection.size();
    }

    public static <T> boolean isSubset(Collection<T> someCollection, Collection<T> subCollection) {
        return someCollection.containsAll(subCollection);
    }

    /**
     * Keeps the order and any duplicates of the first collection.
     */
    public static <T> List<T> getIntersection(Collection<T> someCollection, Collection<T> subCollection) {
        List<T> result = new ArrayList<>();

        for (T item : someCollection) {
            if (subCollection.contains(item))
                result.add(item);
        }

        return result;
    }

    /**
     * Returns true for an empty collection.
     */
    public static boolean containNodes(Placement placement, Collection<LocatedNode> nodes) {

        for (LocatedNode node : nodes) {
            if (!placement.containsLocatedNode(node))
                return false;
        }

        return true;
    }

    /**
     * Reads length items from startIndex, wrapping past the end by modulo: [a,b,c,d] from 3 with
     * length 3 gives [d,a,b]; lengths beyond the size repeat items, and an empty list with a
     * positive length throws ArithmeticException.
     */
    public static <T> List<T> getSubList(List<T> nodes, int startIndex, int length) {
        // this method does not make sanity checks!
        List<T> result = new ArrayList<>();

        for (int i = 0; i < length; i++) {
            result.add(nodes.get((startIndex + i) % nodes.size()));
        }

        return result;
    }

    public static List<LocatedNode> getBestRemaningPlacedNodesByRank(CoordinatedPlacementRanking ranking, Placement currentPlacement,
                                                                     Placement targetPlacement, int size) {
        List<LocatedNode> result = new ArrayList<>();

        // Candidates are the current placement's nodes that are absent from the target placement.
        List<RankedNode> ranks = getRankedNodes(ranking, removeNodes(currentPlacement, targetPlacement), size);

        // sort by rank, ascending
        Collections.sort(ranks, Comparator.comparingInt(RankedNode::getRank));

        // Lowest rank values come first; fewer candidates than size raises
        // IndexOutOfBoundsException here.
        for (int i = 0; i < size; i++) {
            result.add(ranks.get(i).getNode());
        }

        return result;
    }

    public static List<RankedNode> getRankedNodes(CoordinatedPlacementRanking ranking, List<LocatedNode> nodes, int size) {
        List<RankedNode> result = new ArrayList<>();

        for (LocatedNode node : nodes) {

            // Frequency is the count returned for a limit of the member count squared, e.g. 9 for
            // three members, or 0 when no count exists; both latencies belong to the node's
            // highest rank.
            NodeCount nodeCount = ranking.getNodeCountUntil(node.getNode(), ranking.getPlacementMemberCount() * ranking.getPlacementMemberCount());
            int rank = ranking.getHighestRankOf(node).getRank();
            result.add(new RankedNode(node, rank, nodeCount != null ? nodeCount.getCount() : 0,
                    ranking.getAverageLatency(rank), ranking.getAgreementLatency(rank)));
        }

        return result;
    }

    public static List<LocatedNode> getBestRemaningPlacedNodesByFrequency(CoordinatedPlacementRanking ranking, Placement currentPlacement,
                                                                          Placement targetPlacement, int size) {
        List<LocatedNode> result = new ArrayList<>();

        List<RankedNode> ranks = getRankedNodes(ranking, removeNodes(currentPlacement, targetPlacement), size);

        // sort by frequency, ascending
        Collections.sort(ranks, Comparator.comparingInt(RankedNode::getFrequency));
        // reverse for highest frequency first
        Collections.reverse(ranks);

        // Highest frequency first; since the sort is stable, the reversal puts tied nodes in
        // reverse candidate order, and too few candidates raise IndexOutOfBoundsException.
        for (int i = 0; i < size; i++) {
            result.add(ranks.get(i).getNode());
        }

        return result;
    }

    /**
     * Unwraps each scored node twice to reach its LocatedNode, keeping list order.
     */
    public static List<LocatedNode> transform(List<ScoredNode> nodes) {
        List<LocatedNode> result = new ArrayList<>();

        for (ScoredNode node : nodes)
            result.add(node.getNode().getNode());

        return result;
    }
}
