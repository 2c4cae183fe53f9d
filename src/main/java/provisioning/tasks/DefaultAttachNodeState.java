/*
 * Concrete attach proposal whose equality matches the inherited hash: two states are equal when
 * view, optimization iteration and action index match, regardless of issuer.
 */
package provisioning.tasks;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;

public class DefaultAttachNodeState extends AbstractAttachNodeState {

    private static final long serialVersionUID = 742365148109806402L;

    public DefaultAttachNodeState(final NodeIdentifier issuer, final ReconfigurableStandbyGroupView view, final int optimizationIteration, final int actionIndex) {
        super(issuer, view, optimizationIteration, actionIndex);
    }

    @Override
    public boolean equals(final Object o) {
        if (o == this)
            return true;
        else if (!(o instanceof DefaultAttachNodeState))
            return false;
        DefaultAttachNodeState other = (DefaultAttachNodeState) o;
        return this.view.equals(other.view)
            && this.optimizationIteration == other.optimizationIteration
            && this.actionIndex == other.actionIndex;
    }

}
