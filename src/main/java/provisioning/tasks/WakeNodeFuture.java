/*
 * Future for one wake request, remembering the requesting node and its proposed optimization plan;
 * its name is "WakeNode" followed by that node's identifier.
 */
package provisioning.tasks;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.action.OptimizationPlan;

import provisioning.common.ProvisioningFuture;

public class WakeNodeFuture extends ProvisioningFuture<WakeNodeResult> {

    protected final NodeIdentifier initiator;
    protected final OptimizationPlan proposal;

    public WakeNodeFuture(final NodeIdentifier initiator, final OptimizationPlan proposal) {
        super("WakeNode" + initiator.getIdentifier());
        this.initiator = initiator;
        this.proposal = proposal;
    }

    public NodeIdentifier getInitiator() {
        return this.initiator;
    }

    public OptimizationPlan getProposal() {
        return this.proposal;
    }

    @Override
    public void interrupt() {}

}
