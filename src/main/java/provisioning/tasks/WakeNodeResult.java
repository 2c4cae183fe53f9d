/*
 * Serializable outcome of a wake request whose payload is the agreed location optimization plan;
 * its toString shows the plan on success or marks failure.
 */
package provisioning.tasks;

import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.AbstractOptimizationResult;

public class WakeNodeResult extends AbstractOptimizationResult<LocationOptimizationPlan> implements ProvisionResult {

    private static final long serialVersionUID = 8555079105836351586L;

    public WakeNodeResult() {}

    public WakeNodeResult(final LocationOptimizationPlan result) {
        super(result);
    }

    @Override
    protected WakeNodeResult checkAndCastOtherForEquals(final Object other) {
        // Any object that is not a WakeNodeResult, null included, yields null for the base class's
        // equality handling.
        if (other == null || !(other instanceof WakeNodeResult))
            return null;
        return (WakeNodeResult) other;
    }

    @Override
    public String toString() {
        if (wasSuccessful())
            return String.format("%s (SUCCESS): %s", getClass().getSimpleName(), this.result.toString());
        else
            return String.format("%s (FAILURE)", getClass().getSimpleName());
    }

}
