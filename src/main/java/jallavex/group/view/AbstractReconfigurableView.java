package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.LocatedNodeIdentifier;

import java.util.List;

/**
 * Located view whose nodes are of type {@link LocatedNodeIdentifier}.
 * 
 * @param <V> The type of the view (self)
 * @param <S> The type of the nodes within the view
 */
public abstract class AbstractReconfigurableView<V extends AbstractReconfigurableView<V, S>, S extends LocatedNodeIdentifier>
  extends AbstractLocatedView<V, S> {

  /**
   * Changing this value makes previously serialized views of this class unreadable.
   */
  private static final long serialVersionUID = 4009050990733586875L;

  /**
   * Only forwards to AbstractLocatedView and adds no state, so the located view's rules for self,
   * nodes and ordering apply unchanged.
   */
  public AbstractReconfigurableView(int index, S self, List<S> nodes, AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    super(index, self, nodes, faultTolerance, coordination);
  }

}
