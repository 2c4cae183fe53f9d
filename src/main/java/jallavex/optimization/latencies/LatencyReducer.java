/*
 * Reduces the latency reports that replicas collected for one optimization iteration into a single
 * SystemLatencies table. getResult runs reduce and caches a non-null outcome. reduce first calls
 * verify, which drops reports from unconfirmed replicas or from other iterations, feeds each
 * remaining report's request counts and client latency matrix into two EqualValueSynchronization
 * instances, and gives up with null unless both reach the quorum. merge then builds
 * replica-to-replica and replica-to-client entries from the sanitized reports, keeping the higher
 * of the two measured directions and filling unmeasured links with a penalty derived from the
 * largest reported latency.
 */
package jallavex.optimization.latencies;

import jallavex.common.EqualValueSynchronization;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.NodeLatencyMeasurement;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LatencyReducer extends NodeLatencyMeasurement {

    private static final long serialVersionUID = -3347696186327600636L;

    /**
     * Raw reports as received; verify reads them and never modifies the list.
     */
    protected final List<ReplicaLatencies> collectedLatencies;
    /**
     * Replicas whose reports are accepted; they also form both axes of the replica matrix in the
     * result.
     */
    protected final List<NodeIdentifier> confirmedReplicas;
    protected final List<NodeIdentifier> confirmedClients;
    /**
     * Quorum size for both synchronizations, also passed on to every sanitize call.
     */
    protected final int valueQuorum;
    /**
     * Multiplier for unmeasured links: a penalty is the largest reported latency of that kind
     * times this factor.
     */
    protected final int penaltyFactor;
    /**
     * Each collects one value per accepted replica in verify; merge reads their agreed results, so
     * verify must run before merge.
     */
    protected final EqualValueSynchronization<NodeRequestCounts> countsSynchronization;
    protected final EqualValueSynchronization<ManyToManyNodeLatencies> clientLatenciesSynchronization;


    /**
     * Cached outcome of reduce, filled lazily by getResult.
     */
    protected SystemLatencies result;

    public LatencyReducer(NodeIdentifier source,
                          int optimizationIteration,
                          int valueQuorum,
                          int penaltyFactor,
                          List<ReplicaLatencies> collectedLatencies,
                          List<? extends NodeIdentifier> confirmedReplicas) {
        // The measurement itself is addressed to all replicas; the given source only identifies
        // this node inside the two synchronizations.
        super(NodeIdentifier.ALL_REPLICAS, optimizationIteration);
        this.valueQuorum = valueQuorum;
        this.penaltyFactor = penaltyFactor;
        this.collectedLatencies = collectedLatencies;
        this.confirmedReplicas = (List<NodeIdentifier>) confirmedReplicas;
        confirmedClients = new ArrayList<>();
        countsSynchronization = new EqualValueSynchronization<>(source, valueQuorum);
        clientLatenciesSynchronization = new EqualValueSynchronization<>(source, valueQuorum);
    }

    /**
     * Returns null when verify finds no quorum, otherwise the merged table.
     */
    public SystemLatencies reduce() {
        Map<NodeIdentifier, ReplicaLatencies> verified = verify();
        if (verified == null) {
            return null;
        }
        return merge(verified);
    }

    /**
     * Yields sanitized reports keyed by their source replica, or null if either the request counts
     * or the client latencies lack quorum among the accepted reports.
     */
    protected Map<NodeIdentifier, ReplicaLatencies> verify() {
        Map<NodeIdentifier, ReplicaLatencies> result = new HashMap<>();
        // The set copy makes the membership check for each report a hash lookup instead of a list
        // scan.
        Set<NodeIdentifier> requiredReplicasSet = new HashSet<>(confirmedReplicas);
        List<ReplicaLatencies> confirmedLatencies = new ArrayList<>();
        for (ReplicaLatencies latencies : collectedLatencies) {
            if (!requiredReplicasSet.contains(latencies.getSource())) {
                logger.warn("Latencies of node {} are not required in this reduction!", latencies.getSource());
                continue;
            }

            if (latencies.getOptimizationIteration() != optimizationIteration) {
                logger.warn("Latencies of node {} for optimization iteration {} are not required in this optimization iteration {}!", latencies.getSource(), latencies.getOptimizationIteration(), optimizationIteration);
                continue;
            }

            // Both values of one report are registered under the same replica, and only reports
            // that passed both filters above count towards quorum.
            countsSynchronization.addValue(latencies.getSource(), latencies.getRequestsCounts());
            clientLatenciesSynchronization.addValue(latencies.getSource(), latencies.getClientServerLatencies());
            confirmedLatencies.add(latencies);
        }

        // The log shows the total collected count, including reports filtered out above.
        if (!countsSynchronization.isQuorumReached()) {
            logger.warn("Could not reach request counts quorum of {} from the {} collected counts!", valueQuorum, collectedLatencies.size());
            return null;
        }

        if (!clientLatenciesSynchronization.isQuorumReached()) {
            logger.warn("Could not reach client latencies quorum of {} from the {} collected latencies!", valueQuorum, collectedLatencies.size());
            return null;
        }

        // Each report is restricted to the confirmed replicas and to the clients marked active in
        // the agreed request counts; its client-server matrix stays unsanitized because merge
        // sanitizes the agreed matrix once instead.
        for (ReplicaLatencies latencies : confirmedLatencies) {
            result.put(latencies.getSource(),
                    latencies.sanitize(confirmedReplicas,
                                       countsSynchronization.getResult().getActiveNodes(),
                                       valueQuorum,
                                       penaltyFactor,
                                       false));
        }

        return result;
    }

    /**
     * Variant of merge without penalties: when one side's report is missing, the other side's
     * measurement is used, and all lookups go through getLatencyUnsafe.
     */
    protected SystemLatencies mergeUnsafe(Map<NodeIdentifier, ReplicaLatencies> latenciesByNode) {
        NodeRequestCounts requestCounts = countsSynchronization.getResult();
        List<NodeIdentifier> confirmedClients = requestCounts.getActiveNodes();
        ManyToManyNodeLatencies clientLatencies = clientLatenciesSynchronization.getResult().sanitize(confirmedClients,
                                                                                                      confirmedReplicas,
                                                                                                      valueQuorum,
                                                                                                      penaltyFactor);

        SystemLatencies result = new SystemLatencies(optimizationIteration, requestCounts, confirmedReplicas);
        for (NodeIdentifier source : confirmedReplicas) {
            for (NodeIdentifier target : confirmedReplicas) {
                if (source.equals(target)) {
                    result.storeReplicaLatency(source, target, 0);
                    continue;
                }

                // Only one side's report is used when the other replica did not report.
                if (!latenciesByNode.containsKey(source)) {
                    logger.warn("Latency value of {} for link from {} to {} is missing! Using value from {}.", source, source, target, target);
                    result.storeReplicaLatency(source, target, latenciesByNode.get(target).getServerServerLatencies().getLatencyUnsafe(source));
                    continue;
                }
                if (!latenciesByNode.containsKey(target)) {
                    logger.warn("Latency value of {} for link from {} to {} is missing! Using value from {}.", target, source, target, source);
                    result.storeReplicaLatency(source, target, latenciesByNode.get(source).getServerServerLatencies().getLatencyUnsafe(target));
                    continue;
                }

                int sourceToTarget = latenciesByNode.get(source).getServerServerLatencies().getLatencyUnsafe(target);
                int targetToSource = latenciesByNode.get(target).getServerServerLatencies().getLatencyUnsafe(source);
                if (logger.isTraceEnabled()) {
                    if (sourceToTarget != targetToSource) {
                        logger.trace("Latency values for link from {} to {} do not match! Using higher value of {} and {}.", source, target, sourceToTarget, targetToSource);
                    }
                }

                // Both directions known: the larger value is stored, e.g. 12 from source and 15
                // from target store 15.
                result.storeReplicaLatency(source, target, sourceToTarget >= targetToSource ? sourceToTarget : targetToSource);
            }

            // Client entries come from the source's own server-client row and from the agreed
            // client matrix row of that client.
            for (NodeIdentifier target : confirmedClients) {
                if (!latenciesByNode.containsKey(source)) {
                    result.storeReplicaClientLatency(source, target, clientLatencies.getLatencyUnsafe(target, source));
                    continue;
                }

                if (!clientLatencies.getLatencies().containsKey(target)) {
                    result.storeReplicaClientLatency(source, target, latenciesByNode.get(source).getServerClientLatencies().getLatencyUnsafe(target));
                    continue;
                }

                int sourceToTarget = latenciesByNode.get(source).getServerClientLatencies().getLatencyUnsafe(target);
                int targetToSource = clientLatencies.getLatencyUnsafe(target, source);
                result.storeReplicaClientLatency(source, target, sourceToTarget >= targetToSource ? sourceToTarget : targetToSource);
            }
        }

        return result;
    }

    /**
     * Builds the full table: every ordered pair of confirmed replicas and every pair of confirmed
     * replica and active client gets an entry, filled by the first matching case below.
     */
    protected SystemLatencies merge(Map<NodeIdentifier, ReplicaLatencies> latenciesByNode) {
        NodeRequestCounts requestCounts = countsSynchronization.getResult();
        List<NodeIdentifier> confirmedClients = requestCounts.getActiveNodes();
        ManyToManyNodeLatencies clientLatencies = clientLatenciesSynchronization.getResult().sanitize(confirmedClients,
                                                                                                      confirmedReplicas,
                                                                                                      valueQuorum,
                                                                                                      penaltyFactor);

        logger.debug("Merging latencies of {} request from nodes [{}] and {} clients.", requestCounts.getTotalCount(), latenciesByNode.keySet(), confirmedClients.size());
        SystemLatencies result = new SystemLatencies(optimizationIteration, requestCounts, confirmedReplicas);

        // Starting at -1 lets any reported maximum, even 0, replace it.
        int maxServerServerLatency = -1;
        int maxClientServerLatency = -1;

        // Maxima come only from the verified reports and set the penalty values used below.
        for (ReplicaLatencies replicaLatencies : latenciesByNode.values()) {
            if (replicaLatencies.getMaxServerServerLatency() > maxServerServerLatency) {
                maxServerServerLatency = replicaLatencies.getMaxServerServerLatency();
            }
            if (replicaLatencies.getMaxClientServerLatency() > maxClientServerLatency) {
                maxClientServerLatency = replicaLatencies.getMaxClientServerLatency();
            }
        }

        logger.debug("Maximum server-server latency is {} and maximum client-server latency is {}.", maxServerServerLatency, maxClientServerLatency);


        for (NodeIdentifier source : confirmedReplicas) {
            for (NodeIdentifier target : confirmedReplicas) {
                // A replica's latency to itself is stored as 0.
                if (source.equals(target)) {
                    result.storeReplicaLatency(source, target, 0);
                    continue;
                }

                // Neither replica reported, so nothing about this link is known; e.g. a maximum of
                // 40 and penaltyFactor 3 store 120.
                if (!latenciesByNode.containsKey(source) && !latenciesByNode.containsKey(target)) {
                    logger.warn("There was no measuring between {} and {}! Using penalty value of {} * {} = {}.", source, target, maxServerServerLatency, penaltyFactor, maxServerServerLatency * penaltyFactor);
                    result.storeReplicaLatency(source, target, maxServerServerLatency * penaltyFactor);
                    continue;
                }
                // Only the target reported, so its measurement towards the source stands for this
                // direction.
                if (!latenciesByNode.containsKey(source)) {
                    logger.warn("Latency value of {} for link from {} to {} is missing! Using value from {}.", source, source, target, target);
                    result.storeReplicaLatency(source, target, latenciesByNode.get(target).getServerServerLatencies().getLatency(source));
                    continue;
                }
                // Only the source reported, so its own measurement towards the target is used.
                if (!latenciesByNode.containsKey(target)) {
                    logger.warn("Latency value of {} for link from {} to {} is missing! Using value from {}.", target, source, target, source);
                    result.storeReplicaLatency(source, target, latenciesByNode.get(source).getServerServerLatencies().getLatency(target));
                    continue;
                }

                int sourceToTarget = latenciesByNode.get(source).getServerServerLatencies().getLatency(target);
                int targetToSource = latenciesByNode.get(target).getServerServerLatencies().getLatency(source);
                // Both reported but neither holds a value for the other, which getLatency signals
                // with -1, so the penalty applies as if neither had reported.
                if (sourceToTarget == -1 && targetToSource == -1) {
                    logger.warn("There was no measuring between {} and {}! Using penalty value of {} * {} = {}.", source, target, maxServerServerLatency, penaltyFactor, maxServerServerLatency * penaltyFactor);
                    result.storeReplicaLatency(source, target, maxServerServerLatency * penaltyFactor);
                    continue;
                }
                if (logger.isTraceEnabled()) {
                    if (sourceToTarget != targetToSource) {
                        logger.trace("Latency values for link from {} to {} do not match! Using higher value of {} and {}.", source, target, sourceToTarget, targetToSource);
                    }
                }

                // Both directions known: the larger is kept, e.g. 12 and 15 store 15.
                result.storeReplicaLatency(source, target, sourceToTarget >= targetToSource ? sourceToTarget : targetToSource);
            }

            // Client links combine the source's server-client row with the agreed client matrix,
            // whose rows have the client as source and the replica as target.
            for (NodeIdentifier target : confirmedClients) {
                // Neither view exists, so the penalty uses the client-server maximum, e.g. 25 and
                // penaltyFactor 2 store 50.
                if (!latenciesByNode.containsKey(source) && !clientLatencies.getLatencies().containsKey(target)) {
                    logger.warn("There was no measuring between {} and {}!Using penalty value of {} * {} = {}.",
                                source.getName(), target.getName(), maxClientServerLatency, penaltyFactor, maxClientServerLatency * penaltyFactor);
                    result.storeReplicaClientLatency(source, target, maxClientServerLatency * penaltyFactor);
                    continue;
                }

                // Only the client's view of this replica exists.
                if (!latenciesByNode.containsKey(source)) {
                    result.storeReplicaClientLatency(source, target, clientLatencies.getLatency(target, source));
                    continue;
                }

                // Only the replica's view of this client exists.
                if (!clientLatencies.getLatencies().containsKey(target)) {
                    result.storeReplicaClientLatency(source, target, latenciesByNode.get(source).getServerClientLatencies().getLatency(target));
                    continue;
                }

                int sourceToTarget = latenciesByNode.get(source).getServerClientLatencies().getLatency(target);
                int targetToSource = clientLatencies.getLatency(target, source);
                // Both views exist: the higher value is stored, as for replica pairs.
                result.storeReplicaClientLatency(source, target, sourceToTarget >= targetToSource ? sourceToTarget : targetToSource);
            }
        }

        return result;
    }

    /**
     * Reduction runs on the first call; a null outcome is not cached, so a later call runs reduce
     * again.
     */
    @Override
    public SystemLatencies getResult() {
        if (result == null) {
            result = reduce();
        }
        return result;
    }
}
