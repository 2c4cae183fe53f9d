/*
 * Extends the legacy view store with typed store and read operations for group views and a way to
 * build the initial group view.
 */
package jallavex.group.storage;

import jallavex.group.GenericGroupView;
import jallavex.group.view.GenericFlexibleView;
import jallavex.identity.RemoteNodeIdentifier;
import jallavex.reconfiguration.views.ViewStorage;

public interface GroupViewStorage<G extends GenericGroupView<V, I>, V extends GenericFlexibleView<V, I>,
        I extends RemoteNodeIdentifier> extends ViewStorage {
    boolean storeGroupView(G view);
    G readGroupView();
    G getInitialView();
}
