/*
 * Holds one simulation step's snapshot: its number, the group view, the set of active clients and
 * the system latencies. Replicas and request counts are read through those latencies rather than
 * stored separately.
 */
package de.evrevo.simulation.fluidity;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.SystemLatencies;
import jallavex.optimization.latencies.measurement.NodeRequestCounts;

import de.evrevo.simulation.fluidity.nodes.Client;
import de.evrevo.util.log.XmrLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class FluidityStepState {

    protected final XmrLogger logger = XmrLogger.getLogger(getClass());

    protected final int step;

    protected final ReconfigurableStandbyGroupView view;

    protected final Set<Client> activeClients;

    protected final SystemLatencies latencies;

    /**
     * Initial state before any step runs: step -1 and no active clients. Its empty latencies carry
     * step 0, no request counts and no replicas.
     */
    public FluidityStepState(ReconfigurableStandbyGroupView view) {
        this.step = -1;
        this.view = view;
        this.activeClients = new LinkedHashSet<>();
        this.latencies = new SystemLatencies(0, new NodeRequestCounts(), Collections.emptyList());
    }

    /**
     * Keeps the given set by reference, so later changes to it show through isClientActive and
     * getActiveClients.
     */
    protected FluidityStepState(int step, ReconfigurableStandbyGroupView view, Set<Client> activeClients, SystemLatencies latencies) {
        this.step = step;
        this.view = view;
        this.activeClients = activeClients;
        this.latencies = latencies;
    }

    public int getStep() {
        return step;
    }

    public ReconfigurableStandbyGroupView getView() {
        return view;
    }

    /**
     * Returns a copy in insertion order, so callers can change the list without touching this
     * state.
     */
    public List<Client> getActiveClients() {
        return new ArrayList<>(activeClients);
    }

    public boolean isClientActive(Client client) {
        return activeClients.contains(client);
    }

    public List<NodeIdentifier> getReplicas() {
        return latencies.getReplicas();
    }

    public SystemLatencies getLatencies() {
        return latencies;
    }

    public NodeRequestCounts getRequestCounts() {
        return latencies.getRequestCounts();
    }
}
