/*
 * Counts requests per node in a map from node to total, and reports per-node counts, the overall
 * total, the nodes with a positive count and a printable summary. countRequest funnels into
 * countRequests, which adds to the map. getCount and getTotalCount read the map back, and grouped
 * printing builds on getActiveNodes and getCount. Equality and hashing compare only the count map.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NodeRequestCounts implements Serializable {

	private static final long serialVersionUID = 6182200222120222034L;

	protected final Logger logger = LoggerFactory.getLogger(this.getClass());
	
	protected final Map<NodeIdentifier, Integer> counts = new HashMap<>();
	
	public NodeRequestCounts() {
		super();
	}
	
	public void countRequest(NodeIdentifier node) {
		countRequests(node, 1);
	}
	
	/**
	 * Nodes never counted read as 0, which also avoids unboxing a null from the map.
	 */
	public int getCount(NodeIdentifier node) {
		if (!counts.containsKey(node))
			return 0;
		
		return counts.get(node);
	}
	
	public int getTotalCount() {
		int totalCount = 0;
		for (Integer count : counts.values()) {
			totalCount += count;
		}
		
		return totalCount;
	}
	
	/**
	 * A missing node is first seeded with 0, so the first call stores the count itself; the count
	 * is added as given, so a negative value lowers the total.
	 */
	public void countRequests(NodeIdentifier node, int count) {
		if (!counts.containsKey(node))
			counts.put(node,0);
			
		counts.put(node, counts.get(node) + count);
	}
	
	public List<NodeIdentifier> getNodes() {
		return new ArrayList<>(counts.keySet());
	}
	
	/**
	 * Keeps only nodes whose count is above zero; nodes at zero or below are left out and trigger
	 * a debug message.
	 */
	public List<NodeIdentifier> getActiveNodes() {
		List<NodeIdentifier> result = new ArrayList<>();
		for (Map.Entry<NodeIdentifier, Integer> entry : counts.entrySet()) {
			if (entry.getValue() > 0)
				result.add(entry.getKey());
		}
		
		if (result.size() < counts.size())
			logger.debug("Counted only {} requests while {} clients were connected!", result.size(), counts.size());
		
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
        if (!(o instanceof NodeRequestCounts)) {
            return false;
        }

        NodeRequestCounts other = (NodeRequestCounts) o;
        return counts.equals(other.counts);
	}

	@Override
	public int hashCode() {
		return counts.hashCode();
	}
	
	public String print() {
		return print(true);
	}
	
	/**
	 * Accumulates the requests of the active nodes whose identifiers fall in the same block of
	 * 1000.
	 */
	class GroupedClient {
		int numRequests = 0;
		
		void addNumRequest(int numRequests) {
			this.numRequests += numRequests;
		}
	}
	
	/**
	 * Grouped output sums active nodes by identifier divided by 1000. For example, identifiers
	 * 1003 (5 requests) and 1017 (2) form group 1 with 7, labelled with the name of the client
	 * built from 1000. Ungrouped output lists every node, including zero counts, in map order.
	 */
	public String print(boolean grouped) {
		StringBuilder sb = new StringBuilder(String.format("%s (%d requests to %d clients)", this.getClass().getSimpleName(), getTotalCount(), counts.size()));
		if (counts.size() <= 0)
			return sb.toString();
		
		if (grouped) {
			Map<Integer, GroupedClient> groupedClients = new HashMap<Integer, GroupedClient>();
			for (NodeIdentifier client : getActiveNodes()) {
				int groupIdentifier = (client.getIdentifier() / 1000);
				if (!groupedClients.containsKey(groupIdentifier))
					groupedClients.put(groupIdentifier, new GroupedClient());
					
				groupedClients.get(groupIdentifier).addNumRequest(getCount(client));
			}
			
			List<Integer> groupIdentifiers = new ArrayList<>(groupedClients.keySet());
			// Sorting makes the grouped listing ascend by group regardless of the hash map's
			// order.
			Collections.sort(groupIdentifiers);
			
			sb.append(String.format(": [%s]", groupIdentifiers.stream().map(e -> (NodeIdentifier.client(e * 1000).getName() + ": " + groupedClients.get(e).numRequests)).collect(Collectors.joining(", "))));
		} else {
			sb.append(String.format(" : [%s]", counts.entrySet().stream().map(e -> (e.getKey().getName() + ": " + e.getValue())).collect(Collectors.joining(", "))));
		}
		
		return sb.toString();
	}
	
	@Override
	public String toString() {
		return String.format("%s (%d requests to %d clients)", this.getClass().getSimpleName(), getTotalCount(), counts.size());
	}
}
