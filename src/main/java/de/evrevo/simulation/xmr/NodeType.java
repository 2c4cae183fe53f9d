package de.evrevo.simulation.xmr;

import jallavex.identity.NodeIdentifier;

/**
 * Kind of a simulated node: its directory prefix (server0, client0, ...) and its node identifier
 * type.
 */
public enum NodeType {
	SERVER(NodeIdentifier.SERVER_IDENTIFIER_PREFIX, NodeIdentifier.REPLICA_PREFIX),
	CLIENT(NodeIdentifier.CLIENT_IDENTIFIER_PREFIX, NodeIdentifier.CLIENT_PREFIX);

	protected final String identifier;
	protected final String type;

	NodeType(String identifier, String type) {
		this.identifier = identifier;
		this.type = type;
	}

	public String getIdentifier() {
		return identifier;
	}

	public String getType() {
		return type;
	}
}
