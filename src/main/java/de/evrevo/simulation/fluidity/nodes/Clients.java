/*
 * Pairs clients looked up by node identifier with a map from an integer key to lists of node
 * identifiers, and stores both maps as given.
 */
package de.evrevo.simulation.fluidity.nodes;

import jallavex.identity.NodeIdentifier;

import java.util.List;
import java.util.Map;

public class Clients {

  protected final Map<NodeIdentifier, Client> clients;
  protected final Map<Integer, List<NodeIdentifier>> activeClients;

  public Clients(Map<NodeIdentifier, Client> clients, Map<Integer, List<NodeIdentifier>> activeClients) {
    this.clients = clients;
    this.activeClients = activeClients;
  }

}
