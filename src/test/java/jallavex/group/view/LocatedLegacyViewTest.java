/*
 * Checks that addNode and addAndRemoveNode of LocatedLegacyView return new views carrying the
 * added node's location, while the view they are called on keeps its members and locations. The
 * original is compared, as a whole and by its locations, with a freshly built equal view.
 */
package jallavex.group.view;

import static org.junit.jupiter.api.Assertions.assertEquals;

import jallavex.location.identity.LocationIdentifier;
import jallavex.location.identity.NumericalLocationIdentifier;

import java.net.InetSocketAddress;

import org.junit.jupiter.api.Test;

class LocatedLegacyViewTest {

	/** Adding a node builds a new view with the node's location; the view it was added to stays as it was. */
	@Test
	void addingANodeLeavesTheOriginalViewAsItWas() {
		LocatedLegacyView view = fourReplicas();
		LocationIdentifier location = new NumericalLocationIdentifier(4);

		LocatedLegacyView added = view.addNode(4, location, new InetSocketAddress("127.0.0.1", 11040));
		// Adds node 4 and removes node 3 in the same step.
		LocatedLegacyView swapped = view.addAndRemoveNode(4, location, new InetSocketAddress("127.0.0.1", 11040), 3);

		assertEquals(location, added.getLocation(4));
		assertEquals(location, swapped.getLocation(4));
		assertEquals(fourReplicas(), view);
		assertEquals(fourReplicas().getLocations(), view.getLocations());
	}

	private static LocatedLegacyView fourReplicas() {
		InetSocketAddress[] addresses = new InetSocketAddress[4];
		LocationIdentifier[] locations = new LocationIdentifier[4];
		for (int i = 0; i < 4; i++) {
			addresses[i] = new InetSocketAddress("127.0.0.1", 11000 + 10 * i);
			locations[i] = new NumericalLocationIdentifier(i);
		}
		// Replicas 0 to 3 on loopback ports 11000, 11010, 11020 and 11030, each at the numerical
		// location equal to its id.
		return new LocatedLegacyView(0, new int[] { 0, 1, 2, 3 }, 1, addresses, locations);
	}
}
