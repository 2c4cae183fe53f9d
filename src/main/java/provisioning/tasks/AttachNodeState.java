/*
 * Contract for a serializable attach proposal: issuer, target view, optimization iteration and
 * action index.
 */
package provisioning.tasks;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

public interface AttachNodeState extends Serializable {

    NodeIdentifier getIssuer();
    ReconfigurableStandbyGroupView getView();
    int getOptimizationIteration();
    int getActionIndex();

}
