/*
 * Counts how many ordered client requests from each sender were decided during one monitoring
 * interval. The phase lasts the configured monitoring interval length. onBatchDecided feeds every
 * decided batch into the counter, and getMeasurement exposes the same counter the phase keeps
 * filling. Messages from other nodes get no special handling here; once the phase is active and
 * current, they go straight to the base class.
 */
package jallavex.optimization.phases;

import jallavex.consensus.FlexibleDecision;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.location.LocationOptimizationConfiguration;
import jallavex.location.measurements.ClientRequestCounts;
import jallavex.location.measurements.MappedClientRequestCounts;
import jallavex.optimization.LocationOptimizationManager;
import jallavex.optimization.OptimizationSender;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.core.messages.TOMMessageType;

import java.util.List;

public class LatencyCountingPhase
        extends AbstractOptimizationPhase<LocationOptimizationManager, GroupOptimizer, LocationOptimizationConfiguration>
{

    protected final ClientRequestCounts measurement;

    public LatencyCountingPhase(ReplicaGroupManager groupManager, LocationOptimizationManager manager,
                                GroupOptimizer optimizer, LocationOptimizationConfiguration configuration,
                                int optimizationIteration, OptimizationSender sender,
                                List<OptimizationMessage> pendingMessages, int startConsensusInstance)
    {
        super(groupManager, true, manager, optimizer, configuration, optimizationIteration, sender, pendingMessages,
              startConsensusInstance, configuration.getMonitoringIntervalLength());

        if (configuration.isStationaryClients()) {
            this.measurement = new MappedClientRequestCounts();
        } else {
            this.measurement = new MappedClientRequestCounts();
        }
    }

    public ClientRequestCounts getMeasurement()
    {
        // Returns the live counter field, not a snapshot, so a read before the phase ends sees
        // only the counts gathered so far.
        return measurement;
    }

    public void onBatchDecided(int consensusInstance, final FlexibleDecision decision)
    {
        final TOMMessage[] messages = decision.getDeserializedValue();
        for (TOMMessage message : messages) {
            // Only ORDERED_REQUEST entries are counted; any other request type in the batch is
            // skipped, and an empty batch changes nothing.
            if (message.getReqType() == TOMMessageType.ORDERED_REQUEST) {
                measurement.countRequest(message.getSender());
            }
        }
    }

    public void handleMessage(final int consensusInstance, final OptimizationMessage message)
    {
        checkMessage(consensusInstance, message);
        if (!this.active.get() || manager.getPhase() != this) {
            return;
        }

        // Every message type falls through to the base class handler.
        switch (message.getType()) {
            default:
                super.handleMessage(consensusInstance, message);
                break;
        }
    }


}
