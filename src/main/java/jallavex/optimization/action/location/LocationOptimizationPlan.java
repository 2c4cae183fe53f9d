/*
 * Describes a location optimization plan by its state, the group view it starts from, the located
 * nodes to provision and the system latencies.
 */
package jallavex.optimization.action.location;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.optimization.action.OptimizationPlan;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.state.LocationOptimizationState;

import java.util.List;

public interface LocationOptimizationPlan extends OptimizationPlan {

    LocationOptimizationState getState();

    ReconfigurableStandbyGroupView getCurrentView();

    List<LocatedNodeIdentifier> getNodesToProvision();

    SystemLatencies getLatencies();

}
