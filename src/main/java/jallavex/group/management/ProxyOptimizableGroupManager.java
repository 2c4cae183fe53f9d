package jallavex.group.management;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.view.LocatedView;
import jallavex.identity.LocatedNodeIdentifier;

/**
 * {@linkplain GroupManager} for optimizing proxies.
 */
public interface ProxyOptimizableGroupManager extends GroupManager<ReconfigurableStandbyGroupView, LocatedView, LocatedNodeIdentifier> {}
