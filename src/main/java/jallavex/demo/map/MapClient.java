/*
 * Turns each map operation into a request of three writeUTF strings (operation name, key, value),
 * with empty strings for unused fields. It sends the request through one DefaultServiceProxy and
 * turns the reply bytes back into a string. Every call except getUnordered goes through
 * invokeOrdered. main runs a fixed script of puts, gets, size, remove, keyset and an unordered
 * get, then ends the JVM explicitly.
 */
package jallavex.demo.map;

import jallavex.tom.flex.sender.DefaultServiceProxy;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Objects;

/**
 * Client of the replicated map; each method answers null when there is no value and throws when
 * the replicas give no matching answer in time.
 * Usage: MapClient clientId [configDir [rounds]]; the sequence of main runs rounds times (default 1).
 */
public class MapClient implements AutoCloseable {

	private final DefaultServiceProxy proxy;

	public MapClient(int clientId, String configurationDirectory) {
		// No heartbeat: the demo sends only its own requests.
		this.proxy = new DefaultServiceProxy(clientId, configurationDirectory, null, null, null, false);
	}

	public String put(String key, String value) {
		return decode(proxy.invokeOrdered(encode(MapRequestType.PUT, key, value)));
	}

	public String get(String key) {
		return decode(proxy.invokeOrdered(encode(MapRequestType.GET, key, "")));
	}

	public String getUnordered(String key) {
		// Sent through invokeUnordered, so this read skips ordering and sees whatever the
		// answering replicas hold at that moment.
		return decode(proxy.invokeUnordered(encode(MapRequestType.GET, key, "")));
	}

	public String size() {
		return decode(proxy.invokeOrdered(encode(MapRequestType.SIZE, "", "")));
	}

	public String remove(String key) {
		return decode(proxy.invokeOrdered(encode(MapRequestType.REMOVE, key, "")));
	}

	public String keySet() {
		return decode(proxy.invokeOrdered(encode(MapRequestType.KEYSET, "", "")));
	}

	@Override
	public void close() {
		proxy.close();
	}

	/**
	 * The field order must match the three readUTF calls in MapServer.execute. writeUTF prefixes
	 * each string with a two-byte length, so a string longer than 65535 encoded bytes fails here
	 * with an UncheckedIOException.
	 */
	private static byte[] encode(MapRequestType type, String key, String value) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (DataOutputStream out = new DataOutputStream(bytes)) {
			out.writeUTF(type.name());
			out.writeUTF(key);
			out.writeUTF(value);
		} catch (IOException cause) {
			throw new UncheckedIOException(cause);
		}
		return bytes.toByteArray();
	}

	/**
	 * The server answers empty both for a missing value and for a stored empty string, so both
	 * come back here as null.
	 */
	private static String decode(byte[] reply) {
		if (reply == null) {
			throw new IllegalStateException("The replicas gave no matching answer in time.");
		}
		return reply.length == 0 ? null : new String(reply, StandardCharsets.UTF_8);
	}

	public static void main(String[] args) {
		// A third argument sets the round count; zero or a negative count skips the loop entirely.
		int rounds = args.length > 2 ? Integer.parseInt(args[2]) : 1;
		try (MapClient map = new MapClient(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "config/map")) {
			for (int round = 1; round <= rounds; round++) {
				// On a fresh map, round 1 prints none for every put. In round 2 the puts print
				// value1, none and value3, because key2 was removed in round 1.
				for (int i = 1; i <= 3; i++) {
					System.out.println("PUT key" + i + " -> previous value: " + Objects.toString(map.put("key" + i, "value" + i), "none"));
				}
				for (int i = 1; i <= 3; i++) {
					System.out.println("GET key" + i + " -> " + map.get("key" + i));
				}
				System.out.println("SIZE -> " + map.size());
				System.out.println("REMOVE key2 -> " + map.remove("key2"));
				// The server keeps a sorted map, so after removing key2 this prints [key1, key3].
				System.out.println("KEYSET -> " + map.keySet());
				System.out.println("GET key9 -> " + Objects.toString(map.get("key9"), "no value"));
				System.out.println("unordered GET key1 -> " + map.getUnordered("key1"));
			}
		} catch (RuntimeException cause) {
			// The proxy's threads would keep the JVM running.
			cause.printStackTrace();
			System.exit(1);
		}
		// The try block has already closed the proxy here, yet the explicit exit is still used for
		// the same reason as in the failure path.
		System.exit(0);
	}
}
