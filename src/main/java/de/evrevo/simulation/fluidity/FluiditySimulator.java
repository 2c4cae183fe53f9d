/*
 * Helper routines that turn one step's per-client workloads into request counts, replica latencies
 * and system latencies, and that replay an optimization plan. Each latency is the location
 * provider's latency between two node locations, passed through the randomizer. The step field
 * stamps every latency object produced. The optimizer, randomizer, location provider and step
 * fields are package-visible and set by no method of this class, so they must be assigned before
 * the simulate methods run.
 */
package de.evrevo.simulation.fluidity;

import jallavex.identity.NodeIdentifier;
import jallavex.identity.ReplicaIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;
import jallavex.location.provider.AwsLocationProvider;
import jallavex.optimization.action.OptimizationAction;
import jallavex.optimization.action.group.GroupOptimizationAction;
import jallavex.optimization.action.group.GroupOptimizationResult;
import jallavex.optimization.action.group.GroupOptimizer;
import jallavex.optimization.action.location.LocationOptimizationPlan;
import jallavex.optimization.action.provisioning.ProvisioningOptimizationAction;
import jallavex.optimization.latencies.ManyToManyNodeLatencies;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import de.evrevo.simulation.fluidity.workload.FluidityActorWorkload;
import de.evrevo.simulation.fluidity.workload.FluidityActorStepWorkload;
import de.evrevo.simulation.fluidity.workload.Randomizer;
import de.evrevo.util.log.XmrLogger;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class FluiditySimulator {

    protected final XmrLogger logger = XmrLogger.getLogger(getClass());

    /**
     * Used as the owner identity of every latency object built here and as the name in log lines.
     */
    protected final NodeIdentifier self = ReplicaIdentifier.NO_REPLICA;

    GroupOptimizer optimizer;

    Randomizer randomizer;

    AwsLocationProvider locationProvider;

    int step;

    /**
     * Produces one entry per workload key, including clients whose request count in the step is 0.
     */
    protected NodeRequestCounts simulateRequestCounts(Map<NodeIdentifier, FluidityActorStepWorkload> stepWorkloads) {
        NodeRequestCounts requestCounts = new NodeRequestCounts();
        for (NodeIdentifier client : stepWorkloads.keySet()) {
            logger.info("{} counted {} request in step {} for client {}.", self.getName(), stepWorkloads.get(client).getRequests().getRequestCount(), step, client.getName());
            requestCounts.countRequests(client, stepWorkloads.get(client).getRequests().getRequestCount());
        }
        return requestCounts;
    }

    /**
     * Builds three nested maps of source node to target node to latency: replica to replica for
     * every pair including a replica with itself, replica to client, and client to replica. Every
     * confirmed client must have an entry in stepWorkloads, because its step count is read
     * unconditionally. The maps are then wrapped, together with the request counts, into the
     * returned latencies.
     */
    protected ReplicaLatencies simulateReplicaLatencies(Map<NodeIdentifier, FluidityActorWorkload> stepWorkloads, NodeRequestCounts requestCounts, List<NodeIdentifier> confirmedReplicas, List<NodeIdentifier> confirmedClients) {
        logger.info("{} aggregates replica latencies.", self.getName());

        // source node -> target node -> simulated latency
        Map<NodeIdentifier, Map<NodeIdentifier, Integer>> serverServerLatencies = new LinkedHashMap<>();
        Map<NodeIdentifier, Map<NodeIdentifier, Integer>> serverClientLatencies = new LinkedHashMap<>();
        Map<NodeIdentifier, Map<NodeIdentifier, Integer>> clientServerLatencies = new LinkedHashMap<>();

        logger.debug("{} simulates Server<>Server and Server<>Client latencies.", self.getName(), confirmedReplicas);
        for (NodeIdentifier sourceReplica : confirmedReplicas) {
            serverServerLatencies.put(sourceReplica, new LinkedHashMap<>());
            serverClientLatencies.put(sourceReplica, new LinkedHashMap<>());
            for (NodeIdentifier targetReplica : confirmedReplicas) {
                // Both directions of a replica pair come from separate randomize calls on the same
                // base location latency.
                serverServerLatencies.get(sourceReplica).put(targetReplica, randomizer.randomize(locationProvider.getLatency(locationProvider.getLocation(sourceReplica), locationProvider.getLocation(targetReplica))));
            }
            for (NodeIdentifier targetClient : confirmedClients) {
                // A client whose step count is 0 gets no entry here, so it is absent rather than
                // holding a zero latency.
                if (stepWorkloads.get(targetClient).getStepCount() > 0)
                    serverClientLatencies.get(sourceReplica).put(targetClient, randomizer.randomize(locationProvider.getLatency(locationProvider.getLocation(sourceReplica), locationProvider.getLocation(targetClient))));
            }
        }

        logger.debug("{} simulates Client<>Server latencies.", self.getName(), confirmedReplicas);
        for (NodeIdentifier sourceClient : confirmedClients) {
            // Every confirmed client gets an inner map, even one left empty by the step-count
            // check below.
            clientServerLatencies.put(sourceClient, new LinkedHashMap<>());
            for (NodeIdentifier targetReplica : confirmedReplicas) {
                if (stepWorkloads.get(sourceClient).getStepCount() > 0)
                    clientServerLatencies.get(sourceClient).put(targetReplica, randomizer.randomize(locationProvider.getLatency(locationProvider.getLocation(sourceClient), locationProvider.getLocation(targetReplica))));
            }
        }

        Map<NodeIdentifier, OneToManyNodeLatencies> clientLatencies = new LinkedHashMap<>();
        for (NodeIdentifier client : clientServerLatencies.keySet())
            clientLatencies.put(client, new OneToManyNodeLatencies(self, step, clientServerLatencies.get(client)));
        // Only the rows keyed by self are taken from the two server maps, while the client side
        // keeps every client row.
        return new ReplicaLatencies(self, step, new OneToManyNodeLatencies(self, step, serverServerLatencies.get(self)), new OneToManyNodeLatencies(self, step, serverClientLatencies.get(self)), new ManyToManyNodeLatencies(self, step, clientLatencies), requestCounts);
    }

    /**
     * Fills a replica-by-replica table and a replica-by-client table. The clients are whatever
     * nodes the request counts hold, and each value is looked up by target in the latencies from
     * simulateReplicaLatencies.
     */
    protected SystemLatencies simulateSystemLatencies(ReplicaLatencies replicaLatencies, NodeRequestCounts nodeRequestCounts, List<? extends NodeIdentifier> replicas) {
        SystemLatencies result = new SystemLatencies(step, nodeRequestCounts, replicas);
        for (NodeIdentifier source : replicas) {
            for (NodeIdentifier target : replicas)
                result.storeReplicaLatency(source, target, replicaLatencies.getServerServerLatencies().getLatency(target));
            for (NodeIdentifier client : nodeRequestCounts.getNodes())
                result.storeReplicaClientLatency(source, client, replicaLatencies.getServerClientLatencies().getLatency(client));
        }
        return result;
    }

    /**
     * Actions run in plan order. A group action executes against the optimizer field, so that
     * field must be set first. Any other kind of action is only logged with a warning.
     */
    protected void simulateOptimizationActions(LocationOptimizationPlan plan) {
        logger.info("{} simulates optimization plan {}.", self.getName(), plan.toString());
        for (OptimizationAction action : plan.getActions()) {
            if (action instanceof GroupOptimizationAction) {
                GroupOptimizationResult result = ((GroupOptimizationAction) action).doExecute(optimizer);
                logger.info("Group optimization action executed. Result: {}.", result.toString());
            } else if (action instanceof ProvisioningOptimizationAction) {
                logger.warn("Provisioning optimization action is not supported. Ignoring {}.", action.toString());
            } else {
                logger.warn("Unknown action not supported. Ignoring {}.", action.toString());
            }
        }
    }
}
