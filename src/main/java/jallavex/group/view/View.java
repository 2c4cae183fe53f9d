/*
 * Group view typed with plain NodeIdentifier members instead of remote ones.
 */
package jallavex.group.view;

import jallavex.identity.NodeIdentifier;

public interface View extends GenericView<View, NodeIdentifier> {}
