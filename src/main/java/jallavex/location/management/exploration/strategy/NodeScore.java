/*
 * Scores candidate nodes from past exploration decisions so that strategies can pick the most
 * promising ones. The constructor does all the work. For each node it finds the best rank and the
 * best frequency seen in any past ranking and sorts both lists. It then awards points by position,
 * weighting frequency double, and sorts the totals into nodesByScore, highest first. The getters
 * expose these lists, and digest and toString render them for logging.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.identity.NodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.management.exploration.ExplorationDecision;
import jallavex.location.placements.ranking.NodeCount;

import de.evrevo.util.log.AspectLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class NodeScore {

    protected final AspectLogger logger;
    protected final NodeIdentifier self;
    protected final List<LocatedNode> nodes;
    protected final List<RankedNode> nodesByRank;
    protected final List<RankedNode> nodesByFrequency;
    protected final List<ScoredNode> nodesByScore;
    protected final List<ExplorationDecision> pastDecisions;

    /**
     * The caller's nodes list is changed: every node that appears in some past ranking is removed
     * from it, so afterwards getNodes holds only the nodes no ranking contained.
     */
    public NodeScore(NodeIdentifier self, List<LocatedNode> nodes, List<ExplorationDecision> pastDecisions) {
        this.self = self;
        this.logger = AspectLogger.getExplorationLogger(self, getClass());
        this.nodes = nodes;
        this.nodesByRank = new ArrayList<>();
        this.nodesByFrequency = new ArrayList<>();
        this.nodesByScore = new ArrayList<>();
        this.pastDecisions = pastDecisions;
        // best ranks and frequency for node
        Set<LocatedNode> nodeSet = new HashSet<>(nodes);
        Map<LocatedNode, RankedNode> bestRanks = new HashMap<>();
        Map<LocatedNode, RankedNode> bestFrequencies = new HashMap<>();
        // calculate all ranks and frequencies
        for (ExplorationDecision decision : pastDecisions) {
            for (LocatedNode node : nodeSet) {
                if (decision.getRanking().containsNode(node.getNode())) {
                    int rank = decision.getRanking().getHighestRankOf(node).getRank();
                    // The count is taken up to the squared placement member count, for example 9
                    // with 3 members. A null result counts as frequency 0.
                    NodeCount nodeCount = decision.getRanking().getNodeCountUntil(node.getNode(), decision.getRanking().getPlacementMemberCount() * decision.getRanking().getPlacementMemberCount());
                    int frequency = nodeCount != null ? nodeCount.getCount() : 0;
                    RankedNode rankedNode = new RankedNode(node, rank, frequency, decision.getRanking().getAverageLatency(rank), decision.getRanking().getAgreementLatency(rank));
                    // Lower rank is better, so only a strictly smaller rank replaces the kept
                    // entry, and on ties the earliest decision's entry stays. The frequency check
                    // below keeps the strictly highest value in the same way.
                    if (!bestRanks.containsKey(node) || bestRanks.get(node).getRank() > rankedNode.getRank())
                        bestRanks.put(node, rankedNode);
                    if (!bestFrequencies.containsKey(node) || bestFrequencies.get(node).getFrequency() < rankedNode.getFrequency())
                        bestFrequencies.put(node, rankedNode);
                    nodes.remove(node);
                }
            }
            if (nodeSet.isEmpty())
                break;
        }
        // add the best to sorted list
        nodesByRank.addAll(bestRanks.values());
        nodesByFrequency.addAll(bestFrequencies.values());
        // Both maps gain entries for exactly the same nodes, so the two sorted lists have equal
        // length.
        Collections.sort(nodesByRank, Comparator.comparingInt(RankedNode::getRank));
        Collections.sort(nodesByFrequency, Comparator.comparingInt(RankedNode::getFrequency));
        // reverse frequency because highest frequency is best (as opposed to rank)
        Collections.reverse(nodesByFrequency);
        // calculate scores
        int scoreBase = Math.min(nodesByRank.size(), nodesByFrequency.size());
        Map<RankedNode, Integer> scores = new HashMap<>();
        Map<RankedNode, RankedNode> rankEntryOf = new HashMap<>();
        // A node's best-rank and best-frequency entries may come from different decisions and so
        // be unequal objects; this map links each frequency entry back to its node's rank entry.
        for (LocatedNode node : bestFrequencies.keySet())
            rankEntryOf.put(bestFrequencies.get(node), bestRanks.get(node));
        int index = 0;
        for (int i = scoreBase; i > 0; i--) {
            // Frequency entries are keyed by the node's rank entry, so each node earns from both
            // lists under one key.
            RankedNode byFrequency = rankEntryOf.get(nodesByFrequency.get(index));
            if (!scores.containsKey(nodesByRank.get(index)))
                scores.put(nodesByRank.get(index), 0);
            if (!scores.containsKey(byFrequency))
                scores.put(byFrequency, 0);
            // Example: ranks A 1, B 2, C 3 and frequency order C, A, B give A 3+4=7, B 2+2=4 and C
            // 1+6=7.
            scores.put(nodesByRank.get(index), scores.get(nodesByRank.get(index)) + i);
            scores.put(byFrequency, scores.get(byFrequency) + (i * 2));           // weigh frequency more
            index++;
        }
        // all scored members have been added -> sort
        for (RankedNode node : scores.keySet())
            nodesByScore.add(new ScoredNode(node, scores.get(node)));
        // Sorting ascending and then reversing puts the highest score first. Equal scores, like A
        // and C above, end up in reverse HashMap iteration order.
        Collections.sort(nodesByScore, Comparator.comparingInt(ScoredNode::getScore));
        Collections.reverse(nodesByScore);
    }

    public NodeIdentifier getSelf() {
        return self;
    }

    public List<LocatedNode> getNodes() {
        return nodes;
    }

    public List<RankedNode> getNodesByRank() {
        return nodesByRank;
    }

    public List<RankedNode> getNodesByFrequency() {
        return nodesByFrequency;
    }

    public List<ScoredNode> getNodesByScore() {
        return nodesByScore;
    }

    public List<ScoredNode> getReversedNodesByScore() {
        // Copies before reversing so that nodesByScore keeps its highest-first order; the result
        // lists the lowest scores first.
        List<ScoredNode> result = new ArrayList<>(nodesByScore);
        Collections.reverse(result);
        return result;
    }

    public List<ExplorationDecision> getPastDecisions() {
        return pastDecisions;
    }

    public int size() {
        // Counts the scored nodes, meaning those seen in some past ranking, not the nodes passed
        // in.
        return nodesByScore.size();
    }

    public String digest() {
        return String.format(
                "%s [%s]",
                getClass().getSimpleName(),
                nodesByScore.stream().map(e -> e.toString()).collect(Collectors.joining(", "))
        );
    }

    @Override
    public String toString() {
        return String.format(
                "%s %n - Scores: [%s]%n - Ranks: [%s]%n - Frequencies: [%s]",
                getClass().getSimpleName(),
                nodesByScore.stream().map(e -> e.toString()).collect(Collectors.joining(", ")),
                nodesByRank.stream().map(e -> e.toString()).collect(Collectors.joining(", ")),
                nodesByFrequency.stream().map(e -> e.toString()).collect(Collectors.joining(", "))
        );
    }
}
