/*
 * Holds per-node latency rows keyed by integer index. Server-to-server and server-to-client
 * lookups both go through the server row for the first index, then the column for the second.
 */
package de.evrevo.simulation.fluidity;

import de.evrevo.simulation.fluidity.workload.Randomizer;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Latencies {

    protected final Map<Integer, NodeLatencies> serverLatencies;

    protected final Map<Integer, NodeLatencies> clientLatencies;

    public Latencies(Map<Integer, NodeLatencies> serverLatencies, Map<Integer, NodeLatencies> clientLatencies) {
        this.serverLatencies = serverLatencies;
        this.clientLatencies = clientLatencies;
    }

    /**
     * List positions become keys, so the server row at position 2 is stored under key 2; client
     * rows are numbered the same way.
     */
    public Latencies(List<NodeLatencies> serverLatencies, List<NodeLatencies> clientLatencies, Randomizer randomizer) {
        this.serverLatencies = new LinkedHashMap<>();
        for (int i = 0; i < serverLatencies.size(); i++)
            this.serverLatencies.put(i, serverLatencies.get(i));
        this.clientLatencies = new LinkedHashMap<>();
        for (int i = 0; i < clientLatencies.size(); i++)
            this.clientLatencies.put(i, clientLatencies.get(i));
    }

    /**
     * Picks the source row, then the target column. A source index without a row fails with
     * NullPointerException.
     */
    public int getServerServerLatency(int source, int target) {
        return serverLatencies.get(source).getServerLatency(target);
    }

    /**
     * The server index selects a row of serverLatencies.
     */
    public int getServerClientLatency(int server, int client) {
        // A client index missing from the selected row fails in NodeLatencies when the value is
        // unboxed.
        return serverLatencies.get(server).getClientLatency(client);
    }
}
