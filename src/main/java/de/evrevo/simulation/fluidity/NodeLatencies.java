/*
 * One node's latencies in milliseconds to servers and to clients, each keyed by integer index.
 */
package de.evrevo.simulation.fluidity;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class NodeLatencies {

    protected final Map<Integer, Integer> serverLatencies;

    protected final Map<Integer, Integer> clientLatencies;

    public NodeLatencies(Map<Integer, Integer> serverLatencies, Map<Integer, Integer> clientLatencies) {
        this.serverLatencies = serverLatencies;
        this.clientLatencies = clientLatencies;
    }

    /**
     * List positions become keys, so [12, 30] maps server 0 to 12 and server 1 to 30. The linked
     * maps keep that order for printing.
     */
    public NodeLatencies(List<Integer> serverLatencies, List<Integer> clientLatencies) {
        this.serverLatencies = new LinkedHashMap<>();
        for (int i = 0; i < serverLatencies.size(); i++) this.serverLatencies.put(i, serverLatencies.get(i));
        this.clientLatencies = new LinkedHashMap<>();
        for (int i = 0; i < clientLatencies.size(); i++) this.clientLatencies.put(i, clientLatencies.get(i));
    }

    public int getServerLatency(int target) {
        // The map value is unboxed to int, so an absent index throws NullPointerException instead
        // of returning 0.
        return serverLatencies.get(target);
    }

    public int getClientLatency(int target) {
        return clientLatencies.get(target);
    }

    @Override
    public String toString() {
        // With servers [12, 30] and clients [45] this prints "Server :: 0: 12 ms, 1: 30 ms, Client
        // :: 0: 45 ms".
        return "Server :: " + serverLatencies.entrySet().stream().map(entry -> String.format("%d: %d ms", entry.getKey(), entry.getValue())).collect(Collectors.joining(", ")) + ", Client :: " + clientLatencies.entrySet().stream().map(entry -> String.format("%d: %d ms", entry.getKey(), entry.getValue())).collect(Collectors.joining(", "));
    }
}
