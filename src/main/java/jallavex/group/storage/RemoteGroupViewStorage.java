/*
 * Builds and persists a group view with a single replica set, taken whole from the hosts
 * configuration. getInitialView makes every listed replica a member of one index-0 view. That
 * view's fault tolerance comes from the group configuration, and its initial coordinator is chosen
 * among all replicas. Storing and reading come from the abstract base; this class casts
 * deserialized objects and accepts only RemoteGroupView on store.
 */
package jallavex.group.storage;

import jallavex.configuration.Configuration;
import jallavex.configuration.hosts.HostsConfiguration;
import jallavex.group.DefaultRemoteGroupView;
import jallavex.group.RemoteGroupView;
import jallavex.group.coordination.MovingSequencer;
import jallavex.group.view.RemoteView;
import jallavex.group.view.faults.FaultToleranceFactory;
import jallavex.group.view.faults.FaultToleranceType;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.views.LegacyView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class RemoteGroupViewStorage extends AbstractGroupViewStorage<RemoteGroupView, RemoteView,
        RemoteNodeIdentifier> {
    protected final HostsConfiguration initialHostsConfiguration;

    public RemoteGroupViewStorage(Configuration configuration, HostsConfiguration initialHostsConfiguration) {
        super(configuration);
        this.initialHostsConfiguration = initialHostsConfiguration;
    }

    @Override
    public RemoteGroupView getInitialView() {
        List<RemoteNodeIdentifier> replicas = initialHostsConfiguration.getReplicas();
        // The same replicas, widened to NodeIdentifier elements for
        // MovingSequencer.getInitialCoordinator.
        List<NodeIdentifier> nextGroup = new ArrayList<>(replicas);
        // Self is the hosts-configuration entry for this node's numeric identifier. The isBFT flag
        // picks the Byzantine or the crash key, while n and f come from the group configuration,
        // not from the replica count.
        RemoteView remoteView = new RemoteView(0, this.initialHostsConfiguration.getReplica(configuration
                .getStaticConfiguration().getIdentifier().getIdentifier()), replicas,
                FaultToleranceFactory.fromConfiguration(configuration.getGroupConfiguration().isBFT()
                        ? FaultToleranceType.BYZANTINE_FAULT_TOLERANCE.getConfigurationKey()
                        : FaultToleranceType.CRASH_FAULT_TOLERANCE.getConfigurationKey(),
                        configuration.getGroupConfiguration().getN(), configuration.getGroupConfiguration().getF()),
                MovingSequencer.getInitialCoordinator(nextGroup));

        return new DefaultRemoteGroupView(remoteView);
    }

    /**
     * A helper method, so there is not need to cast each and every time.
     *
     * @param objectInputStream the stream to read from
     * @return the view read or null
     */
    @Override
    public RemoteGroupView readGroupViewFromObjectStream(ObjectInputStream objectInputStream) throws IOException,
            ClassNotFoundException {
        // A stored object of another type raises ClassCastException, which readGroupView does not
        // catch.
        return (RemoteGroupView) objectInputStream.readObject();
    }

    /**
     * Stores the view; only group views can be stored.
     *
     * @param view the view to write
     * @return true iff the view could be written successfully
     */
    @Override
    public boolean storeView(LegacyView view) {
        // A null view also fails instanceof and throws.
        if (!(view instanceof RemoteGroupView)) {
            throw new IllegalArgumentException("Can't store legacy views!");
        }
        return this.storeGroupView((RemoteGroupView) view);
    }
}
