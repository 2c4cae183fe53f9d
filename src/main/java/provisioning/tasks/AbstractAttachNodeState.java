/*
 * Serializable attach proposal carrying the issuing node, the target group view, the optimization
 * iteration and the action index. The hash covers everything except the issuer, so equal proposals
 * from different nodes hash alike.
 */
package provisioning.tasks;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;

public class AbstractAttachNodeState implements AttachNodeState {

    private static final long serialVersionUID = 742365148109806402L;

    protected final NodeIdentifier issuer;
    protected final ReconfigurableStandbyGroupView view;
    protected final int optimizationIteration;
    protected final int actionIndex;

    public AbstractAttachNodeState(final NodeIdentifier issuer, final ReconfigurableStandbyGroupView view, final int optimizationIteration, final int actionIndex) {
        this.issuer = issuer;
        this.view = view;
        this.optimizationIteration = optimizationIteration;
        this.actionIndex = actionIndex;
    }

    public NodeIdentifier getIssuer() {
        return this.issuer;
    }

    public ReconfigurableStandbyGroupView getView() {
        return this.view;
    }

    public int getOptimizationIteration() {
        return this.optimizationIteration;
    }

    public int getActionIndex() {
        return this.actionIndex;
    }

    @Override
    public int hashCode() {
        // Combines the fields with multiplier 37 from seed 17: with view hash h, iteration 0 and
        // index 0, the result is 37 × 37 × (629 + h). A null view throws here.
        int result = 17;
        result = 37 * result + this.view.hashCode();
        result = 37 * result + this.optimizationIteration;
        result = 37 * result + this.actionIndex;
        return result;
    }

    @Override
    public String toString() {
        // Prints the view's digest rather than the whole view.
        return String.format("%s (View:%s, OptimizationIteration:%d, ActionIndex:%d)", getClass().getSimpleName(), this.view.digest(), this.optimizationIteration, this.actionIndex);
    }

}
