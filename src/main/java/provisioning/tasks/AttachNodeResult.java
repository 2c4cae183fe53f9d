/*
 * Serializable outcome of an attach request whose payload is the agreed group view; its toString
 * distinguishes success from failure.
 */
package provisioning.tasks;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.optimization.action.provisioning.AbstractOptimizationResult;

public class AttachNodeResult extends AbstractOptimizationResult<ReconfigurableStandbyGroupView> implements ProvisionResult {

    private static final long serialVersionUID = 8555079105836351586L;

    public AttachNodeResult() {}

    public AttachNodeResult(final ReconfigurableStandbyGroupView result) {
        super(result);
    }

    @Override
    protected AttachNodeResult checkAndCastOtherForEquals(Object other) {
        // Any object that is not an AttachNodeResult, null included, yields null, which the base
        // class's equality handling receives.
        if (other == null || !(other instanceof AttachNodeResult))
            return null;
        return (AttachNodeResult) other;
    }

    @Override
    public String toString() {
        if (wasSuccessful())
            return String.format("%s (SUCCESS): %s", getClass().getSimpleName(), this.result.getIndex().toString());
        else
            return String.format("%s (FAILURE)", getClass().getSimpleName());
    }

}
