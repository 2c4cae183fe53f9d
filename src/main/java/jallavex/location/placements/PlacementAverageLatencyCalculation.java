package jallavex.location.placements;

import jallavex.UncheckedJallaVexException;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.SystemLatencies;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Note: placement should only place nodes with usable latencies
 */
public class PlacementAverageLatencyCalculation implements Serializable, Comparable<PlacementAverageLatencyCalculation> {

    private static final long serialVersionUID = 1611890804295749723L;

    protected static final int agreementSteps = 3; // propose, write, accept

    protected final Logger logger;
    protected final NodeIdentifier self;
    protected final CoordinatedPlacement placement;
    protected final SystemLatencies latencies;

    // list of nodes currently in the placement
    protected final List<NodeIdentifier> replicas;
    // worst-case step delay of each replica of the placement
    protected final List<NodeLatency> replicaStepDelays;

    protected final int majorityQuorum;
    protected final int equalityQuorum;

    protected int agreementLatency;
    protected long totalLatency;
    protected long requestCount;
    protected int averageRequestDelay;

    public PlacementAverageLatencyCalculation(NodeIdentifier self, CoordinatedPlacement placement, SystemLatencies latencies, int majorityQuorum, int equalityQuorum) {
        this.self = self;
        // The node identifier is appended to the logger name, so each node logs under its own
        // logger.
        this.logger = LoggerFactory.getLogger(this.getClass().getCanonicalName() + self.getIdentifier());
        this.placement = placement;
        this.latencies = latencies;

        // Copies the placement's nodes so this calculation iterates over a fixed list.
        this.replicas = new ArrayList<>(placement.getNodes());

        // merge all possible latencies to get a worst case for each replica
        this.replicaStepDelays = NodeLatency.createMaxStepDelayPerReplica(replicas, latencies);

        this.majorityQuorum = majorityQuorum;
        this.equalityQuorum = equalityQuorum;

        this.agreementLatency = 0;
        this.totalLatency = 0;
        this.requestCount = 0;
        // -1 marks an average that has not been estimated yet; getAverageLatency checks for this
        // value.
        this.averageRequestDelay = -1;
    }

    /**
     * For each target, the delay is the propose delay from the coordinator plus the entry at index
     * majorityQuorum - 1 of replicaStepDelays. The method returns the largest such delay. For
     * example, propose delays of 20 and 35 with a step delay of 30 give 65. It returns -1 if
     * replicas is empty.
     */
    protected int estimateWriteDelay() {
        int writeDelay = -1;

        for(NodeIdentifier target : replicas) {
            int proposeDelay = latencies.getReplicaLatency(this.placement.getCoordinator(), target);
            int replicaWriteDelay = proposeDelay + this.replicaStepDelays.get(majorityQuorum - 1).getLatency();

            // A negative latency is rejected instead of being allowed to take part in the maximum.
            if(proposeDelay < 0 || replicaWriteDelay < 0) {
                logger.error("Latency between {} and {} is invalid! Returning empty list!", this.placement.getCoordinator(), target);
                // this should not happen, since we asked for all latencies before
                throw new UncheckedJallaVexException("Latencies not sanitized!");
            } else if(replicaWriteDelay > writeDelay) {
                writeDelay = replicaWriteDelay;
            }
        }

        return writeDelay;
    }

    public int estimateAgreementLatency() {
        // Agreement is the write delay plus one more step delay, for example 65 + 30 = 95. The
        // value is kept in the field that getAgreementLatency and estimateRequestDelay read.
        this.agreementLatency = estimateWriteDelay() + this.replicaStepDelays.get(majorityQuorum - 1).getLatency();
        return agreementLatency;
    }

    public CoordinatedPlacement getPlacement() {
        return placement;
    }

    /**
     * Estimate the average RTT of clients interacting with this placement
     */
    public void estimateRequestDelay() {
        logger.debug("Estimating average request delay of placement {} for a {} replica majority.", this.placement, this.majorityQuorum);

        // This must run first, because each client's delay below reads agreementLatency.
        estimateAgreementLatency();

        for(NodeIdentifier client : this.latencies.getRequestCounts().getActiveNodes()) {
            // WRITE from client to coordinator
            int coordinatorDelay = this.latencies.getReplicaClientLatency(this.placement.getCoordinator(), client);

            // generate and sort delays to determine the equality quorum's largest delay from the replicas to client
            List<NodeLatency> replicaDelays = new ArrayList<>(this.replicas.size());

            for(NodeIdentifier replica : this.replicas) {

                replicaDelays.add(new NodeLatency(replica, this.latencies.getReplicaClientLatency(replica, client)));
            }

            Collections.sort(replicaDelays);

            // replies from the equality quorum of replicas to the client
            int clientRequestDelay = coordinatorDelay + this.agreementLatency + replicaDelays.get(this.equalityQuorum - 1).getLatency();
            // Each client's delay is weighted by its request count.
            this.requestCount += this.latencies.getRequestCounts().getCount(client);
            this.totalLatency += clientRequestDelay * this.latencies.getRequestCounts().getCount(client);
        }

        // This is the weighted mean, truncated by integer division. For example, 3 requests at 100
        // ms and 1 at 200 ms give 500 / 4 = 125.
        if(this.requestCount > 0) {
            this.averageRequestDelay = (int) (this.totalLatency / this.requestCount);
        }
    }

    /**
     * @return Average latency of this placement, in ms
     */
    public int getAverageLatency() {
        if(this.averageRequestDelay == -1) {
            // maybe not estimated yet
            estimateRequestDelay();
        }

        // A count that is not positive or that exceeds the int range returns -1, the same value as
        // the not-estimated marker.
        if(requestCount <= 0 || requestCount > Integer.MAX_VALUE) {
            logger.error("Requests count {} is invalid", requestCount);
            return -1;
        }

        return this.averageRequestDelay;
    }

    @Override
    public int compareTo(PlacementAverageLatencyCalculation other) {
        if(other == null) {
            throw new IllegalArgumentException("Other is null!");
        }
        // Placements are ordered by average latency, ascending. Either side may run its estimation
        // during the comparison.
        return Integer.compare(this.getAverageLatency(), other.getAverageLatency());
    }

    /**
     * @return Expected average Consensus latency of this placement, in ms
     */
    public int getAgreementLatency() {
        // This stays 0 until estimateAgreementLatency has run.
        return agreementLatency;
    }
}
