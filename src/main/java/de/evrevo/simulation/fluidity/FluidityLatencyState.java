package de.evrevo.simulation.fluidity;

import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;
import jallavex.optimization.latencies.ManyToManyNodeLatencies;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import de.evrevo.simulation.fluidity.workload.Randomizer;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
     * state; this state is left unchanged. Self must be one of the active replicas. Each node's
     * latencies are the randomized lines of its own latencies file: server N is replica N, and
     * client N is the client (N + 1) * 1000. A client without requests in the step gets none.
     */
    public FluidityLatencyState simulateStep(int step, FluidityClientStepState clientState, List<NodeIdentifier> activeNodes, Latencies latencies, Randomizer randomizer) {
        Map<NodeIdentifier, Integer> serverServerLatencies = new LinkedHashMap<>();
        for (NodeIdentifier replica : activeNodes)
            serverServerLatencies.put(replica, randomizer.randomize(latencies.getServerServerLatency(self.getIdentifier(), replica.getIdentifier())));
        Map<NodeIdentifier, Integer> serverClientLatencies = new LinkedHashMap<>();
        Map<NodeIdentifier, OneToManyNodeLatencies> clientServerLatencies = new LinkedHashMap<>();
        for (NodeIdentifier client : clientState.getStepWorkloads().keySet()) {
            Map<NodeIdentifier, Integer> clientLatencies = new LinkedHashMap<>();
            if (clientState.getStepWorkloads().get(client).getRequests().getRequestCount() > 0) {
                int index = client.getIdentifier() / NodeIdentifier.CLIENT_DELTA - 1;
                serverClientLatencies.put(client, randomizer.randomize(latencies.serverLatencies.get(self.getIdentifier()).getClientLatency(index)));
                for (NodeIdentifier replica : activeNodes)
                    clientLatencies.put(replica, randomizer.randomize(latencies.clientLatencies.get(index).getServerLatency(replica.getIdentifier())));
            }
            clientServerLatencies.put(client, new OneToManyNodeLatencies(self, step, clientLatencies));
        }
        ReplicaLatencies replicaLatencies = new ReplicaLatencies(self, step, new OneToManyNodeLatencies(self, step, serverServerLatencies), new OneToManyNodeLatencies(self, step, serverClientLatencies), new ManyToManyNodeLatencies(self, step, clientServerLatencies), clientState.getNodeRequestCounts());
        FluiditySimulator simulator = new FluiditySimulator();
        simulator.step = step;
        return new FluidityLatencyState(self, replicaLatencies, simulator.simulateSystemLatencies(replicaLatencies, clientState.getNodeRequestCounts(), activeNodes));
    }

    public ReplicaLatencies getReplicaLatencies() {
        return replicaLatencies;
    }

    public SystemLatencies getSystemLatencies() {
        return systemLatencies;
    }
}
