package jallavex.group.management;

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
import jallavex.reconfiguration.ViewController;
import jallavex.reconfiguration.util.TOMConfiguration;
import jallavex.reconfiguration.views.LegacyView;
import jallavex.reconfiguration.views.ViewStorage;

import java.net.SocketAddress;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.List;

/**
 * Interface used to manage a group.
 *
 * @param <G> {@linkplain GenericGroupView} type
 * @param <V> {@linkplain GenericFlexibleView} type
 * @param <I> {@linkplain RemoteNodeIdentifier} type
 */
public interface GroupManager<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier> extends ViewController {

    NodeIdentifier getNodeIdentifier();

    GroupViewIndex getIndex();

    FaultTolerance getFaultTolerance();

    GroupCoordination getGroupCoordination();

    /**
     * Resolves the nodes a message should be sent to. The implementations here either return an
     * empty list, so nothing is sent, or throw UncheckedJallaVexException for message kinds they
     * cannot route.
     */
    List<I> getReceiverList(SystemMessage message);

    int[] getReceiver(SystemMessage message);

    /**
     * Narrows the ViewController return types to the group view type G, so callers get the typed
     * view without casting.
     */
    @Override
    G getCurrentView();

    @Override
    G getLastView();

    PrivateKey getPrivateKey();

    PublicKey getPublicKey(final NodeIdentifier sender);

    /**
     * Deprecated members remain to satisfy ViewController. Typed code uses getViewStorage and
     * getConfiguration instead.
     */
    @Override
    @Deprecated
    ViewStorage getViewStore();

    GroupViewStorage<G, V, I> getViewStorage();

    @Override
    @Deprecated
    SocketAddress getRemoteAddress(int id);

    @Override
    @Deprecated
    void reconfigureTo(LegacyView v);

    void establish(G view);

    @Override
    @Deprecated
    TOMConfiguration getStaticConf();

    FlexibleConfiguration getConfiguration();

    @Override
    @Deprecated
    boolean isCurrentViewMember(int id);

    @Override
    @Deprecated
    int getCurrentViewId();

    @Override
    @Deprecated
    int getCurrentViewF();

    @Override
    @Deprecated
    int getCurrentViewN();

    @Override
    @Deprecated
    int getCurrentViewPos(int id);

    @Override
    @Deprecated
    int[] getCurrentViewProcesses();

}
