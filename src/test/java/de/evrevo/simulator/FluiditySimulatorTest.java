/*
 * Runs the fluidity simulator on a copy of config/simulation in a temporary directory. One test
 * checks that main writes measurement and interval files for a server and a client. Another drives
 * an execution step by step and compares request totals and latencies with values it writes into
 * server 0's latency file. A third checks that a missing directory is rejected. Every test that
 * runs the simulator works on its own copy, so output files and the rewritten latency file stay
 * out of the sample directory.
 */
package de.evrevo.simulator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jallavex.identity.NodeIdentifier;
import jallavex.location.management.exploration.DefaultOptimizationInstructions;
import jallavex.optimization.latencies.SystemLatencies;

import de.evrevo.simulation.fluidity.FluiditySimulationExecution;
import de.evrevo.simulation.fluidity.FluiditySimulationExecutionFactory;
import de.evrevo.simulation.fluidity.configuration.FluiditySimulationConfiguration;
import de.evrevo.simulation.fluidity.step.FluidityStepAction;
import de.evrevo.simulation.fluidity.step.FluidityStepResult;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class FluiditySimulatorTest {

	@TempDir
	Path directory;

	@Test
	void simulationRunsFromSampleConfigurationAndWritesOutputFiles() throws IOException {
		Path copy = copySample();
		// The second argument names the node whose subdirectory is read and written, here server0.
		FluiditySimulator.main(new String[] { copy.toString(), "server0" });
		assertTrue(Files.exists(copy.resolve("server0/xmr/measurements.txt")));
		assertTrue(Files.exists(copy.resolve("server0/xmr/intervals.txt")));

		// For the client only intervals.txt is checked.
		FluiditySimulator.main(new String[] { copy.toString(), "client1" });
		assertTrue(Files.exists(copy.resolve("client1/xmr/intervals.txt")));
	}

	@Test
	void stepsTakeRequestCountsFromTheWorkloadAndLatenciesFromTheConfiguration() throws IOException {
		Path copy = copySample();
		// Server 0's own lines: replica 2 and client 0 (Client1000) get values no sample file has.
		Files.write(copy.resolve("server0/xmr/config/latencies.config"), "server0 0\nserver1 20\nserver2 400\nserver3 60\nclient0 300\nclient1 80\n".getBytes());
		FluiditySimulationExecution execution = new FluiditySimulationExecutionFactory()
				.create(new FluiditySimulationConfiguration(copy.resolve("server0"), "server0"));
		// Expected total request counts of the three steps; after the third step the execution
		// must report that it is finished.
		int[] totals = { 120, 250, 450 };
		for (int step = 0; step < totals.length; step++) {
			assertFalse(execution.isFinished());
			FluidityStepResult result = execution.executeStep(new FluidityStepAction(new DefaultOptimizationInstructions(new ArrayList<>())));
			SystemLatencies latencies = result.getSystemLatencies();
			assertEquals(step, result.getStep());
			assertEquals(totals[step], latencies.getRequestCounts().getTotalCount());
			assertEquals(4, latencies.getReplicas().size());
			// The check allows 10% around the written 400 and 300, that is 360 to 440 and 270 to
			// 330.
			int toReplica2 = latencies.getReplicaLatency(NodeIdentifier.replica(0), NodeIdentifier.replica(2));
			int toClient0 = latencies.getReplicaClientLatency(NodeIdentifier.replica(0), NodeIdentifier.client(1000));
			assertTrue(toReplica2 >= 360 && toReplica2 <= 440 && toClient0 >= 270 && toClient0 <= 330, toReplica2 + ", " + toClient0);
			// Client 1 sends nothing in step 1, so no replica has a latency to it then.
			int toIdleClient = latencies.getReplicaClientLatency(NodeIdentifier.replica(0), NodeIdentifier.client(2000));
			// A negative latency must appear exactly in step 1, the second step, and in no other.
			assertEquals(step == 1, toIdleClient < 0);
		}
		assertTrue(execution.isFinished());
	}

	@Test
	void missingConfigurationDirectoryIsRejected() {
		// The constructor itself rejects a directory that does not exist, before any simulation
		// runs.
		assertThrows(IllegalArgumentException.class, () -> new FluiditySimulator(directory.resolve("missing").toString(), "server0"));
	}

	Path copySample() throws IOException {
		Path source = Paths.get("config/simulation");
		try (Stream<Path> paths = Files.walk(source)) {
			// Files.walk yields the root first and each parent before its children, so every
			// directory exists before files are copied into it; relativize maps
			// config/simulation/x to directory/x.
			for (Path path : (Iterable<Path>) paths::iterator) {
				Path target = directory.resolve(source.relativize(path).toString());
				if (Files.isDirectory(path)) Files.createDirectories(target);
				else Files.copy(path, target);
			}
		}
		return directory;
	}
}
