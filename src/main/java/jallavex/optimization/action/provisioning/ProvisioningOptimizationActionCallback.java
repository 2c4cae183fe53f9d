/*
 * Callback invoked after a provisioning action has run, together with the consensus instance the
 * action belongs to.
 */
package jallavex.optimization.action.provisioning;

import jallavex.optimization.action.ActionCallback;

public interface ProvisioningOptimizationActionCallback extends ActionCallback
{
    void onActionExecuted(ProvisioningOptimizationAction action, int consensusInstance);
}
