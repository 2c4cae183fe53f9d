package jallavex.group.management;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.SystemMessage;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.consensus.messages.ConsensusMessage;
import jallavex.consensus.messages.MessageFactory;
import jallavex.group.GenericGroupView;
import jallavex.group.coordination.GroupCoordination;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.reconfiguration.ReconfigureReply;
import jallavex.reconfiguration.VMMessage;
import jallavex.state.message.StateManagementMessage;
import jallavex.statemanagement.SMMessage;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.ForwardedMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCMessage;
import jallavex.tom.util.LegacyUtil;

import java.util.List;

/**
 * Abstract group manager for replicas
 * 
 *
 * @param <G> Type of the group
 * @param <V> Type of the flexible view
 * @param <I> Type of the remote identifier which is used for identification of
 *            group members
 */
public abstract class AbstractReplicaGroupManager<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		extends AbstractGroupManager<G, V, I> implements GenericReplicaGroupManager<G, V, I> {

	/**
	 * Creates new {@link AbstractReplicaGroupManager}
	 *
	 * @param self          Identifier of this process
	 * @param configuration FlexibleConfiguration with process definining weight and
	 *                      group
	 * @param storage       Storage enabling persistence, archive and retrieval of
	 *                      views
	 */
	public AbstractReplicaGroupManager(final NodeIdentifier self, final FlexibleConfiguration configuration,
			final GroupViewStorage<G, V, I> storage) {
		super(self, configuration, storage);
	}

	@Override
	public List<I> getReceiverList(SystemMessage message) {
		// The checks run in this order and the first matching type wins, so a class that is a
		// subtype of two listed types is routed by the earlier one.
		if (message instanceof ConsensusMessage) {
			return getReceiverList((ConsensusMessage) message);
		} else if (message instanceof OptimizationMessage) {
			return getReceiverList((OptimizationMessage) message);
		} else if (message instanceof StateManagementMessage) {
			return getReceiverList((StateManagementMessage) message);
		} else if (message instanceof SMMessage) {
			return getReceiverList((SMMessage) message);
		} else if (message instanceof LCMessage) {
			return getReceiverList((LCMessage) message);
		} else if (message instanceof ForwardedMessage) {
			return getReceiverList((ForwardedMessage) message);
		} else if (message instanceof TOMMessage) {
			return getReceiverList((TOMMessage) message);
		} else if (message instanceof VMMessage) {
			return getReceiverList((VMMessage) message);
		}
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public List<I> getReceiverList(ConsensusMessage message) {
		switch (message.getType()) {
		// Only the three type values listed here are routable; any other consensus message type
		// throws below.
		case MessageFactory.PROPOSE:
			// The propose message should be sent to all replicas
			return currentView.getNodes();
		case MessageFactory.WRITE:
		case MessageFactory.ACCEPT:
			// These messages should only be sent to other (all except this) replicas
			return currentView.getOthers();
		}
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public List<I> getReceiverList(StateManagementMessage message) {
		// The state requests and data go to the other replicas, and the timeout goes only to this
		// replica. Responses have no group-level receivers here, so they throw.
		switch (message.getType()) {
		case ConsensusIdRequest:
		case StateTransferRequest:
		case StateTransferDataMessage:
			// Message that are used for communication between replicas
			return currentView.getOthers();
		case StateTransferTimeoutMessage:
			// Timeout messages are only delivered to self
			return currentView.getSelfList();
		case ConsensusIdResponse:
		case StateTransferResponse:
			logger.error("Getting receivers for replies is not possible: {}", message);
			throw new UncheckedJallaVexException("Determing message receivers failed!");
		}
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public abstract List<I> getReceiverList(OptimizationMessage message);

	@Override
	public List<I> getReceiverList(ForwardedMessage message) {
		/* Forwarded messages have to be sent current coordinator */
		return currentView.getCoordinators();
	}

	@Override
	public List<I> getReceiverList(LCMessage message) {
		// The three types in the first group go to the other replicas and one type goes only to
		// self; any other type value throws.
		switch (message.getType()) {
		case 3:
		case 4:
		case 5:
			// Messages send between replicas while leader change
			return currentView.getOthers();
		case 8:
			// This message type is only delivered to self
			return currentView.getSelfList();
		}
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public List<I> getReceiverList(SMMessage message) {
		// The four types in the first group go to the other replicas and one type goes only to
		// self; any other type value throws.
		switch (message.getType()) {
		case 6:
		case 7:
		case 11:
		case 12:
			// All messages send between replicas
			return currentView.getOthers();
		case 8:
			// This message type is only delivered to self
			return currentView.getSelfList();
		}
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public List<I> getReceiverList(TOMMessage message) {
		// A replica never computes receivers for client traffic: every request type, reply and
		// reconfiguration type throws.
		switch (message.getReqType()) {
		case ORDERED_REQUEST:
		case UNORDERED_REQUEST:
		case UNORDERED_HASHED_REQUEST:
			logger.error("Getting receivers for client requests is not possible: {}", message);
			throw new UncheckedJallaVexException("Determing message receivers failed!");
		case REPLY:
			logger.error("Getting receivers for replies is not possible: {}", message);
			throw new UncheckedJallaVexException("Determing message receivers failed!");
		case RECONFIG:
		case ASK_STATUS:
		case STATUS_REPLY:
			logger.error("Sending reconfiguration messages is not possible: {}", message);
			throw new UncheckedJallaVexException("Determing message receivers failed!");
		}
		logger.error("Could not determine receiver for message: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public List<I> getReceiverList(final VMMessage message) {
		// VMMessages always throw here, whatever their content.
		logger.error("Sending reconfiguration messages is not possible: {}", message);
		throw new UncheckedJallaVexException("Determing message receivers failed!");
	}

	@Override
	public GroupCoordination nextCoordination(int coordinationEpoch) {
		// The next view is built and installed before its coordination is returned, so storage and
		// lastView are updated as a side effect of this call.
		G nextView = nextCoordinatedView(coordinationEpoch);
		establish(nextView);
		return nextView.getCoordination();
	}

	/**
	 * Generates next coordinated view with respect to the view already installed
	 * 
	 * @param coordinationEpoch consensus instance to start from which the returned
	 *                          view is responsible for coordination
	 * 
	 * @return next view containing coordination information
	 */
	protected abstract G nextCoordinatedView(int coordinationEpoch);

	@Override
	@Deprecated
	public void setTomLayer(TomLayer tomLayer) {
		// Apart from the error log, the given layer is ignored.
		logger.error("GroupManager does not use tom layer!");
	}

	@Override
	public boolean isInCurrentView() {
		return currentView.isMember(self);
	}

	@Override
	public int[] getCurrentViewOtherAcceptors() {
		return LegacyUtil.getLegacyArray(currentView.getOthers());
	}

	@Override
	public int[] getCurrentViewAcceptors() {
		return LegacyUtil.getLegacyArray(currentView.getNodes());
	}

	/** Logs warning for not used old reconfiguration */
	protected void logReconfigurationWarning() {
		// This is logged at error level on every call, so frequent legacy calls produce one entry
		// each.
		logger.error("GroupManager does not use support old reconfiguration!");
	}

	@Override
	public boolean hasUpdates() {
		// this method currently always returns false as new reconfiguration is used!
		logReconfigurationWarning();
		return false;
	}

	@Override
	public void enqueueUpdate(TOMMessage up) {
		// this method does nothing as new reconfiguration is used!
		logReconfigurationWarning();
	}

	@Override
	public byte[] executeUpdates(int cid) {
		// this method always returns an empty array as new reconfiguration is used!
		logReconfigurationWarning();
		return new byte[0];
	}

	@Override
	public TOMMessage[] clearUpdates() {
		// this method always returns an empty array as new reconfiguration is used!
		logReconfigurationWarning();
		return new TOMMessage[0];
	}

	@Override
	public boolean isInLastJoinSet(int id) {
		// Always false, because join sets belong to the old reconfiguration.
		logReconfigurationWarning();
		return false;
	}

	@Override
	public void processJoinResult(ReconfigureReply r) {
		// this method does nothing as new reconfiguration is used!
		logReconfigurationWarning();
	}

	@Override
	public int getResponseQuorum() {
		// A member waits for one fewer response than an outsider. For example, a majority quorum
		// of 3 gives 2 for a member and 3 for a non-member.
		if (currentView.isMember(self)) {
			return getFaultTolerance().getMajorityQuorum() - 1;
		} else {
			return getFaultTolerance().getMajorityQuorum();
		}
	}

	@Override
	public int getTotalQuorum() {
		return getFaultTolerance().getMajorityQuorum();
	}

	@Override
	public int getSelf() {
		// Only the numeric identifier is returned, without the remote details held in self.
		return self.getIdentifier();
	}
}
