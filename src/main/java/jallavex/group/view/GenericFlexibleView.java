package jallavex.group.view;

import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.views.LegacyView;

import java.net.InetSocketAddress;

/**
 * Generic interface for a view that is also a {@link LegacyView},
 * so it may be used interchangeably with the {@link LegacyView}.
 * 
 * @param <V> The type of the view
 * @param <I> The type of the nodes within the view 
 */
public interface GenericFlexibleView<V extends GenericFlexibleView<V, I>, I extends RemoteNodeIdentifier>
  extends GenericCoordinatedView<V, I>, LegacyView {

  @Override
  public I getNode(NodeIdentifier node);

  /**
   * Deprecated legacy accessors stay so the view can be passed wherever a LegacyView is expected.
   * Prefer getIndex and getNodeCount, declared beside them.
   */
  @Deprecated
  @Override
  public int getId();

  @Override
  public int getIndex();

  @Deprecated
  @Override
  public int getN();

  @Override
  public int getNodeCount();

  @Deprecated
  @Override
  public int getF();

  @Deprecated
  @Override
  public int[] getProcesses();

  @Deprecated
  @Override
  public int getPos(int process);

  @Deprecated
  @Override
  public boolean isMember(int process);

  @Deprecated
  @Override
  public InetSocketAddress getAddress(int process);

}
