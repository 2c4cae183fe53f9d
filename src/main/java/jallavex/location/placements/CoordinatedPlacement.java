/*
 * Placement that also names a coordinator node.
 */
package jallavex.location.placements;

import jallavex.identity.NodeIdentifier;

public interface CoordinatedPlacement extends Placement {

	NodeIdentifier getCoordinator();

}
