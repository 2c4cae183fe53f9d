/*
 * Keeps a sorted string map as the replicated state of a DecisionLogRecoverable replica. Ordered
 * batches and unordered requests both reach the same synchronized execute, which decodes the
 * operation, applies it to the map and encodes the result. A malformed request gets an empty reply
 * instead of an exception. createSnapshot and installSnapshot write and read the whole map as a
 * count followed by key/value pairs, so installing replaces the map entirely.
 */
package jallavex.demo.map;

import jallavex.identity.NodeIdentifier;
import jallavex.server.DecisionLogRecoverable;
import jallavex.service.replica.DecisionLogReplica;
import jallavex.tom.MessageContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.TreeMap;

/**
 * Replicated map of strings. A request is the MapRequestType name, a key and a value, each
 * written with writeUTF; the reply is the resulting value in UTF-8, empty when there is none.
 * Usage: MapServer replicaId [configDir]
 */
public class MapServer extends DecisionLogRecoverable {

	/**
	 * TreeMap keeps keys sorted, so keyset replies and snapshot bytes depend only on the map's
	 * contents, not on insertion order.
	 */
	private final Map<String, String> map = new TreeMap<>();

	public MapServer(int replicaId) {
		super(NodeIdentifier.node(replicaId));
	}

	public static DecisionLogReplica start(int replicaId, String configurationDirectory) {
		return start(new MapServer(replicaId), configurationDirectory);
	}

	/** Starts the replica of the given server, so that the caller can look at its map. */
	public static DecisionLogReplica start(MapServer server, String configurationDirectory) {
		return new DecisionLogReplica.Builder(server.self.getIdentifier(), configurationDirectory, server, server).build();
	}

	public static void main(String[] args) {
		start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "config/map");
	}

	@Override
	public byte[][] serviceExecuteBatch(int consensusId, byte[][] commands, MessageContext[] messageContexts) {
		// Reply i answers command i. Each command runs through execute on its own, so one
		// malformed command gets an empty reply while the rest still apply.
		byte[][] replies = new byte[commands.length][];
		for (int i = 0; i < commands.length; i++) {
			replies[i] = execute(consensusId, commands[i]);
		}
		return replies;
	}

	@Override
	public byte[] serviceExecuteUnordered(byte[] command, MessageContext msgCtx) {
		// -1 only tags the log line; the command is applied to this replica's map as it stands.
		return execute(-1, command);
	}

	/**
	 * Makes no change to the map, so speculative batches leave the state untouched.
	 */
	@Override
	public void serviceExecuteBatchSpeculatively(int consensusId, byte[] digest, byte[][] commands) {
	}

	/** Consensus id -1 marks an unordered request. Empty commands (client heartbeats) answer empty. */
	protected synchronized byte[] execute(int consensusId, byte[] command) {
		if (command.length == 0) {
			return new byte[0];
		}
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(command))) {
			// valueOf throws IllegalArgumentException for an unknown name, and a truncated command
			// throws EOFException; the catch turns either into an empty reply.
			MapRequestType type = MapRequestType.valueOf(in.readUTF());
			String key = in.readUTF();
			String value = in.readUTF();
			String result;
			switch (type) {
			case PUT:
				// PUT and REMOVE reply with the previous value, so the first PUT of a key replies
				// empty.
				result = map.put(key, value);
				break;
			case GET:
				result = map.get(key);
				break;
			case SIZE:
				result = String.valueOf(map.size());
				break;
			case REMOVE:
				result = map.remove(key);
				break;
			// Every type not listed above, KEYSET among them, replies with the keys in List-style
			// text, for example [key1, key3].
			default:
				result = map.keySet().toString();
			}
			logger.info("Replica {} executed {} {} in consensus {}: {}", self.getIdentifier(), type, key, consensusId,
					result);
			return result == null ? new byte[0] : result.getBytes(StandardCharsets.UTF_8);
		} catch (IOException | IllegalArgumentException cause) {
			logger.warn("Replica {} ignores malformed request.", self.getIdentifier(), cause);
			return new byte[0];
		}
	}

	@Override
	public synchronized byte[] createSnapshot() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			// Layout: a four-byte entry count, then key and value as writeUTF strings in sorted
			// key order. installSnapshot reads exactly this layout.
			out.writeInt(map.size());
			for (Map.Entry<String, String> entry : map.entrySet()) {
				out.writeUTF(entry.getKey());
				out.writeUTF(entry.getValue());
			}
		} catch (IOException cause) {
			throw new UncheckedIOException(cause);
		}
		return bytes.toByteArray();
	}

	@Override
	public synchronized void installSnapshot(byte[] snapshot) {
		// Clearing first means only the snapshot's entries remain. If reading fails midway, the
		// map keeps the entries read so far and the error propagates.
		map.clear();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(snapshot))) {
			// Counts down from the stored count; a count of zero or less leaves the map empty.
			for (int i = in.readInt(); i > 0; i--) {
				map.put(in.readUTF(), in.readUTF());
			}
		} catch (IOException cause) {
			throw new UncheckedIOException(cause);
		}
	}
}
