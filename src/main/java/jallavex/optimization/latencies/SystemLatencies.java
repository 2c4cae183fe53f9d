/*
 * Holds one optimization iteration's latency picture of all replicas: a replica-to-replica table
 * and a replica-to-client table, both keyed by replica and then by peer, plus request counts and
 * the replica list. The constructor creates an empty inner map for every given replica. The store
 * and get methods index into those maps, so they only work for replicas passed at construction.
 * toString renders both tables and the request counts, optionally averaging clients in groups of a
 * thousand identifiers.
 */
package jallavex.optimization.latencies;

import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

public class SystemLatencies extends NodeLatencies {
    private static final long serialVersionUID = -3843473004219594763L;

    protected final NodeRequestCounts requestCounts;
    protected final List<NodeIdentifier> replicas;
    /**
     * Outer key is the measuring replica, inner key the target replica; an inner map exists from
     * construction for every listed replica.
     */
    protected final Map<NodeIdentifier, Map<NodeIdentifier, Integer>> replicaLatencies;
    protected final Map<NodeIdentifier, Map<NodeIdentifier, Integer>> replicaClientLatencies;

    /**
     * The replica list is copied, but the inner maps are keyed by the caller's elements; the
     * source is always ALL_REPLICAS.
     */
    public SystemLatencies(int optimizationIteration, NodeRequestCounts requestCounts, List<? extends NodeIdentifier> replicas) {
        super(NodeIdentifier.ALL_REPLICAS, optimizationIteration);
        this.requestCounts = requestCounts;
        this.replicas = new ArrayList<>(replicas);
        this.replicaLatencies = new HashMap<>();
        this.replicaClientLatencies = new HashMap<>();
        for (NodeIdentifier replica : replicas) {
            this.replicaLatencies.put(replica, new HashMap<>());
            this.replicaClientLatencies.put(replica, new HashMap<>());
        }
    }
  
    /**
     * A source not given to the constructor has no inner map, so get returns null and the put
     * throws NullPointerException; a repeated target overwrites the earlier latency.
     */
    public void storeReplicaLatency(NodeIdentifier source, NodeIdentifier target, int latency) {
        this.replicaLatencies.get(source).put(target, latency);
    }

    public void storeReplicaClientLatency(NodeIdentifier replica, NodeIdentifier client, int latency) {
        this.replicaClientLatencies.get(replica).put(client, latency);
    }

    /**
     * Unboxes the stored Integer, so an unrecorded target or unknown source ends in
     * NullPointerException rather than a default value.
     */
    public int getReplicaLatency(NodeIdentifier source, NodeIdentifier target) {
        return this.replicaLatencies.get(source).get(target);
    }

    /**
     * Returns the live map, not a copy, so changes made through it alter this object and its hash
     * code.
     */
    public Map<NodeIdentifier, Map<NodeIdentifier, Integer>> getReplicaLatencies() {
        return this.replicaLatencies;
    }

    public int getReplicaClientLatency(NodeIdentifier replica, NodeIdentifier client) {
        return this.replicaClientLatencies.get(replica).get(client);
    }

    public Map<NodeIdentifier, Map<NodeIdentifier, Integer>> getReplicaClientLatencies() {
        return this.replicaClientLatencies;
    }

    public NodeRequestCounts getRequestCounts() {
        return this.requestCounts;
    }

    public List<NodeIdentifier> getReplicas() {
        return this.replicas;
    }

    @Override
    public String toString() {
        return toString(true);
    }

    /**
     * Accumulator for one client group in the grouped printout; each client entry adds its latency
     * and one count, so a group that exists never has a zero count when averaged.
     */
    class GroupedClient {
        int clientCount;
        int sumLatency;

        GroupedClient() {
            this.clientCount = 0;
            this.sumLatency = 0;
        }

        void countClient() {
            this.clientCount++;
        }

        void addLatency(int latency) {
            this.sumLatency = this.sumLatency + latency;
        }
    }

    public String toString(boolean grouped) {
        StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)%n", this.getClass().getSimpleName(), this.source.getName(), this.optimizationIteration));

        sb.append(String.format("::%s:: %n", "ServerServer"));
        for (NodeIdentifier source : this.replicaLatencies.keySet()) {
            sb.append(String.format("  ::%s:: %s %n", source.getName(), this.replicaLatencies.get(source).entrySet().stream().map(entry -> entry.getKey().getName() + ": " + entry.getValue().toString()).collect(Collectors.joining(", "))));
        }

        sb.append(String.format("::%s:: %n", "ServerClient"));
        if (grouped) {
            for (NodeIdentifier replica : this.replicaClientLatencies.keySet()) {
                Map<Integer, GroupedClient> groupedClients = new HashMap<>();

                Map<NodeIdentifier, Integer> replicaClient = this.replicaClientLatencies.get(replica);

                for (Map.Entry<NodeIdentifier, Integer> entry : replicaClient.entrySet()) {
                    // Clients are bucketed by integer division of their identifier by 1000:
                    // identifiers 1003 and 1517 both land in group 1, and 2040 lands in group 2.
                    int groupIdentifier = entry.getKey().getIdentifier() / 1000;

                    if (!groupedClients.containsKey(groupIdentifier)) {
                        groupedClients.put(groupIdentifier, new GroupedClient());
                    }
                    
                    groupedClients.get(groupIdentifier).addLatency(entry.getValue());
                    groupedClients.get(groupIdentifier).countClient();
                }

                // Groups are printed in ascending order, while replicas follow HashMap iteration
                // order.
                List<Integer> groupIdentifiers = new ArrayList<>(groupedClients.keySet());
                Collections.sort(groupIdentifiers);

                // Each group is labelled with the name of client identifier group times 1000,
                // followed by its client count and the integer average latency, e.g. latencies 40
                // and 55 give 95 / 2 = 47.
                sb.append(String.format("  ::%s:: %s %n", replica.getName(), groupIdentifiers.stream().map(e -> 
                    NodeIdentifier.client(e * 1000).getName() + 
                    "(" + groupedClients.get(e).clientCount + "): " + 
                    (groupedClients.get(e).sumLatency / groupedClients.get(e).clientCount)
                    ).collect(Collectors.joining(", "))));
            }
        } else {
            for (NodeIdentifier source : this.replicaClientLatencies.keySet()) {
                sb.append(String.format("  ::%s:: %s %n", source.getName(), this.replicaClientLatencies.get(source).entrySet().stream().map(entry -> entry.getKey().getName() + ": " + entry.getValue().toString()).collect(Collectors.joining(", "))));
            }
        }

        // Request counts are printed with the same grouped flag as the client table.
        sb.append(String.format("::%s::%n  %s", "Requests", this.requestCounts.print(grouped)));

        return sb.toString();
    }

    @Override
    public int hashCode() {
        // Source and iteration from the superclass are left out, so two instances differing only
        // there are equal and hash alike.
        return Objects.hash(this.requestCounts, this.replicas, this.replicaLatencies, this.replicaClientLatencies);
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        } else if (!(o instanceof SystemLatencies)) {
            return false;
        } else {
            SystemLatencies other = (SystemLatencies) o;
            return Objects.equals(this.requestCounts, other.requestCounts) && Objects.equals(this.replicas, other.replicas) && Objects.equals(this.replicaLatencies, other.replicaLatencies) && Objects.equals(this.replicaClientLatencies, other.replicaClientLatencies);
        }
    }
}
