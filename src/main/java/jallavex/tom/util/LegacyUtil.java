package jallavex.tom.util;

import jallavex.identity.NodeIdentifier;

import java.util.List;

/**
 * Converts node lists to the plain identifier arrays of the older interfaces.
 */
public class LegacyUtil {

	public static int[] getLegacyArray(List<? extends NodeIdentifier> nodes) {
		return nodes.stream().mapToInt(NodeIdentifier::getIdentifier).toArray();
	}
}
