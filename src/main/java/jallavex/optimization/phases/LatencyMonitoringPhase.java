/*
 * Measures latencies between this node, other replicas and clients over a window of consensus
 * instances and produces a ReplicaLatencies result. Hooks called from outside feed the shared
 * ReplicaLatencyMeasurements. Decided batches count ordered client requests, outgoing accepts and
 * service replies inside the measurement window pass through it, and probe responses and
 * client-server measurement messages close or store measurements. The phase's duration is padded
 * by twice the monitoring offset, and the measured window trims the measurement offset from both
 * ends. getResult reads the accumulated measurements.
 */
package jallavex.optimization.phases;

import jallavex.communication.client.SendData;
import jallavex.consensus.FlexibleDecision;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.NodeIdentifier;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.measurement.ReplicaLatencyMeasurements;
import jallavex.optimization.latencies.message.ClientServerMeasurementsMessage;
import jallavex.optimization.latencies.message.ProbeClientResponseMessage;
import jallavex.optimization.latencies.message.ProbeServerResponseMessage;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.List;

public class LatencyMonitoringPhase
        extends AbstractOptimizationPhase<LocationOptimizationManager, GroupOptimizer, LocationOptimizationConfiguration>
{

    protected final ReplicaLatencyMeasurements nodeMeasurements;

    protected final int meauserementOffset;


    public LatencyMonitoringPhase(ReplicaGroupManager groupManager, LocationOptimizationManager manager,
                                  GroupOptimizer optimizer, LocationOptimizationConfiguration configuration,
                                  int optimizationIteration, OptimizationSender sender,
                                  List<OptimizationMessage> pendingMessages, int startConsensusInstance)
    {
        // Duration is the monitoring interval plus the monitoring offset at both ends; an interval
        // of 50 with an offset of 5 gives 60 instances.
        super(groupManager, true, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
              startConsensusInstance,
              configuration.getMonitoringIntervalLength() + configuration.getMonitoringOffset() * 2);

        // Read from a different setting than the monitoring offset used for the duration above;
        // this one bounds the measured window.
        this.meauserementOffset = configuration.getMeasurementOffset();

        int serverMesaurementFrequency = configuration.getServerMesaurementFrequency();
        // The server measurement frequency is raised to at least the number of available nodes: a
        // configured 2 with 4 available nodes becomes 4, while a configured 6 stays 6.
        if (configuration.getServerMesaurementFrequency() < groupManager.getCurrentView().getAvailableNodeCount()) {
            serverMesaurementFrequency = groupManager.getCurrentView().getAvailableNodeCount();
        }

        this.nodeMeasurements = new ReplicaLatencyMeasurements(self, optimizationIteration, startConsensusInstance,
                                                               configuration.getClientMesaurementFrequency(),
                                                               serverMesaurementFrequency);
    }

    public ReplicaLatencies getResult()
    {
        ReplicaLatencies result = nodeMeasurements.getResult();
        logger.warn("{}", result.toString());
        return result;
    }

    public void onBatchDecided(int consensusInstance, final FlexibleDecision decision)
    {
        final TOMMessage[] messages = decision.getDeserializedValue();
        for (TOMMessage message : messages) {
            if (message.getReqType() == TOMMessageType.ORDERED_REQUEST) {
                // Client requests are counted under a NodeIdentifier built from the request's
                // sender; other request types are skipped.
                nodeMeasurements.countClientRequest(NodeIdentifier.node(message.getSender()));
            }
        }
    }


    public void handleMessage(final int consensusInstance, final OptimizationMessage message)
    {
        checkMessage(consensusInstance, message);
        // Probe and measurement messages are ignored once this phase is inactive or no longer
        // current, so late responses are not recorded.
        if (!this.active.get() || manager.getPhase() != this) {
            return;
        }

        switch (message.getType()) {
            case ProbeClientResponseMessage:
                handleClientProbeResponse((ProbeClientResponseMessage) message);
                break;
            case ProbeServerResponseMessage:
                handleServerProbeResponse((ProbeServerResponseMessage) message);
                break;
            case ClientServerMeasurementsMessage:
                handleClientServerMeasurementResponse((ClientServerMeasurementsMessage) message);
                break;
            default:
                super.handleMessage(consensusInstance, message);
                break;
        }
    }

    public void handleClientProbeResponse(final ProbeClientResponseMessage message)
    {
        nodeMeasurements.finishClientMeasuring(message.getProbe());
    }

    public void handleServerProbeResponse(final ProbeServerResponseMessage message)
    {
        nodeMeasurements.finishServerMeasuring(message.getProbe());
    }

    public void handleClientServerMeasurementResponse(final ClientServerMeasurementsMessage message)
    {
        nodeMeasurements.storeClientServersMeasurements(message.getClientServerLatencies());
    }

    // Only instances inside the measurement window (excluding the offsets at both ends) are measured.
    public ConsensusMessage onSendAccept(final ConsensusMessage accept)
    {
        // With start 100, duration 60 and measurement offset 5, instances 105 to 154 are measured;
        // for any other instance the accept is returned unchanged.
        if (accept.getNumber() >= startConsensusInstance + meauserementOffset
            && accept.getNumber() < startConsensusInstance + maximumDuration - meauserementOffset) {
            return nodeMeasurements.processConsensusMessage(accept);
        }
        return accept;
    }

    public ConsensusMessage onSendAccept(NodeIdentifier target, final ConsensusMessage accept)
    {
        // Unlike the overload above, this one applies no window check, so every targeted accept is
        // offered for server measuring.
        return nodeMeasurements.tryInitiateServerMeasuring(target, accept);
    }

    public SendData onSendServiceReply(SendData sendData)
    {
        // Uses the same window as onSendAccept, keyed by the reply's consensus instance; replies
        // outside it are returned as they are.
        if (sendData.getConsensusInstance() >= startConsensusInstance + meauserementOffset
            && sendData.getConsensusInstance() < startConsensusInstance + maximumDuration - meauserementOffset) {
            sendData = nodeMeasurements.processClientSendData(sendData);
        }
        return sendData;
    }
}
