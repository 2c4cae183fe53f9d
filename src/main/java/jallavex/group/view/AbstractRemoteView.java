package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;

/**
 * Flexible view whose nodes are of type {@link RemoteNodeIdentifier}.
 *
 * @param <V> The type of the view (self)
 * @param <S> The type of the nodes within the view
 */
public abstract class AbstractRemoteView<V extends AbstractRemoteView<V, S>, S extends RemoteNodeIdentifier>
  extends AbstractFlexibleView<V, S> implements GenericRemoteView<V, S> {
  
  private static final long serialVersionUID = 4009050990733586875L;
  
  /**
   * Only forwards to AbstractFlexibleView and adds no state; subclasses supply self(), construct
   * and occupy for the concrete view type.
   */
  public AbstractRemoteView(
      int index,
      S self,
      List<S> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    super(index, self, nodes, faultTolerance, coordination);
  }

}
