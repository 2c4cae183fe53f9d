package jallavex.group.management;

import jallavex.UncheckedJallaVexException;
import jallavex.communication.SystemMessage;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.GenericGroupView;
import jallavex.group.GroupViewIndex;
import jallavex.group.coordination.GroupCoordination;
import jallavex.group.storage.GroupViewStorage;
import jallavex.group.view.GenericFlexibleView;
import jallavex.group.view.faults.FaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.util.TOMConfiguration;
import jallavex.reconfiguration.views.LegacyView;
import jallavex.reconfiguration.views.ViewStorage;
import jallavex.tom.util.LegacyUtil;

import java.io.IOException;
import java.net.SocketAddress;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.InvalidKeySpecException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract group manager that implements methods which are applicable to client
 * and replica managers
 *
 * @param <G> Type of the group
 * @param <V> Type of the flexible view
 * @param <I> Type of the remote identifier which is used for identification of
 *            group members
 */
public abstract class AbstractGroupManager<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
		implements GroupManager<G, V, I> {

	/** Logger of the group manager */
	protected final Logger logger;
	/** Identifier of this process */
	protected final NodeIdentifier simpleSelf;
	/** Identifier of this process with all additional information */
	protected final I self;
	/** FlexibleConfiguration of the process definining weight and group */
	protected final FlexibleConfiguration configuration;
	/** Private key corresponding to this process */
	protected final PrivateKey privateKey;
	/** Storage enabling persistence, archive and retrieval of views */
	protected final GroupViewStorage<G, V, I> viewStorage;
	/** Active view this group manager is working with */
	protected G currentView;
	/** Last installed view */
	protected G lastView;
	/** Current fault tolerance model */
	protected FaultTolerance faultTolerance;
	/** Current coordination model */
	protected GroupCoordination coordination;

	/**
	 * Creates new {@link AbstractGroupManager}
	 *
	 * @param self          Identifier of this process
	 * @param configuration FlexibleConfiguration with process definining weight and
	 *                      group
	 * @param storage       Storage enabling persistence, archive and retrieval of
	 *                      views
	 */
	public AbstractGroupManager(final NodeIdentifier self, final FlexibleConfiguration configuration,
			final GroupViewStorage<G, V, I> storage) {
		// The configuration must belong to this process; a mismatch fails before any key or view
		// is loaded.
		if (!configuration.getStaticConfiguration().getIdentifier().equals(self)) {
			throw new IllegalStateException("Wrong configuration for process!");
		}
		// The logger name carries the node identifier, so several managers in one JVM log under
		// separate names.
		this.logger = LoggerFactory.getLogger(getClass().getCanonicalName() + self.getIdentifier());
		this.simpleSelf = self;
		this.configuration = configuration;
		try {
			// A manager cannot exist without its private key; any load failure becomes an
			// unchecked exception.
			this.privateKey = configuration.getKeyLoader().loadPrivateKey();
		} catch (NoSuchAlgorithmException | InvalidKeySpecException | IOException cause) {
			throw new UncheckedJallaVexException("Could not load private key!");
		}
		this.viewStorage = storage;

		G initialView = null;
		// A stored view is read only when resuming is configured; a null result from storage falls
		// back to the initial view below.
		if (configuration.getGroupConfiguration().isResumePreviousView()) {
			initialView = viewStorage.readGroupView();
			logger.info("Resumed previous view: {}", initialView);
		}
		if (initialView == null) {
			initialView = viewStorage.getInitialView();
			logger.info("Loaded initial view: {}", initialView);
		}

		// The full identifier of this process is taken from the chosen initial view, so this
		// process is expected to be a node of that view.
		this.self = initialView.getNode(self);
		// Fault tolerance and coordination are taken once from the initial view; establish does
		// not update either field.
		this.faultTolerance = initialView.getView().getFaultTolerance();
		this.coordination = initialView.getView().getCoordination();
		establish(initialView);
	}

	@Override
	public int[] getReceiver(final SystemMessage message) {
		return LegacyUtil.getLegacyArray(getReceiverList(message));
	}

	@Override
	public NodeIdentifier getNodeIdentifier() {
		return this.simpleSelf;
	}

	@Override
	public FlexibleConfiguration getConfiguration() {
		return this.configuration;
	}

	@Override
	public GroupViewIndex getIndex() {
		return this.currentView.getIndex();
	}

	@Override
	public FaultTolerance getFaultTolerance() {
		return this.faultTolerance;
	}

	@Override
	@Deprecated // switch function to getViewStorage
	public ViewStorage getViewStore() {
		return getViewStorage();
	}

	@Override
	public GroupViewStorage<G, V, I> getViewStorage() {
		return this.viewStorage;
	}

	@Override
	public PrivateKey getPrivateKey() {
		return this.privateKey;
	}

	@Override
	public PublicKey getPublicKey(NodeIdentifier node) {
		// The key is looked up only in the current view, not in lastView.
		return this.currentView.getNode(node).getPublicKey();
	}

	@Override
	public G getCurrentView() {
		return this.currentView;
	}

	@Override
	public G getLastView() {
		return this.lastView;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void establish(final G view) {
		// The last view is only updated if the new view is different regarding the
		// index
		if (this.lastView == null || !this.lastView.getIndex().equals(view.getIndex())) {
			// On the first establish, currentView is still null, so lastView remains null.
			// Re-establishing a view with the same index keeps the earlier lastView.
			this.lastView = this.currentView;
		}
		// The view is occupied by this process before it is stored, and it is stored on every
		// call, including same-index calls.
		this.currentView = (G) view.occupy(this.self);
		this.viewStorage.storeGroupView(this.currentView);
	}

	@Override
	@Deprecated // switch function to getCurrentView().getAddress(id)
	public SocketAddress getRemoteAddress(final int id) {
		return getCurrentView().getAddress(id);
	}

	@Override
	public GroupCoordination getGroupCoordination() {
		return this.coordination;
	}

	@Override
	@Deprecated // switch function to establish(G newView)
	public void reconfigureTo(final LegacyView newView) {
		// The legacy entry point accepts only group views; any other LegacyView is rejected before
		// the cast.
		if (!(newView instanceof GenericGroupView)) {
			throw new IllegalArgumentException("View must be a group view!");
		}
		@SuppressWarnings("unchecked")
		G castet = (G) newView;
		establish(castet);
	}

	@Override
	@Deprecated // switch function to getConfiguration()
	public TOMConfiguration getStaticConf() {
		return getConfiguration();
	}

	@Override
	@Deprecated // switch function to getCurrentView().isMember(id)
	public boolean isCurrentViewMember(final int id) {
		return getCurrentView().isMember(id);
	}

	@Override
	@Deprecated // switch function to getCurrentView().getId()
	public int getCurrentViewId() {
		return getCurrentView().getId();
	}

	@Override
	@Deprecated // switch function to getCurrentView().getF()
	public int getCurrentViewF() {
		return getCurrentView().getF();
	}

	@Override
	@Deprecated // switch function to getCurrentView().getN()
	public int getCurrentViewN() {
		return getCurrentView().getN();
	}

	@Override
	@Deprecated // switch function to getCurrentView().getPos(id)
	public int getCurrentViewPos(final int id) {
		return getCurrentView().getPos(id);
	}

	@Override
	@Deprecated // switch function to getCurrentView().getProcesses()
	public int[] getCurrentViewProcesses() {
		return getCurrentView().getProcesses();
	}
}
