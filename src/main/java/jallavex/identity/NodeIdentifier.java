/*
 * Builds node identifiers from numbers, type names or strings, and declares the operations every
 * node identifier offers. Numbers below CLIENT_DELTA become replica identifiers and numbers at or
 * above it become client identifiers, unless a type name forces the kind. Text of the form
 * server<n> or client<n> is split by a regular expression and passed to the same factories.
 */
package jallavex.identity;

import java.security.PublicKey;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public interface NodeIdentifier extends NumericalIdentifier {

	/**
	 * Both constants refer to the same ReplicaIdentifier.NONE instance, whose number is -1.
	 */
	public static final NodeIdentifier NO_REPLICA = ReplicaIdentifier.NONE;
	public static final NodeIdentifier ALL_REPLICAS = ReplicaIdentifier.NONE;

	public static final String REPLICA_PREFIX = "Replica";
	public static final String CLIENT_PREFIX = "Client";

	public static final String SERVER_IDENTIFIER_PREFIX = "server";
	public static final String CLIENT_IDENTIFIER_PREFIX = "client";

	public static final int CLIENT_DELTA = 1000;

	/**
	 * Anchored at both ends, so find() matches only when the whole string is one lowercase prefix
	 * followed by decimal digits.
	 */
	static final Pattern REGEX_PATTERN = Pattern.compile("^(client|server)(\\d+)$");

	public static ReplicaIdentifier replica(int identifier) {
		return new ReplicaIdentifier(identifier);
	}

	public static ReplicaIdentifier replica(int identifier, String externalIdentifier) {
		// externalIdentifier is ignored
		return new ReplicaIdentifier(identifier);
	}

	public static RemoteReplicaIdentifier replica(int identifier, NodeAddress address, PublicKey publicKey) {
		return new RemoteReplicaIdentifier(identifier, address, publicKey);
	}

	public static RemoteReplicaIdentifier replica(int identifier, String externalIdentifier, NodeAddress address,
			PublicKey publicKey) {
		return new RemoteReplicaIdentifier(identifier, externalIdentifier, address, publicKey);
	}

	public static ClientIdentifier client(int identifier) {
		return new ClientIdentifier(identifier);
	}

	/**
	 * The type is compared exactly against Client and Replica, and any other text falls back to
	 * the numeric split. For example, node(1200, "server") gives a client. A null type throws
	 * NullPointerException.
	 */
	public static NodeIdentifier node(int identifier, String type) {
		if (type.equals(NodeIdentifier.CLIENT_PREFIX))
			return client(identifier);
		if (type.equals(NodeIdentifier.REPLICA_PREFIX))
			return replica(identifier);
		return node(identifier);
	}

	/**
	 * For example, 999 becomes replica(999) and 1000 becomes client(1000).
	 */
	public static NodeIdentifier node(int identifier) {
		if (identifier >= NodeIdentifier.CLIENT_DELTA)
			return client(identifier);
		else
			return replica(identifier);
	}

	/**
	 * For example, "server3" gives replica(3) and "client1002" gives client(1002). "Server3" or
	 * "client" throws IllegalArgumentException, and a digit run too large for an int throws
	 * NumberFormatException from parseInt.
	 */
	public static NodeIdentifier node(String identifier) {
		Matcher matcher = REGEX_PATTERN.matcher(identifier);
		if (matcher.find()) {
			if (matcher.group(1).equals(NodeIdentifier.CLIENT_IDENTIFIER_PREFIX)) {
				return client(Integer.parseInt(matcher.group(2)));
			} else {
				return replica(Integer.parseInt(matcher.group(2)));
			}
		} else {
			throw new IllegalArgumentException("Invalid node identifier: " + identifier);
		}
	}

	public String getType();

	public String getName();

	public int deepHashCode();

	public boolean deepEquals(Object object);

	public String describe();

}
