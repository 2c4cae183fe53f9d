/*
 * A concrete view of remote nodes that is never changed in place: occupy and both nextCoordination
 * variants build a new DefaultFlexibleView from this one's fields. Only self changes when
 * occupying, while advancing the coordination also re-derives the fault tolerance from the current
 * node count. Equality ignores which node occupies the view.
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;
import java.util.Objects;

public class DefaultFlexibleView
  extends AbstractFlexibleView<DefaultFlexibleView, RemoteNodeIdentifier>
  implements GenericFlexibleView<DefaultFlexibleView, RemoteNodeIdentifier> {

  private static final long serialVersionUID = 6532505908896358704L;

  public DefaultFlexibleView(
      int index,
      RemoteNodeIdentifier self,
      List<RemoteNodeIdentifier> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    super(index, self, nodes, faultTolerance, coordination);
  }

  /**
   * Hands back this instance typed as DefaultFlexibleView to satisfy the self-typed parameter V.
   */
  @Override
  protected DefaultFlexibleView self() {
    return this;
  }
  
  @Override
  public DefaultFlexibleView occupy(RemoteNodeIdentifier node) {
    // Index, nodes, fault tolerance and coordination are the same references, so the result
    // compares equal to this view even though its self differs.
    return new DefaultFlexibleView(
        this.index,
        node,
        this.nodes,
        this.faultTolerance,
        this.coordination);
  }

  @Override
  public DefaultFlexibleView construct(
      int index,
      RemoteNodeIdentifier self,
      List<RemoteNodeIdentifier> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    return new DefaultFlexibleView(index, self, nodes, faultTolerance, coordination);
  }
  
  @Override
  public DefaultFlexibleView nextCoordination(int coordinationEpoch) {
    // Index, self and nodes are kept; derive receives the node count (4 for a four-node view), and
    // the coordination moves to the given epoch over the same node list.
    return new DefaultFlexibleView(
        this.index,
        this.self,
        this.nodes,
        this.faultTolerance.derive(this.nodes.size()),
        this.coordination.nextCoordination(coordinationEpoch, this.nodes));
  }

  /**
   * The coordinator is named directly here, so no node list is handed to the coordination.
   */
  @Override
  public DefaultFlexibleView nextCoordination(NodeIdentifier coordinator) {
    return new DefaultFlexibleView(
        this.index,
        this.self,
        this.nodes,
        this.faultTolerance.derive(this.nodes.size()),
        this.coordination.nextCoordination(coordinator));
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) { return true; }
    // Because of instanceof, a FlexibleView with identical fields is never equal to this view.
    if (!(o instanceof DefaultFlexibleView)) { return false; }
    DefaultFlexibleView other = (DefaultFlexibleView) o;
    return this.index == other.index &&
        Objects.equals(this.nodes, other.nodes) &&
        Objects.equals(this.faultTolerance, other.faultTolerance) &&
        Objects.equals(this.coordination, other.coordination);
  }

}
