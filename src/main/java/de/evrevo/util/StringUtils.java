/*
 * Formats located nodes as one comma-separated string of each node's name followed by its location
 * identity in parentheses, e.g. "n1 (l1), n2 (l2)"; an empty list yields an empty string.
 */
package de.evrevo.util;

import jallavex.location.LocatedNode;

import java.util.List;
import java.util.stream.Collectors;

public class StringUtils {

    public static String shortLocatedNodeList(List<LocatedNode> nodes) {
        return nodes.stream().map(e -> e.getNode().getName() + " (" + e.getLocation().identify() + ")").collect(Collectors.joining(", "));
    }

}
