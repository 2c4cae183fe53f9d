/*
 * Contract for a serializable step that, given the current standby group view, yields an
 * optimization action.
 */
package jallavex.location.management.exploration.instructions;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.optimization.action.OptimizationAction;

import java.io.Serializable;

public interface Instruction extends Serializable {
    public OptimizationAction getAction(ReconfigurableStandbyGroupView current);
}
