package jallavex.service.replica;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.demo.map.MapClient;
import jallavex.demo.map.MapServer;
import jallavex.identity.NodeIdentifier;
import jallavex.tom.flex.FlexibleTotalOrderMulticast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the map demo of config/map-optimized (replicas 0-3 active, 4 passive, 5 standby, location
 * optimization on) in this JVM on free loopback ports, with a client sending requests until an
 * optimization iteration has measured latencies, planned a placement and established a view with
 * another active group.
 */
class LocationOptimizationTest {

	private static final String[] LOCATIONS = { "frankfurt", "virginia", "tokyo", "sydney", "ireland", "oregon" };
	private static final Set<Integer> INITIAL_ACTIVE = Set.of(0, 1, 2, 3);

	@TempDir
	Path config;

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void optimizationIterationEstablishesNewViewWhileClientIsAnswered() throws Exception {
		prepareConfiguration();
		ExecutorService starter = Executors.newFixedThreadPool(LOCATIONS.length);
		List<Future<DecisionLogReplica>> replicas = new ArrayList<>();
		try {
			for (int id = 0; id < LOCATIONS.length; id++) {
				int replicaId = id;
				replicas.add(starter.submit(() -> MapServer.start(replicaId, config.toString())));
			}
			for (Future<DecisionLogReplica> replica : replicas) {
				replica.get(30, TimeUnit.SECONDS);
			}
			// The client starts once every active replica has synchronized with the group.
			long ready = System.nanoTime() + TimeUnit.SECONDS.toNanos(20);
			while (!synchronizedReplicas(replicas)) {
				assertTrue(System.nanoTime() < ready, "Replicas did not synchronize in time.");
				Thread.sleep(100);
			}
			long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
			try (MapClient map = new MapClient(1001, config.toString())) {
				int request = 0;
				while (reconfiguredReplicas(replicas) < 3) {
					assertTrue(System.nanoTime() < deadline, "No new view established in time.");
					putAndGet(map, request++);
				}
				// The new view keeps answering the client.
				for (int i = 0; i < 20; i++) {
					putAndGet(map, request++);
				}
			}
		} finally {
			for (Future<DecisionLogReplica> replica : replicas) {
				if (replica.isDone() && !replica.isCancelled()) {
					replica.get().kill();
				} else {
					replica.cancel(true);
				}
			}
			starter.shutdownNow();
		}
	}

	private static void putAndGet(MapClient map, int request) {
		String key = "key" + request % 10;
		map.put(key, "value" + request);
		assertEquals("value" + request, map.get(key));
	}

	private static boolean synchronizedReplicas(List<Future<DecisionLogReplica>> replicas) throws Exception {
		for (Future<DecisionLogReplica> replica : replicas) {
			if (replica.get().totalOrderMulticast instanceof FlexibleTotalOrderMulticast) {
				FlexibleTotalOrderMulticast<?, ?> multicast = (FlexibleTotalOrderMulticast<?, ?>) replica.get().totalOrderMulticast;
				if (multicast.isConsensusInstanceSynchronizationOngoing() || multicast.isStateSynchronizationOngoing()) {
					return false;
				}
			}
		}
		return true;
	}

	/** Counts the replicas whose current view has an active group other than the initial one. */
	private static int reconfiguredReplicas(List<Future<DecisionLogReplica>> replicas) throws Exception {
		int count = 0;
		for (Future<DecisionLogReplica> replica : replicas) {
			Set<Integer> active = replica.get().groupManager.getCurrentView().getActiveNodes().stream()
					.map(NodeIdentifier::getIdentifier).collect(Collectors.toSet());
			if (!active.equals(INITIAL_ACTIVE)) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Copies config/map-optimized with its keys and writes hosts.config and locations.config with
	 * free loopback ports. The TLS key store comes from config/map on the test class path.
	 */
	private void prepareConfiguration() throws Exception {
		Path demo = Paths.get("config", "map-optimized");
		Files.copy(demo.resolve("system.config"), config.resolve("system.config"));
		Files.createDirectories(config.resolve("keys"));
		try (var keys = Files.list(demo.resolve("keys"))) {
			for (Path key : (Iterable<Path>) keys::iterator) {
				Files.copy(key, config.resolve("keys").resolve(key.getFileName()));
			}
		}
		StringBuilder hosts = new StringBuilder();
		StringBuilder locations = new StringBuilder();
		for (int id = 0; id < LOCATIONS.length; id++) {
			hosts.append(id).append(" 127.0.0.1 ").append(freePort()).append(' ').append(freePort()).append('\n');
			locations.append(LOCATIONS[id]).append(" 127.0.0.1 ").append(freePort()).append(' ').append(id).append('\n');
		}
		Files.writeString(config.resolve("hosts.config"), hosts);
		Files.writeString(config.resolve("locations.config"), locations);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
