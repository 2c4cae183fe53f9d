/*
 * Defines the contract for producing the list of candidate placements to evaluate.
 */
package jallavex.location.placements;

import java.util.List;

public interface PlacementGenerator {

    List<? extends Placement> generatePossiblePlacements();

}
