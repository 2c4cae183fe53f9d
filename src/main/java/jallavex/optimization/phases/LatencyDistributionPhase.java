/*
 * Exchanges latency measurements among all nodes of the current view and collects them until
 * enough have arrived. The constructor broadcasts this node's own latencies at once. Each incoming
 * LatencyDistributionMessage from a view member is added to the collection, and the phase moves on
 * as soon as the required number is present. If only the smaller minimum is met, the phase waits
 * until onLastIteration at the end of the decision interval and moves on then; if even the minimum
 * is missing, it falls back to the base handling. getResult returns the collected per-node
 * latencies.
 */
package jallavex.optimization.phases;

import jallavex.common.ExtendedUnequalValuesCollection;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.message.LatencyDistributionMessage;
import jallavex.optimization.message.OptimizationMessage;

import java.util.Arrays;
import java.util.List;

public class LatencyDistributionPhase
        extends AbstractOptimizationPhase<LocationOptimizationManager, GroupOptimizer, LocationOptimizationConfiguration>
{

    protected final ExtendedUnequalValuesCollection<ReplicaLatencies> replicaLatenciesQuorum;

    protected final ReplicaLatencies ownLatencies;

    public LatencyDistributionPhase(ReplicaGroupManager groupManager, LocationOptimizationManager manager,
                                    GroupOptimizer optimizer, LocationOptimizationConfiguration configuration,
                                    int optimizationIteration, OptimizationSender sender,
                                    List<OptimizationMessage> pendingMessages, int startConsensusInstance,
                                    ReplicaLatencies replicaLatencies)
    {
        super(groupManager, false, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
              startConsensusInstance, configuration.getDecisionIntervalLength());

        // Both bounds come from the current view: all nodes minus tolerated faults, and all nodes;
        // with 4 nodes tolerating 1 fault these are 3 and 4.
        this.replicaLatenciesQuorum = new ExtendedUnequalValuesCollection<>(self, (groupManager.getCurrentView()
                .getAllNodeCount() - groupManager.getCurrentView().getFaultTolerance().getToleratedFaults()),
                                                                          groupManager.getCurrentView().getAllNodeCount());
        this.ownLatencies = replicaLatencies;
        // Broadcast from the constructor, so every field the message needs, including
        // ownLatencies, must be set before this call.
        distributeOwnLatencies();
    }

    protected void distributeOwnLatencies()
    {
        sender.send(new LatencyDistributionMessage(self, optimizationIteration, ownLatencies));
    }

    public List<ReplicaLatencies> getResult()
    {
        // Returns the collection's current values, which may cover fewer than all nodes when the
        // phase moved on with only the minimum.
        return replicaLatenciesQuorum.getResult();
    }

    protected void onLastIteration(final int consensusInstance)
    {
        // Reached only at the interval's last instance; with at least the minimum, the phase
        // proceeds on partial data instead of taking the base path below.
        if (replicaLatenciesQuorum.isMinimumQuorumReached()) {
            logger.info("{} was able to form a minimal meauserements quorum from the {} values received until consensus instance {}.",
                        logIdentity(consensusInstance), replicaLatenciesQuorum.getValueCount(), consensusInstance);
            transitionToNextPhase(consensusInstance);
        } else {
            logger.warn("{} could not agree on a minimal meauserements quorum value from the {} values until consensus instance {}.",
                        logIdentity(consensusInstance), replicaLatenciesQuorum.getValueCount(), consensusInstance);
            super.onLastIteration(consensusInstance);
        }
    }


    /**
     * Messages are ignored once the phase is inactive or no longer the manager's current phase,
     * after checkMessage has seen them.
     */
    public void handleMessage(final int consensusInstance, final OptimizationMessage message)
    {
        checkMessage(consensusInstance, message);
        if (!this.active.get() || manager.getPhase() != this) {
            return;
        }

        switch (message.getType()) {
            case LatencyDistributionMessage:
                handleMessage(consensusInstance, (LatencyDistributionMessage) message);
                break;
            default:
                super.handleMessage(consensusInstance, message);
                break;
        }
    }

    void handleMessage(final int consensusInstance, final LatencyDistributionMessage message)
    {
        // Values from nodes outside the view, active or passive, are dropped before they can count
        // toward either bound.
        if (!groupManager.getCurrentView().isAnyMember(message.getNode())) {
            logger.warn("{} received latency distribution message from {}, who is neiter in active nor in passive view: {}! Ignoring message.",
                        logIdentity(consensusInstance), message.getNode(),
                        Arrays.toString(groupManager.getCurrentView().getAllNodes()
                                                                                                          .toArray()));
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Adding latencies {} of {}, received {} latencies so far from {}.",
                         message.getReplicaLatencies(), message.getNode().getName(), replicaLatenciesQuorum.getValueCount(),
                         replicaLatenciesQuorum.getNodes());
        }

        replicaLatenciesQuorum.addValue(message.getNode(), message.getReplicaLatencies());

        // The required count is checked first, so once it is met the minimum branch is never
        // reached; between the two bounds the phase only logs and keeps waiting for
        // onLastIteration.
        if (replicaLatenciesQuorum.hasRequiredNumberOfValues()) {
            logger.info("{} was able to form a maximal meauserements quorum from the {} values received until consensus instance {}.",
                        logIdentity(consensusInstance), replicaLatenciesQuorum.getValueCount(), consensusInstance);
            transitionToNextPhase(consensusInstance);
        } else if (replicaLatenciesQuorum.hasMinimumNumberOfValues()) {
            logger.info("{} was already able to form a minimal meauserements quorum from the {} values received until consensus instance {}, but will wait up to until consensus instance {} to receive up to {} measurements.",
                        logIdentity(consensusInstance), replicaLatenciesQuorum.getValueCount(), consensusInstance,
                        startConsensusInstance + maximumDuration - 1, replicaLatenciesQuorum.getPreferedQuorumSize());
        }
    }
}
