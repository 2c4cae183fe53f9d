/*
 * Enumerates candidate coordinated placements from a group view. The quorum size is the number of
 * active nodes minus the tolerated faults. Each location subset of that size is filled with the
 * nodes that the active and passive placements hold there. Subsets that don't yield exactly one
 * node per location are dropped. Each kept deployment is then emitted once for every node as
 * coordinator.
 */
package jallavex.location.placements;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This generator iterates over all possible node-deployments (location-variant) and constructs all possible bijective placements.
 * Additionally, it creates a set of coordinated placements, containing all nodes of the bijective placement as coordinator.
 */
public class CoordinatedPlacementGenerator {

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	protected final ReconfigurableStandbyGroupView view;
	
	public CoordinatedPlacementGenerator(ReconfigurableStandbyGroupView view) {
		this.view = view;
	}

	public List<CoordinatedPlacement> generatePossiblePlacements() {
		List<CoordinatedPlacement> result = new ArrayList<>();
		
		// collect available locations
		Set<LocationIdentifier> allLocations = new HashSet<>(this.view.getLocations());
		this.logger.debug("Collected {} possible locations: {}", allLocations.size(), allLocations);
		
		// collect all nodes
		int quorumMemberCount = this.view.getActiveNodeCount() - this.view.getFaultTolerance().getToleratedFaults();
		Placement activePlacement = this.view.getActivePlacement();
		Placement passivePlacement = this.view.getPassivePlacement();
		
		// locations allowed for the consortium
		Set<Set<LocationIdentifier>> locationSubsets = this.getSubsetsOfAvailableLocations(quorumMemberCount, allLocations);
		this.logger.debug("Collected {} possible placements: {}", locationSubsets.size(), locationSubsets);

		// create node-deployments of the consortium
		for (Set<LocationIdentifier> subset : locationSubsets) {
			
			// create node-deployment
			Placement placement = new BijectivePlacement();
			// A location is looked up in both placements; if both hold a node there, the second
			// addNode hits the same location and throws IllegalArgumentException.
			for (LocationIdentifier location : subset) {
				if (activePlacement.containsLocation(location)) {
					placement.addNode(activePlacement.getNode(location));
				}
				if (passivePlacement.containsLocation(location)) {
					placement.addNode(passivePlacement.getNode(location));
				}
			}
			
			// Locations with no node leave the placement short, and such subsets are skipped. For
			// example, a 3-location subset with one empty location gives 2 nodes and produces
			// nothing.
			if (placement.getNodeCount() == quorumMemberCount) {
				
				// create the coordinated placements for each possible coordinator
				for (NodeIdentifier coordinator : placement.getNodes()) {
					result.add(new CoordinatedBijectivePlacement(placement, coordinator));
				}
			}
		}
				
		return result;
	}
	
	/**
	 * Collects subsets into a HashSet of sets, so an identical subset is stored only once. A size
	 * larger than the number of locations yields an empty result, and a size of 0 yields one empty
	 * set.
	 */
	public Set<Set<LocationIdentifier>> getSubsetsOfAvailableLocations(int subsetSize, Set<LocationIdentifier> locations) {
		Set<Set<LocationIdentifier>> result = new HashSet<Set<LocationIdentifier>>();
		
		this.subsetRecursion(new ArrayList<>(locations), subsetSize, new HashSet<>(), 0, result);
		
		return result;
	}
	
	/**
	 * Backtracking search: each level tries candidates from listIndex onward and recurses from i +
	 * 1, so each combination is built once in list order. For example, [A, B, C] with size 2 gives
	 * {A,B}, {A,C} and {B,C}.
	 */
	private void subsetRecursion(List<LocationIdentifier> locations, int subsetSize,
			Set<LocationIdentifier> partialSet, int listIndex, Set<Set<LocationIdentifier>> result) {
		
		if (partialSet.size() == subsetSize) {
			// A copy is stored because partialSet is changed again as the search backs out.
			result.add(new HashSet<>(partialSet));
			return;
		}
		
		for (int i = listIndex; i < locations.size(); i++) {
			LocationIdentifier candidate = locations.get(i);
			partialSet.add(candidate);
			this.subsetRecursion(locations, subsetSize, partialSet, i + 1, result);
			// Removing the candidate restores partialSet, so the next loop iteration starts from
			// the same prefix.
			partialSet.remove(candidate);
		}
	}
}
