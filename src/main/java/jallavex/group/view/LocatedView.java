/*
 * A view of located nodes that is never changed in place: occupy and each nextCoordination call
 * build a new LocatedView from this one's fields. A one-argument constructor gives an empty view
 * with no fault tolerance and no coordination. Advancing the coordination re-derives the fault
 * tolerance from the node count and passes either an epoch with the node list or an explicit
 * coordinator. Equality leaves out self.
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.coordination.NoCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.group.view.faults.NoFaultTolerance;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public class LocatedView
  extends AbstractLocatedView<LocatedView, LocatedNodeIdentifier>
  implements GenericLocatedView<LocatedView, LocatedNodeIdentifier> {

  private static final long serialVersionUID = 6653696732761239705L;

  /**
   * Only the own node is given.
   */
  public LocatedView(LocatedNodeIdentifier self) {
    // This yields index -1, an empty node list, NoFaultTolerance with 0, and NoCoordination.
    this(-1, self, Collections.emptyList(), new NoFaultTolerance(0), new NoCoordination());
  }

  public LocatedView(
      int index,
      LocatedNodeIdentifier self,
      List<LocatedNodeIdentifier> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    super(index, self, nodes, faultTolerance, coordination);
  }

  @Override
  public LocatedView construct(
      int index,
      LocatedNodeIdentifier self,
      List<LocatedNodeIdentifier> nodes,
      AppliedFaultTolerance faultTolerance,
      GroupCoordination coordination) {
    // Fresh LocatedView made only from the arguments, with no fields taken from this instance.
    return new LocatedView(index, self, nodes, faultTolerance, coordination);
  }

  @Override
  protected LocatedView self() {
    return this;
  }

  @Override
  public LocatedView occupy(LocatedNodeIdentifier node) {
    // Swaps only self; the other four fields are the same references, so the result equals this
    // view.
    return new LocatedView(
        this.index,
        node,
        this.nodes,
        this.faultTolerance,
        this.coordination);
  }

  @Override
  public LocatedView nextCoordination(int coordinationEpoch) {
    // With 5 nodes, derive(5) gives the new fault tolerance, and the coordination advances to
    // coordinationEpoch over this.nodes; index and self stay.
    return new LocatedView(
        this.index,
        this.self,
        this.nodes,
        this.faultTolerance.derive(this.nodes.size()),
        this.coordination.nextCoordination(coordinationEpoch, this.nodes));
  }

  @Override
  public LocatedView nextCoordination(NodeIdentifier coordinator) {
    // The coordinator is passed directly, so unlike the epoch variant no node list reaches the
    // coordination.
    return new LocatedView(
        this.index,
        this.self,
        this.nodes,
        this.faultTolerance.derive(this.nodes.size()),
        this.coordination.nextCoordination(coordinator));
  }

  @Override
  public boolean equals(Object o) {
    if (o == this) { return true; }
    // Only LocatedView and its subclasses can be equal to this view; placement-bearing siblings of
    // other types never are.
    if (!(o instanceof LocatedView)) { return false; }
    LocatedView other = (LocatedView) o;
    return this.index == other.index &&
        Objects.equals(this.nodes, other.nodes) &&
        Objects.equals(this.faultTolerance, other.faultTolerance) &&
        Objects.equals(this.coordination, other.coordination);
  }

}
