package de.evrevo.simulation.fluidity.workload.simulator;

import jallavex.identity.NodeIdentifier;

import de.evrevo.simulation.fluidity.workload.FluidityActorStepWorkload;
import de.evrevo.simulation.fluidity.workload.FluidityActorWorkload;
import de.evrevo.simulation.fluidity.workload.FluidityWorkload;
import de.evrevo.simulation.fluidity.workload.XmrRequests;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builds the shared workload for all actors. The only public contract it implements is the
 * memberless FluidityWorkloadSimulator.
 */
public class DefaultFluidityWorkloadSimulator implements FluidityWorkloadSimulator {


    /**
     * Walks steps 0 through the highest step index any actor defines. For each actor that has the
     * step, it works out how many workers to drop and add so the actor's active set reaches that
     * step's target.
     */
    protected FluidityWorkload expandActorWorkloads(Map<Integer, FluidityActorWorkload> workloadsByActor) {
        Map<Integer, Map<NodeIdentifier, XmrRequests>> workloadsByStep = new LinkedHashMap<>();
        Map<Integer, FluidityActorStepWorkload> latestStepWorkloadsByActor = new LinkedHashMap<>();
        Map<Integer, Set<NodeIdentifier>> activeNodesByActor = new LinkedHashMap<>();
        int highestStep = -1;
        for (FluidityActorWorkload workload : workloadsByActor.values()) {
            // Stores the last step index, not the count: an actor with 5 steps gives 4. With no
            // actors it stays -1 and the step loop never runs.
            highestStep = Math.max(highestStep, workload.getStepCount()-1);
            activeNodesByActor.put(workload.getActorIndex(), new LinkedHashSet<>());
        }

        final int availableNodeCount = 1001;
        int availableNodeIdentifier = availableNodeCount;

        for (int step = 0; step <= highestStep; step++) {
            workloadsByStep.put(step, new LinkedHashMap<>());
            for (FluidityActorWorkload workload : workloadsByActor.values()) {
                // An actor with fewer steps than the longest one is skipped here, and its active
                // set is left as it was.
                if (!workload.hasStep(step)) continue;

                FluidityActorStepWorkload stepWorkload = workload.getStepWorkload(step);
                Set<NodeIdentifier> activeNodes = activeNodesByActor.get(workload.getActorIndex());

                int workersToRemove = 0;
                int workersToAdd = 0;

                // Calculate how much to change the number of workers

                int target = stepWorkload.getWorkers();
                int current = activeNodes.size();
                int delta = target - current;
                // The cast truncates toward zero. 5 active workers at reuse rate 0.5 keep at most
                // 2, so 3 must be replaced.
                int maxWorkersToReuse = (int) (current * stepWorkload.getReuseRate());
                int workersToReplaceInActive = current - maxWorkersToReuse;

                // For example, with current 5, target 7 and reuse 0.5, this removes 3 and adds
                // 2+3=5, ending at 7.
                if (delta >= 0) { // Increasing worker count or keeping it the same
                    // Step 1: Replace invalid workers in active nodes (due to reuse rate)
                    workersToRemove = workersToReplaceInActive;

                    // Step 2: Add extra workers if delta > 0
                    workersToAdd = delta + workersToReplaceInActive;

                } else { // Decreasing worker count
                    // With current 5 and reuse limit 2, a target of 4 is not below the limit. It
                    // takes the replace path: remove 3, add -1+3=2, leaving 4.
                    if (target < maxWorkersToReuse) { // Only reducing should lead to removing from existing workers
                        // Step 1: Only remove from active nodes
                        workersToRemove = -delta;
                        workersToAdd = 0;

                    } else { // Remove from both, replace missing ones as needed
                        // Step 1: Replace invalid workers in active nodes (due to reuse rate)
                        workersToRemove = workersToReplaceInActive;
                        // Step 2: Add extra workers if target > reuse limit
                        workersToAdd = delta + workersToReplaceInActive;
                    }
                }

            }
        }

        return null;
    }




    protected void removeWorkersFromActiveNodes(Set<NodeIdentifier> activeNodes, int workers) {

    }
}
