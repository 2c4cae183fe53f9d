/*
 * One replica's report for an iteration: its latencies to other servers and to clients, a matrix
 * of what clients measured towards servers, and the request counts it observed. The constructor
 * rejects null parts and caches the server-server and client-server maxima, which
 * LatencyReducer.merge reads for its penalties. sanitize builds a new report from restricted
 * copies of the parts, carrying source, iteration and request counts over unchanged.
 */
package jallavex.optimization.latencies;

import jallavex.identity.NodeIdentifier;
import jallavex.location.latencies.OneToManyNodeLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.List;

public class ReplicaLatencies extends NodeLatencies {

    private static final long serialVersionUID = 4362228865557150656L;

    protected final OneToManyNodeLatencies serverServerLatencies;
    protected final OneToManyNodeLatencies serverClientLatencies;
    protected final ManyToManyNodeLatencies clientServerLatencies;
    protected final NodeRequestCounts requestsCounts;
    /**
     * Taken from the parts at construction, so a sanitized report carries the maxima of its
     * sanitized parts rather than of the originals.
     */
    protected final int maxServerServerLatency;
    protected final int maxClientServerLatency;

    public ReplicaLatencies(NodeIdentifier source,
                            int optimizationIteration,
                            OneToManyNodeLatencies serverServerLatencies,
                            OneToManyNodeLatencies serverClientLatencies,
                            ManyToManyNodeLatencies clientServerLatencies,
                            NodeRequestCounts requestsCounts) {
        super(source, optimizationIteration);
        // Each part goes through ObjectArguments.objectNotNull with a label naming it; the maxima
        // below read the constructor arguments directly.
        this.serverServerLatencies = ObjectArguments.objectNotNull(serverServerLatencies, "ServerServerLatencies");
        this.serverClientLatencies = ObjectArguments.objectNotNull(serverClientLatencies, "ServerClientLatencies");
        this.clientServerLatencies = ObjectArguments.objectNotNull(clientServerLatencies, "ClientsServersLatencies");
        this.requestsCounts = ObjectArguments.objectNotNull(requestsCounts, "RequestsCounts");
        this.maxServerServerLatency = serverServerLatencies.getMaxLatency();
        this.maxClientServerLatency = clientServerLatencies.getMaxLatency();
    }

    public OneToManyNodeLatencies getServerServerLatencies() {
        return serverServerLatencies;
    }

    public OneToManyNodeLatencies getServerClientLatencies() {
        return serverClientLatencies;
    }

    public ManyToManyNodeLatencies getClientServerLatencies() {
        return clientServerLatencies;
    }

    public int getMaxServerServerLatency() {
        return maxServerServerLatency;
    }

    public int getMaxClientServerLatency() {
        return maxClientServerLatency;
    }

    public NodeRequestCounts getRequestsCounts() {
        return requestsCounts;
    }

    /**
     * Server-server latencies are restricted to the required replicas with the given quorum,
     * server-client latencies to the required clients with a quorum argument of -1, and the
     * client-server matrix is sanitized, with clients as sources and replicas as targets, only
     * when the flag is set.
     */
    public ReplicaLatencies sanitize(List<NodeIdentifier> requiredReplicas,
                                     List<NodeIdentifier> requiredClients,
                                     int valueQuorum,
                                     int penaltyFactor,
                                     boolean sanitizeClientLatencies) {
        return new ReplicaLatencies(
                source,
                optimizationIteration,
                serverServerLatencies.sanitize(requiredReplicas, valueQuorum, penaltyFactor),
                serverClientLatencies.sanitize(requiredClients, -1, penaltyFactor),
                sanitizeClientLatencies
                        ? clientServerLatencies.sanitize(requiredClients, requiredReplicas, valueQuorum, penaltyFactor)
                        : clientServerLatencies,
                requestsCounts
        );
    }

    /**
     * Same as passing false: the client-server matrix is carried over as is.
     */
    public ReplicaLatencies sanitize(List<NodeIdentifier> requiredReplicas,
                                     List<NodeIdentifier> requiredClients,
                                     int valueQuorum,
                                     int penaltyFactor) {
        return sanitize(requiredReplicas, requiredClients, valueQuorum, penaltyFactor, false);
    }

    /**
     * Multi-line form that expands the client-server matrix through its print; toString gives only
     * counts on one line.
     */
    public String print() {
        StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)", getClass().getSimpleName(), source.getName(), optimizationIteration));
        sb.append(String.format("%n%s: %s", "ServerServer", serverServerLatencies.toString()));
        sb.append(String.format("%n%s: %s", "ServerClient", serverClientLatencies.toString()));
        sb.append(String.format("%n%s: %s", "ClientServer", clientServerLatencies.print()));
        return sb.toString();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder(String.format("%s (%s, %d)", getClass().getSimpleName(), source.getName(), optimizationIteration));
        // Counts only: targets in each own row, then the number of client rows in the matrix next
        // to the number of server targets.
        sb.append(String.format(" ServerServerLatencies(%s > %d server), ", source.getName(), serverServerLatencies.getNumberOfTargets()));
        sb.append(String.format(" ServerClientLatencies(%s > %d clients), ", source.getName(), serverClientLatencies.getNumberOfTargets()));
        sb.append(String.format(" ServerClientLatencies(%d clients <> %d servers)", clientServerLatencies.latencies.size(), serverServerLatencies.getNumberOfTargets()));
        return sb.toString();
    }
}
