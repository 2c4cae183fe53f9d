package jallavex.group.management;

import jallavex.consensus.messages.ConsensusMessage;
import jallavex.group.GenericGroupView;
import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.optimization.message.OptimizationMessage;
import jallavex.reconfiguration.ReconfigureReply;
import jallavex.reconfiguration.ServerViewController;
import jallavex.reconfiguration.VMMessage;
import jallavex.state.message.StateManagementMessage;
import jallavex.statemanagement.SMMessage;
import jallavex.tom.core.TomLayer;
import jallavex.tom.core.messages.ForwardedMessage;
import jallavex.tom.core.messages.TOMMessage;
import jallavex.tom.leaderchange.LCMessage;

import java.util.List;

/**
 * Interface for all group managers used by replicas
 * 
 *
 * @param <G> Type of the group
 * @param <V> Type of the flexible view
 * @param <I> Type of the remote identifier which is used for identification of
 *            group members
 */
public interface GenericReplicaGroupManager<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		extends GroupManager<G, V, I>, ServerViewController {

	/**
	 * Overloads are chosen by the static type at the call site; a reference typed only as
	 * SystemMessage goes to the general SystemMessage overload instead.
	 */
	public List<I> getReceiverList(ConsensusMessage message);

	public List<I> getReceiverList(OptimizationMessage message);

	public List<I> getReceiverList(StateManagementMessage message);

	public List<I> getReceiverList(SMMessage message);

	public List<I> getReceiverList(LCMessage message);

	public List<I> getReceiverList(ForwardedMessage message);

	public List<I> getReceiverList(TOMMessage message);

	public List<I> getReceiverList(VMMessage message);

	/**
	 * Get the coordination that is defined for the given coordination epoch from
	 * when it will be the current coordination
	 * 
	 * @param coordinationEpoch Number of consensus round during which this
	 *                          coordination will be defined
	 * 
	 * @return GroupCoordination for the given coordination identifier for this
	 *         group manager
	 */
	public GroupCoordination nextCoordination(int coordinationEpoch);

	/**
	 * The legacy ServerViewController methods below are redeclared as deprecated, so that callers
	 * move to the group view and fault tolerance accessors.
	 */
	@Override
	@Deprecated // group managers do not use tom layer
	public void setTomLayer(TomLayer tomLayer);

	@Override
	@Deprecated
	public boolean isInCurrentView();

	@Override
	@Deprecated // switch function to LegacyUtil.getLegacyArray(getCurrentView().getOthers())
	public int[] getCurrentViewOtherAcceptors();

	@Override
	@Deprecated // switch function to LegacyUtil.getLegacyArray(getCurrentView().getNodes())
	public int[] getCurrentViewAcceptors();

	@Override
	@Deprecated // group managers do not have updates
	public boolean hasUpdates();

	@Override
	@Deprecated
	public void enqueueUpdate(TOMMessage up);

	@Override
	@Deprecated
	public byte[] executeUpdates(int cid);

	@Override
	@Deprecated
	public TOMMessage[] clearUpdates();

	@Override
	@Deprecated
	public boolean isInLastJoinSet(int id);

	@Override
	@Deprecated
	public void processJoinResult(ReconfigureReply r);

	/**
	 * The result depends on whether this node is a member of the current view, so it can change
	 * after a view is established.
	 */
	@Override
	@Deprecated
	public int getResponseQuorum();

	/**
	 * This is the same value as the majority quorum of the current fault tolerance model.
	 */
	@Override
	@Deprecated // switch function to getFaultTolerance().getMajorityQuorum()
	public int getTotalQuorum();

	@Override
	@Deprecated // switch function to getNodeIdentifier().getIdentifier()
	public int getSelf();
}
