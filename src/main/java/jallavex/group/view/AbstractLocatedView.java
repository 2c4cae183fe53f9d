/*
 * Located views whose placement puts each member node at its own location, with the view's current
 * coordinator as the placement's coordinator.
 */
package jallavex.group.view;

import jallavex.group.coordination.GroupCoordination;
import jallavex.group.view.faults.AppliedFaultTolerance;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.location.LocatedNode;
import jallavex.location.placements.CoordinatedBijectivePlacement;
import jallavex.location.placements.CoordinatedPlacement;

import java.util.List;

public abstract class AbstractLocatedView<V extends AbstractLocatedView<V, I>, I extends LocatedNodeIdentifier>
        extends AbstractRemoteView<V, I> implements GenericLocatedView<V, I> {
    private static final long serialVersionUID = 4009050990733586875L;

    public AbstractLocatedView(int index, I self, List<I> nodes, AppliedFaultTolerance faultTolerance,
                               GroupCoordination coordination) {
        super(index, self, nodes, faultTolerance, coordination);
    }

    @Override
    public CoordinatedPlacement getPlacement() {
        // A fresh placement is built on every call, and nodes are added in view order.
        CoordinatedPlacement result = new CoordinatedBijectivePlacement(this.getCoordinator());
        for (I node: this.nodes) {
            result.addNode(new LocatedNode(node, node.getLocation()));
        }
        return result;
    }

}
