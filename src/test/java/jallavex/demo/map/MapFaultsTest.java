package jallavex.demo.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jallavex.service.replica.DecisionLogReplica;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * The map demo's fault jobs, with four replicas and a client in this JVM as in MapDemoTest: the
 * leader (replica 0) is killed and the other three go on after a leader change; the killed
 * replica is started again, as a new process would be or in its own process, and catches up by
 * state transfer.
 */
class MapFaultsTest {

	@TempDir
	Path config;

	private final MapServer[] servers = new MapServer[4];
	private final DecisionLogReplica[] replicas = new DecisionLogReplica[4];

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void threeReplicasGoOnWhenTheLeaderIsKilled() throws Exception {
		startFourReplicas();
		try (MapClient map = new MapClient(1000, config.toString())) {
			killLeaderBetweenTwoPuts(map);
			// The client redials the killed replica 10 s after its channel closed; the others stay.
			Thread.sleep(11_000);
			assertEquals("value2", map.get("key2"));
			assertEquals("value1", map.get("key1"));
			assertEquals("2", map.size());
			assertEquals("value2", map.getUnordered("key2"));
		}
		for (int id = 1; id < 4; id++) {
			assertEquals(Map.of("key1", "value1", "key2", "value2"), contents(servers[id]));
		}
		assertEquals(Map.of("key1", "value1"), contents(servers[0]));
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void restartedReplicaCatchesUpAndExecutesNewRequests() throws Exception {
		startFourReplicas();
		try (MapClient map = new MapClient(1000, config.toString())) {
			killLeaderBetweenTwoPuts(map);
			// Replica 0 starts again with an empty map and gets the others' state.
			servers[0] = new MapServer(0);
			replicas[0] = MapServer.start(servers[0], config.toString());
			awaitContents(servers[0], Map.of("key1", "value1", "key2", "value2"));
			assertNull(map.put("key3", "value3"));
			assertEquals("value2", map.get("key2"));
		}
		awaitContents(servers[0], Map.of("key1", "value1", "key2", "value2", "key3", "value3"));
	}

	@Test
	@Timeout(value = 60, unit = TimeUnit.SECONDS)
	void killedReplicaRestartsInItsOwnProcessAndCatchesUp() throws Exception {
		startFourReplicas();
		try (MapClient map = new MapClient(1000, config.toString())) {
			replicas[0] = killLeaderBetweenTwoPuts(map);
			// The same replica object, with its map of key1 alone, gets new communication.
			replicas[0].restart(2000);
			awaitContents(servers[0], Map.of("key1", "value1", "key2", "value2"));
			assertNull(map.put("key3", "value3"));
		}
		awaitContents(servers[0], Map.of("key1", "value1", "key2", "value2", "key3", "value3"));
	}

	@AfterEach
	void killReplicas() {
		for (int id = 0; id < 4; id++) {
			kill(id);
		}
	}

	/**
	 * Puts key1, which all four replicas execute, kills replica 0, the leader, and puts key2: the
	 * request times out at replicas 1 to 3, which change to regency 1 led by replica 1. Returns the
	 * killed replica.
	 */
	private DecisionLogReplica killLeaderBetweenTwoPuts(MapClient map) throws Exception {
		assertNull(map.put("key1", "value1"));
		awaitAllExecuted(Map.of("key1", "value1"));
		DecisionLogReplica leader = replicas[0];
		kill(0);
		assertNull(map.put("key2", "value2"));
		return leader;
	}

	/** A replica's start returns only once it is connected to the others, so all start at once. */
	private void startFourReplicas() throws Exception {
		MapDemoTest.prepareConfiguration(config);
		ExecutorService starter = Executors.newFixedThreadPool(4);
		try {
			List<Future<DecisionLogReplica>> started = new ArrayList<>();
			for (int id = 0; id < 4; id++) {
				MapServer server = new MapServer(id);
				servers[id] = server;
				started.add(starter.submit(() -> MapServer.start(server, config.toString())));
			}
			for (int id = 0; id < 4; id++) {
				replicas[id] = started.get(id).get(30, TimeUnit.SECONDS);
			}
		} finally {
			starter.shutdownNow();
		}
	}

	private void kill(int id) {
		if (replicas[id] != null) {
			replicas[id].kill();
			replicas[id] = null;
		}
	}

	/**
	 * Waits until all four replicas have executed the first request: a replica that joined late
	 * catches up by state transfer, which needs the answers of the three others.
	 */
	private void awaitAllExecuted(Map<String, String> expected) throws Exception {
		for (MapServer server : servers) {
			awaitContents(server, expected);
		}
	}

	/** Waits up to 30 s for the replica's own map to hold the expected entries. */
	private static void awaitContents(MapServer server, Map<String, String> expected) throws Exception {
		long deadline = System.currentTimeMillis() + 30_000;
		while (!expected.equals(contents(server)) && System.currentTimeMillis() < deadline) {
			Thread.sleep(100);
		}
		assertEquals(expected, contents(server));
	}

	/** Reads a server's map from its snapshot: the number of entries, then each key and value. */
	private static Map<String, String> contents(MapServer server) throws IOException {
		Map<String, String> map = new TreeMap<>();
		try (DataInputStream in = new DataInputStream(new ByteArrayInputStream(server.createSnapshot()))) {
			for (int i = in.readInt(); i > 0; i--) {
				map.put(in.readUTF(), in.readUTF());
			}
		}
		return map;
	}
}
