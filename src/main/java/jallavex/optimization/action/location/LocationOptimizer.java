package jallavex.optimization.action.location;

import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.provisioning.ProvisioningOptimizer;

/**
 * Combines group management and provisioning for location optimization.
 */
public interface LocationOptimizer extends GroupOptimizer, ProvisioningOptimizer {

}
