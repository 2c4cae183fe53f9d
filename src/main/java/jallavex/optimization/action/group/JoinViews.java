/*
 * Serializable lookup of join views by node: contains tests for a node, and getJoinView returns
 * its ReconfigurableStandbyGroupView.
 */
package jallavex.optimization.action.group;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

/**
 * Interface to retrieve join views.
 */
public interface JoinViews extends Serializable {

    boolean contains(NodeIdentifier nodeId);

    ReconfigurableStandbyGroupView getJoinView(NodeIdentifier location);

}
