/*
 * Tracks how many requests were counted for one node, with equality and hashing based only on the
 * node, so a set or map holds at most one counter per node whatever its count.
 */
package jallavex.optimization.latencies.measurement;

import jallavex.identity.NodeIdentifier;

public class NodeRequestCount {

	protected final NodeIdentifier node;
	protected int requestsCount;
	
	public NodeRequestCount(NodeIdentifier node) {
		this.node = node;
	}
	
	public NodeRequestCount(NodeIdentifier node, int requestsCount) {
		this.node = node;
		this.requestsCount = requestsCount;
	}
	
	public int getRequestsCount() {
		return requestsCount;
	}
	
	public NodeIdentifier getNodeIdentifier() {
		return node;
	}
	
	public void countRequest() {
		requestsCount++;
	}

	public void countRequests(int requests) {
		requestsCount += requests;
	}

	/**
	 * Subtracts the other counter's total only when both refer to an equal node; for a different
	 * node the call leaves this count unchanged.
	 */
	public void revoke(NodeRequestCount revoke) {
		if (node.equals(revoke.node)) {
			this.requestsCount -= revoke.requestsCount;
		}
	}
	
	@Override
	public int hashCode() {
		return node.hashCode();
	}

	@Override
	public boolean equals(Object o) {
		if (o == this) return true;
        if (!(o instanceof NodeRequestCount)) {
            return false;
        }

        NodeRequestCount other = (NodeRequestCount) o;
        return node.equals(other.node);
	}


}
