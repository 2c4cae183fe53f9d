package de.evrevo.simulation.fluidity;

import jallavex.identity.NodeIdentifier;
import jallavex.location.provider.AwsLocationProvider;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import de.evrevo.simulation.fluidity.workload.Randomizer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Latencies that one replica observes in a step, from its own point of view, and the system
 * latencies derived from them.
 */
public class FluidityLatencyState {

    protected final NodeIdentifier self;

    protected final ReplicaLatencies replicaLatencies;

    protected final SystemLatencies systemLatencies;

    public FluidityLatencyState(NodeIdentifier self) {
        this(self, null, new SystemLatencies(0, new NodeRequestCounts(), Collections.emptyList()));
    }

    protected FluidityLatencyState(NodeIdentifier self, ReplicaLatencies replicaLatencies, SystemLatencies systemLatencies) {
        this.self = self;
        this.replicaLatencies = replicaLatencies;
        this.systemLatencies = systemLatencies;
    }

    /**
     * Returns the state of the given step for the active replicas and the clients of the client
     * state; this state is left unchanged. Self must be one of the active replicas.
     */
    public FluidityLatencyState simulateStep(int step, FluidityClientStepState clientState, List<NodeIdentifier> activeNodes, Latencies latencies, Randomizer randomizer) {
        FluiditySimulator simulator = new FluiditySimulator();
        simulator.self = self;
        simulator.step = step;
        simulator.randomizer = randomizer;
        simulator.locationProvider = new AwsLocationProvider();
        ReplicaLatencies replicaLatencies = simulator.simulateReplicaLatencies(clientState.getStepWorkloads(), clientState.getNodeRequestCounts(), activeNodes, new ArrayList<>(clientState.getStepWorkloads().keySet()));
        return new FluidityLatencyState(self, replicaLatencies, simulator.simulateSystemLatencies(replicaLatencies, clientState.getNodeRequestCounts(), activeNodes));
    }

    public ReplicaLatencies getReplicaLatencies() {
        return replicaLatencies;
    }

    public SystemLatencies getSystemLatencies() {
        return systemLatencies;
    }
}
