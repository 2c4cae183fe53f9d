/*
 * Builds and persists an active/passive group view of located replicas. getInitialView resolves
 * node numbers from the group configuration into located identifiers from the hosts configuration.
 * It then assembles four index-0 views into a standby group view. Storing and reading come from
 * the abstract base; this class casts deserialized objects and rejects other view types on store.
 */
package jallavex.group.storage;

import jallavex.configuration.Configuration;
import jallavex.configuration.hosts.LocatedHostsConfiguration;
import jallavex.group.DefaultReconfigurableStandbyGroupView;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.coordination.MovingSequencer;
import jallavex.group.coordination.NoCoordination;
import jallavex.group.view.LocatedView;
import jallavex.group.view.faults.FaultToleranceFactory;
import jallavex.group.view.faults.FaultToleranceType;
import jallavex.group.view.faults.NoFaultTolerance;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.reconfiguration.views.LegacyView;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.ArrayList;
import java.util.List;

public class LocatedGroupViewStorage extends AbstractGroupViewStorage<ReconfigurableStandbyGroupView, LocatedView,
        LocatedNodeIdentifier> {
    protected final LocatedHostsConfiguration initialHostsConfiguration;

    public LocatedGroupViewStorage(Configuration configuration, LocatedHostsConfiguration initialHostsConfiguration) {
        super(configuration);
        this.initialHostsConfiguration = initialHostsConfiguration;
    }

    @Override
    public ReconfigurableStandbyGroupView getInitialView() {
        // The numeric identifier of this node from the static configuration selects its located
        // identifier, which becomes self in every view built below.
        LocatedNodeIdentifier self = this.initialHostsConfiguration.getLocatedReplica(configuration.getStaticConfiguration().getIdentifier().getIdentifier());

        List<LocatedNodeIdentifier> allReplicas = initialHostsConfiguration.getLocatedReplicas();
        List<LocatedNodeIdentifier> activeReplicas = new ArrayList<>();
        List<LocatedNodeIdentifier> passiveReplicas = new ArrayList<>();
        // Example: an initial view of 0,1,2,3 and a passive view of 4 over hosts 0 to 4 give four
        // active replicas and one passive replica, while the available view below holds all five.
        for (int node : configuration.getGroupConfiguration().getInitialView()) {
            activeReplicas.add(this.initialHostsConfiguration.getLocatedReplica(node));
        }
        for (int node : configuration.getGroupConfiguration().getInitialPassiveView()) {
            passiveReplicas.add(this.initialHostsConfiguration.getLocatedReplica(node));
        }
        // Widens the element type to NodeIdentifier for MovingSequencer.getInitialCoordinator, so
        // the initial coordinator is picked from the active replicas only.
        List<NodeIdentifier> nextGroup = new ArrayList<>(activeReplicas);

        // The available view spans every replica in the hosts configuration, with fault tolerance
        // sized to that count and no coordination.
        LocatedView availableView = new LocatedView(0, self, allReplicas, new NoFaultTolerance(allReplicas.size()),
                new NoCoordination());
        // Only the active view gets real fault tolerance. The isBFT flag selects the Byzantine or
        // the crash key, and n and f come straight from the group configuration rather than from
        // the number of active replicas.
        LocatedView activeView = new LocatedView(0, self, activeReplicas,
                FaultToleranceFactory.fromConfiguration(configuration.getGroupConfiguration().isBFT()
                        ? FaultToleranceType.BYZANTINE_FAULT_TOLERANCE.getConfigurationKey()
                        : FaultToleranceType.CRASH_FAULT_TOLERANCE.getConfigurationKey(),
                        configuration.getGroupConfiguration().getN(), configuration.getGroupConfiguration().getF()),
                MovingSequencer.getInitialCoordinator(nextGroup));
        LocatedView passiveView = new LocatedView(0, self, passiveReplicas,
                new NoFaultTolerance(passiveReplicas.size()), new NoCoordination());
        // The third argument is a view built from self alone, next to the active, passive and
        // available views.
        return new DefaultReconfigurableStandbyGroupView(activeView, passiveView, new LocatedView(self), availableView);
    }

    @Override
    public ReconfigurableStandbyGroupView readGroupViewFromObjectStream(ObjectInputStream objectInputStream)
            throws IOException, ClassNotFoundException {
        // A stored object of another type raises ClassCastException, which readGroupView does not
        // catch.
        return (ReconfigurableStandbyGroupView) objectInputStream.readObject();
    }

    /**
     * Stores the view; only group views can be stored.
     *
     * @param view the view to write
     * @return true iff the view could be written successfully
     */
    @Override
    public boolean storeView(LegacyView view) {
        // instanceof is also false for null, so a null view throws here instead of reaching
        // storeGroupView.
        if (!(view instanceof ReconfigurableStandbyGroupView)) {
            throw new IllegalArgumentException("Can't store legacy views!");
        }
        return this.storeGroupView((ReconfigurableStandbyGroupView) view);
    }
}
