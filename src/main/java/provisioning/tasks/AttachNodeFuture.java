/*
 * Future for one attach request, remembering the requesting node and its proposed state; its name
 * is "AttachNode" followed by that node's identifier.
 */
package provisioning.tasks;

import jallavex.identity.NodeIdentifier;

import provisioning.common.ProvisioningFuture;

public class AttachNodeFuture extends ProvisioningFuture<AttachNodeResult> {

    protected final NodeIdentifier initiator;
    protected final AttachNodeState proposal;

    public AttachNodeFuture(final NodeIdentifier initiator, final AttachNodeState proposal) {
        super("AttachNode" + initiator.getIdentifier());
        this.initiator = initiator;
        this.proposal = proposal;
    }

    public NodeIdentifier getInitiator() {
        return this.initiator;
    }

    public AttachNodeState getProposal() {
        return this.proposal;
    }

    @Override
    public void interrupt() {}

}
