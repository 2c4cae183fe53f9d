/*
 * Specializes the abstract replica group manager for legacy remote views. It refuses to route
 * optimization messages and obtains each next coordinated view from the current view.
 */
package jallavex.group.management;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.RemoteGroupView;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.view.RemoteView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.optimization.message.OptimizationMessage;

import java.util.List;

/**
 * Group manager for replicas of legacy replicated services.
 */
public class LegacyReplicaGroupManager extends AbstractReplicaGroupManager<RemoteGroupView, RemoteView, RemoteNodeIdentifier> implements ReplicaRemoteGroupManager {

    public LegacyReplicaGroupManager(NodeIdentifier self, final FlexibleConfiguration configuration, final GroupViewStorage<RemoteGroupView, RemoteView, RemoteNodeIdentifier> storage) {
        super(self, configuration, storage);
    }

    @Override
    public List<RemoteNodeIdentifier> getReceiverList(OptimizationMessage message) {
        // Every optimization message is rejected here: the message is logged as an error and an
        // unchecked exception follows, so callers never receive a receiver list from this
        // overload.
        logger.error("Getting receivers for replies is not possible: {}", message);
        throw new UncheckedJallaVexException("Determing message receivers failed!");
    }

    @Override
    protected RemoteGroupView nextCoordinatedView(final int coordinationEpoch) {
        // The successor view comes only from the inherited currentView for the given epoch, so
        // currentView must be set before this is called.
        return this.currentView.nextGroupCoordination(coordinationEpoch);
    }

}
