/*
 * A view of remote nodes that behaves the same way as DefaultFlexibleView but is a separate type.
 * Every operation returns a fresh FlexibleView: occupy swaps self, and each nextCoordination call
 * re-derives the fault tolerance from the node count and advances the coordination. equals
 * compares index, nodes, fault tolerance and coordination, but not self.
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.NodeIdentifier;
import jallavex.identity.RemoteNodeIdentifier;

import java.util.List;
import java.util.Objects;

public class FlexibleView
  extends AbstractFlexibleView<FlexibleView, RemoteNodeIdentifier>
  implements GenericFlexibleView<FlexibleView, RemoteNodeIdentifier> {

  private static final long serialVersionUID = 6532505908896358704L;

  public FlexibleView(
      int index,
      RemoteNodeIdentifier self,
      List<RemoteNodeIdentifier> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    super(index, self, nodes, faultTolerance, coordination);
  }

  @Override
  protected FlexibleView self() {
    return this;
  }

  @Override
  public FlexibleView construct(
      int index,
      RemoteNodeIdentifier self,
      List<RemoteNodeIdentifier> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    // Builds the view only from the arguments; nothing from this instance is reused.
    return new FlexibleView(index, self, nodes, faultTolerance, coordination);
  }

  @Override
  public FlexibleView occupy(RemoteNodeIdentifier node) {
    // Only the occupying node changes, so the new view still equals this one under equals.
    return new FlexibleView(
        this.index,
        node,
        this.nodes,
        this.faultTolerance,
        this.coordination);
  }

  @Override
  public FlexibleView nextCoordination(int coordinationEpoch) {
    // For a view of 7 nodes, derive(7) is called, and the coordination advances to
    // coordinationEpoch over those same 7 nodes.
    return new FlexibleView(
        this.index,
        this.self,
        this.nodes,
        this.faultTolerance.derive(this.nodes.size()),
        this.coordination.nextCoordination(coordinationEpoch, this.nodes));
  }

  /**
   * The next coordination follows the named coordinator rather than an epoch, yet the fault
   * tolerance is still re-derived from the node count.
   */
  @Override
  public FlexibleView nextCoordination(NodeIdentifier coordinator) {
    return new FlexibleView(
        this.index,
        this.self,
        this.nodes,
        this.faultTolerance.derive(this.nodes.size()),
        this.coordination.nextCoordination(coordinator));
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) { return true; }
    // A DefaultFlexibleView is a sibling type, so it fails this check even when its fields match.
    if (!(o instanceof FlexibleView)) { return false; }
    FlexibleView other = (FlexibleView) o;
    return this.index == other.index &&
        Objects.equals(this.nodes, other.nodes) &&
        Objects.equals(this.faultTolerance, other.faultTolerance) &&
        Objects.equals(this.coordination, other.coordination);
  }

}
