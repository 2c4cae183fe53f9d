/*
 * Writes a four-replica configuration with a fresh EC key pair into a temporary directory. It
 * starts replica 0's provisioning backend through a DefaultProvisioningOptimizer whose callbacks
 * record what they receive, then drives two provisioning iterations against it. In iteration 1, a
 * quorum of the other replicas each open their own NodeActivation, wake the node and then attach
 * it. In iteration 2, the same quorum sends its wakes over one shared connection. Each wake must
 * wait for the quorum, results must match the plans from the plan helper, and closing the backend
 * must free its port.
 */
package provisioning;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.configuration.DefaultFlexibleConfiguration;
import jallavex.configuration.FlexibleConfiguration;
import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.group.management.ReplicaGroupManager;
import jallavex.identity.LocatedNodeIdentifier;
import jallavex.identity.NodeIdentifier;
import jallavex.location.Location;
import jallavex.location.management.exploration.ExplorationState;
import jallavex.location.storage.ExplorationLatencies;
import jallavex.optimization.action.DefaultOptimizationPlan;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.DefaultProvisioningOptimizer;
import jallavex.optimization.action.provisioning.NodeActivation;
import jallavex.optimization.action.provisioning.NodeActivationIdentifier;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;
import jallavex.optimization.state.LocationOptimizationState;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import provisioning.backend.ProvisioningBackend;
import provisioning.client.DefaultNettyBackendConnector;
import provisioning.tasks.AttachNodeFuture;
import provisioning.tasks.AttachNodeResult;
import provisioning.tasks.DefaultAttachNodeState;
import provisioning.tasks.WakeNodeFuture;
import provisioning.tasks.WakeNodeResult;

/**
 * Replica 0 starts its provisioning backend the way a replica does (through its provisioning
 * optimizer, on the location the configuration gives it). The other replicas send wake and attach
 * requests to it over loopback, and get back the results the provisioner agreed on by quorum.
 */
class ProvisioningExchangeTest {

	@Test
	@Timeout(60)
	void wakeAndAttachRequestsAreAnsweredOnceTheQuorumIsReached(@TempDir Path configurationDirectory) throws Exception {
		// Only replica 0's location needs a port that is really free, because the backend listens
		// there; the other location ports are not contacted here.
		final int port = freePort();
		Files.writeString(configurationDirectory.resolve("system.config"), String.join("\n",
				"system.servers.num=4", "system.servers.f=1", "system.initial.view=0,1,2,3",
				"system.communication.defaultkeys=true", ""));
		Files.writeString(configurationDirectory.resolve("hosts.config"), String.join("\n",
				"0 127.0.0.1 11000 11001", "1 127.0.0.1 11010 11011", "2 127.0.0.1 11020 11021",
				"3 127.0.0.1 11030 11031", ""));
		Files.writeString(configurationDirectory.resolve("locations.config"), String.join("\n",
				"frankfurt 127.0.0.1 " + port + " 0", "virginia 127.0.0.1 12010 1", "tokyo 127.0.0.1 12020 2",
				"sydney 127.0.0.1 12030 3", ""));
		// The keys are stored Base64 encoded in their standard encodings: X.509 for the public key
		// and PKCS#8 for the private key.
		final KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
		generator.initialize(256);
		final KeyPair keys = generator.generateKeyPair();
		Files.createDirectories(configurationDirectory.resolve("keys"));
		Files.writeString(configurationDirectory.resolve("keys/publickey"), Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
		Files.writeString(configurationDirectory.resolve("keys/privatekey"), Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));

		final NodeIdentifier self = NodeIdentifier.node(0);
		final FlexibleConfiguration configuration = DefaultFlexibleConfiguration.fromConfigurationDirectory(self, configurationDirectory);
		final ReplicaGroupManager groupManager = new ReplicaGroupManager(configuration);
		final ReconfigurableStandbyGroupView view = groupManager.getCurrentView();
		// Each list records every call of one optimizer callback in order, so the final asserts
		// also catch a callback that fires more than once.
		final List<ReconfigurableStandbyGroupView> reconfigurations = new CopyOnWriteArrayList<>();
		final List<Integer> attachedActions = new CopyOnWriteArrayList<>();
		final ProvisioningBackend backend = new DefaultProvisioningOptimizer(self, groupManager,
				(groupView, consensusInstance) -> reconfigurations.add(groupView),
				(iteration, startInstance, plan, actionIndex) -> attachedActions.add(actionIndex)).getBackend();
		// This is the location of replica 0 in the current view, and every connection in both
		// iterations goes to it.
		final Location location = configuration.getLocatedHostsConfiguration().getLocation(view.getNode(self).getLocation());
		try {
			// Polls for up to about five seconds, with 100 tries 50 ms apart, before any request
			// is sent.
			awaitListening(port);
			final int quorum = view.getFaultTolerance().getMajorityQuorum();
			// Takes quorum many active nodes after node 0, so replica 0 never sends requests to
			// its own backend; with a quorum of 3 these are nodes 1, 2 and 3.
			final List<LocatedNodeIdentifier> replicas = view.getActiveNodes().subList(1, 1 + quorum);
			// Each replica sends a plan authored by itself, yet every result must equal the plan
			// authored by replica 0.
			final LocationOptimizationPlan expectedPlan = plan(self, view, 1);

			// Iteration 1: each replica opens its own node activation, as the provisioning optimizer does.
			final List<NodeActivation> activations = new ArrayList<>();
			final List<WakeNodeFuture> wakes = new ArrayList<>();
			for (LocatedNodeIdentifier replica : replicas) {
				final NodeActivation activation = new NodeActivation(
						new NodeActivationIdentifier(replica, location.getIdentifier(), 1), location,
						plan(replica, view, 1));
				activation.connect();
				activations.add(activation);
				wakes.add(activation.wakeNode());
				// After every wake except the quorum-th, the first wake must still be pending 200
				// ms later; with a quorum of 3, this is checked after the first and second wakes.
				if (wakes.size() < quorum) {
					Thread.sleep(200);
					assertFalse(wakes.get(0).isDone(), "wake must wait for the quorum");
				}
			}
			for (WakeNodeFuture wake : wakes) {
				final WakeNodeResult result = wake.get(10, TimeUnit.SECONDS);
				assertTrue(result.wasSuccessful());
				assertEquals(expectedPlan, result.getResult());
			}

			final List<AttachNodeFuture> attaches = new ArrayList<>();
			for (NodeActivation activation : activations) {
				// The last argument, 3, is the value the attach callback must report as its action
				// index.
				attaches.add(activation.attachNode(new DefaultAttachNodeState(activation.getSelf(), view, 1, 3)));
			}
			for (AttachNodeFuture attach : attaches) {
				final AttachNodeResult result = attach.get(10, TimeUnit.SECONDS);
				assertTrue(result.wasSuccessful());
				assertEquals(view, result.getResult());
			}
			// Although a whole quorum of replicas attached, the optimizer reconfigures only once,
			// to the current view, and attaches only once.
			assertEquals(List.of(view), reconfigurations);
			assertEquals(List.of(3), attachedActions);
			for (NodeActivation activation : activations) {
				activation.disconnect();
			}

			// Iteration 2: all requests of the quorum share one connection, so they arrive on the
			// same event loop of the backend.
			final ProvisioningBackend shared = new DefaultNettyBackendConnector(replicas.get(0),
					location.getIdentifier(), location.getConnector()).connect();
			try {
				final List<WakeNodeFuture> sharedWakes = new ArrayList<>();
				// All wakes travel over the connection opened for the first replica, but each one
				// names its own replica.
				for (LocatedNodeIdentifier replica : replicas) {
					sharedWakes.add(shared.wakeNode(replica, 2, plan(replica, view, 2)));
				}
				for (WakeNodeFuture wake : sharedWakes) {
					// Iteration 2 reaches its own quorum, and the result is again the plan
					// authored by replica 0, this time for iteration 2.
					assertEquals(plan(self, view, 2), wake.get(10, TimeUnit.SECONDS).getResult());
				}
			} finally {
				shared.close();
			}
		} finally {
			backend.close();
		}
		// Runs after the backend is closed and fails if its port still accepts connections.
		awaitClosed(port);
	}

	/**
	 * Only the author and the iteration vary between plans; the action lists start empty, the view
	 * is the one passed in, and the state is a fresh NoLocationOptimizationState.
	 */
	private static LocationOptimizationPlan plan(NodeIdentifier author, ReconfigurableStandbyGroupView view, int iteration) {
		return new DefaultOptimizationPlan(author, "iteration " + iteration, new ArrayList<>(),
				new SystemLatencies(iteration, new NodeRequestCounts(), view.getAllNodes()), new ArrayList<>(),
				new NoLocationOptimizationState(), view);
	}

	/** Plans carry an optimization state; the provisioning exchange only passes it on. */
	static class NoLocationOptimizationState implements LocationOptimizationState {

		private static final long serialVersionUID = 1L;

		@Override
		public ExplorationState getExplorationState() {
			return null;
		}

		@Override
		public ExplorationLatencies getExplorationLatencies() {
			return null;
		}

		@Override
		public int hashCode() {
			return 0;
		}

		/**
		 * Any two instances are equal and hash to 0, so the state inside a returned plan always
		 * equals the state inside an expected plan.
		 */
		@Override
		public boolean equals(Object o) {
			return o instanceof NoLocationOptimizationState;
		}
	}

	/**
	 * Binds port 0 on loopback so the system picks a free port, then closes the socket so that
	 * port can be bound again.
	 */
	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
			return socket.getLocalPort();
		}
	}

	/**
	 * A connection made within 200 ms counts as listening; any IOException, including a timeout or
	 * a refusal, counts as not listening.
	 */
	private static boolean accepts(int port) {
		try (Socket socket = new Socket()) {
			socket.connect(new InetSocketAddress("127.0.0.1", port), 200);
			return true;
		} catch (IOException cause) {
			return false;
		}
	}

	private static void awaitListening(int port) throws InterruptedException {
		for (int i = 0; i < 100 && !accepts(port); i++) {
			Thread.sleep(50);
		}
		assertTrue(accepts(port), "backend does not listen on port " + port);
	}

	/**
	 * Mirrors awaitListening: waits up to about five seconds for connections to be refused, then
	 * asserts that they are.
	 */
	private static void awaitClosed(int port) throws InterruptedException {
		for (int i = 0; i < 100 && accepts(port); i++) {
			Thread.sleep(50);
		}
		assertFalse(accepts(port), "backend still listens on port " + port + " after close");
	}
}
