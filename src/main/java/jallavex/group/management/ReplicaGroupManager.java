/*
 * Chooses receivers for each message family a replica sends, based on this node's role in the
 * current view. Apart from the optimization overload, each first checks that self holds the role
 * the family needs: active for consensus, leader-change and forwarded messages, active or
 * transitioning for state management, and any membership for TOM messages. Otherwise it returns an
 * empty list, so nothing is sent. Messages that pass are routed either by type here or by the
 * superclass overload.
 */
package jallavex.group.management;

import jallavex.UncheckedJallaVexException;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.storage.LocatedGroupViewStorage;
import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.state.message.StateManagementMessage;
import jallavex.tom.core.messages.ForwardedMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCMessage;

import java.util.Collections;
import java.util.List;

/**
 * Group manager for optimizing replicas.
 */
public class ReplicaGroupManager extends AbstractReplicaGroupManager<ReconfigurableStandbyGroupView, LocatedView, LocatedNodeIdentifier> implements ReplicaReconfigurableGroupManager {

    public ReplicaGroupManager(final NodeIdentifier self, final FlexibleConfiguration configuration, final GroupViewStorage<ReconfigurableStandbyGroupView, LocatedView, LocatedNodeIdentifier> storage) {
        super(self, configuration, storage);
    }

    public ReplicaGroupManager(final FlexibleConfiguration configuration) {
        // Takes self from the static configuration and builds a located view storage from the
        // located hosts configuration.
        this(configuration.getStaticConfiguration().getIdentifier(), configuration,
                new LocatedGroupViewStorage(configuration, configuration.getLocatedHostsConfiguration()));
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(ConsensusMessage message) {
        // Only active replicas send consensus messages, except for type 88783
        if (!currentView.isActive(self) && message.getType() != 88783) {
            // Returns without logging, unlike the other overloads. For example, an inactive
            // replica sending WRITE gets an empty list, while the same replica sending type 88783
            // reaches the switch.
            return Collections.emptyList();
        }
        switch (message.getType()) {
            case MessageFactory.PROPOSE:
                return currentView.getAllNodes();
            case MessageFactory.WRITE:
                // WRITE reaches only active and transitioning nodes, a narrower set than PROPOSE
                // and ACCEPT, which go to all nodes.
                return currentView.getActiveAndTransitioningNodes();
            case MessageFactory.ACCEPT:
            case 88783:
                return currentView.getAllNodes();
            default:
                logger.error("Could not determine receiver for message: {}", message);
                throw new UncheckedJallaVexException("Determing message receivers failed!");
        }
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(OptimizationMessage message) {
        // Unlike the other overloads, this one applies no role check on self before choosing
        // receivers.
        switch (message.getType()) {
            case OptimizationDecisionMessage:
                return currentView.getAllOthers();
            case LocationPlanningMessage:
                return currentView.getAvailableNodes();
            default:
                logger.error("Could not determine receiver for message: {}", message);
                throw new UncheckedJallaVexException("Determing message receivers failed!");
        }
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(StateManagementMessage message) {
        // Transitioning nodes may still send state management messages; the actual receivers come
        // from the superclass overload.
        if (!currentView.isActiveOrTransitioning(self)) {
            logger.warn("{} is trying to send messages {}, but is neither active nor transitioning!", self, message);
            return Collections.emptyList();
        }
        return super.getReceiverList(message);
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(LCMessage message) {
        // Leader-change messages are limited to active replicas, and receiver selection is left to
        // the superclass.
        if (!currentView.isActive(self)) {
            logger.warn("{} is trying to send messages {}, but is not active!", self, message);
            return Collections.emptyList();
        }
        return super.getReceiverList(message);
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(ForwardedMessage message) {
        // The same active-only rule as for leader-change messages applies before delegating to the
        // superclass.
        if (!currentView.isActive(self)) {
            logger.warn("{} is trying to send messages {}, but is not active!", self, message);
            return Collections.emptyList();
        }
        return super.getReceiverList(message);
    }

    @Override
    public List<LocatedNodeIdentifier> getReceiverList(TOMMessage message) {
        // Any kind of membership in the current view is enough here, the loosest of the role
        // checks.
        if (!currentView.isAnyMember(self)) {
            logger.warn("{} is trying to send messages {}, but is neither active nor passive!", self, message);
            return Collections.emptyList();
        }
        switch (message.getReqType()) {
            case OPTIMIZATION:
                // OPTIMIZATION requests go to getAllOthers, while every other request type falls
                // back to the superclass routing.
                return currentView.getAllOthers();
            default:
                return super.getReceiverList(message);
        }
    }

    @Override
    protected ReconfigurableStandbyGroupView nextCoordinatedView(final int coordinationEpoch) {
        // Derives the next coordinated view from the inherited currentView for the given epoch.
        return this.currentView.nextGroupCoordination(coordinationEpoch);
    }

}
