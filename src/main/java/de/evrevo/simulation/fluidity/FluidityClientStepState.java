package de.evrevo.simulation.fluidity;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import de.evrevo.simulation.fluidity.workload.FluidityActorStepWorkload;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The clients' workloads of one step and the requests they send in it. The client of actor i is
 * the node identifier (i + 1) * 1000, as the node configurations number them.
 */
public class FluidityClientStepState {

    protected final int step;

    protected final Map<NodeIdentifier, FluidityActorStepWorkload> stepWorkloads;

    protected final NodeRequestCounts nodeRequestCounts;

    public FluidityClientStepState() {
        this(-1, new LinkedHashMap<>(), new NodeRequestCounts());
    }

    protected FluidityClientStepState(int step, Map<NodeIdentifier, FluidityActorStepWorkload> stepWorkloads, NodeRequestCounts nodeRequestCounts) {
        this.step = step;
        this.stepWorkloads = stepWorkloads;
        this.nodeRequestCounts = nodeRequestCounts;
    }

    /**
     * Returns the state of the given step; this state is left unchanged.
     */
    public FluidityClientStepState simulateStep(int step, List<FluidityActorStepWorkload> actorWorkloads) {
        Map<NodeIdentifier, FluidityActorStepWorkload> stepWorkloads = new LinkedHashMap<>();
        for (FluidityActorStepWorkload workload : actorWorkloads)
            stepWorkloads.put(NodeIdentifier.client((workload.getActorIndex() + 1) * NodeIdentifier.CLIENT_DELTA), workload);
        FluiditySimulator simulator = new FluiditySimulator();
        simulator.step = step;
        return new FluidityClientStepState(step, stepWorkloads, simulator.simulateRequestCounts(stepWorkloads));
    }

    public Map<NodeIdentifier, FluidityActorStepWorkload> getStepWorkloads() {
        return stepWorkloads;
    }

    public NodeRequestCounts getNodeRequestCounts() {
        return nodeRequestCounts;
    }

    @Override
    public String toString() {
        return "Client state of step " + step + ": " + stepWorkloads.values();
    }
}
