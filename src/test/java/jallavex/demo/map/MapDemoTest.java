package jallavex.demo.map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import jallavex.service.replica.DecisionLogReplica;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs four map replicas and a client in this JVM on loopback, with a copy of config/map on free
 * ports.
 */
class MapDemoTest {

	@TempDir
	Path config;

	@Test
	@Timeout(value = 90, unit = TimeUnit.SECONDS)
	void clientGetsTheMapAnswersFromFourReplicas() throws Exception {
		prepareConfiguration(config);
		ExecutorService starter = Executors.newFixedThreadPool(4);
		List<Future<DecisionLogReplica>> replicas = new ArrayList<>();
		try {
			// A replica's start returns only once it is connected to the others, so all start at once.
			for (int id = 0; id < 4; id++) {
				int replicaId = id;
				replicas.add(starter.submit(() -> MapServer.start(replicaId, config.toString())));
			}
			for (Future<DecisionLogReplica> replica : replicas) {
				replica.get(30, TimeUnit.SECONDS);
			}
			try (MapClient map = new MapClient(1000, config.toString())) {
				assertNull(map.put("key1", "value1"));
				assertNull(map.put("key2", "value2"));
				assertNull(map.put("key3", "value3"));
				assertEquals("value1", map.get("key1"));
				assertEquals("value2", map.get("key2"));
				assertEquals("value3", map.get("key3"));
				assertEquals("3", map.size());
				assertEquals("value2", map.remove("key2"));
				assertEquals("[key1, key3]", map.keySet());
				assertNull(map.get("key9"));
				assertEquals("value3", map.getUnordered("key3"));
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

	/**
	 * Copies config/map with its keys and writes hosts.config with free loopback ports. The TLS key
	 * store comes from config/map on the test class path.
	 */
	static void prepareConfiguration(Path config) throws Exception {
		Path demo = Paths.get("config", "map");
		Files.copy(demo.resolve("system.config"), config.resolve("system.config"));
		Files.createDirectories(config.resolve("keys"));
		try (var keys = Files.list(demo.resolve("keys"))) {
			for (Path key : (Iterable<Path>) keys::iterator) {
				Files.copy(key, config.resolve("keys").resolve(key.getFileName()));
			}
		}
		StringBuilder hosts = new StringBuilder();
		for (int id = 0; id < 4; id++) {
			hosts.append(id).append(" 127.0.0.1 ").append(freePort()).append(' ').append(freePort()).append('\n');
		}
		Files.writeString(config.resolve("hosts.config"), hosts);
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}
}
