/*
 * Serializable record of the work given to one client worker: its node identifier, the actor and
 * step it belongs to, a request batch and a count of its own requests, all fixed at construction.
 */
package de.evrevo.simulation.fluidity.workload;

import jallavex.identity.NodeIdentifier;

import java.io.Serializable;

public class FluidityClientWorkerWorkload implements Serializable {

  /**
   * Matches the serialVersionUID of FluidityActorWorkload. Serialization compares this value per
   * class, so the two do not interact.
   */
  private static final long serialVersionUID = -4428102483103973620L;
  protected final NodeIdentifier identifier;
  protected final int actorIndex;
  protected final int step;
  protected final XmrRequests requests;
  /**
   * Stored apart from the request count inside requests, and the two are not reconciled here.
   */
  protected final int ownRequestCount;

  public FluidityClientWorkerWorkload(NodeIdentifier identifier, int actorIndex, int step, XmrRequests requests, int ownRequestCount) {
    this.identifier = identifier;
    this.actorIndex = actorIndex;
    this.step = step;
    this.requests = requests;
    this.ownRequestCount = ownRequestCount;
  }

  public NodeIdentifier getIdentifier() {
    return identifier;
  }

  public int getActorIndex() {
    return actorIndex;
  }

  public int getStep() {
    return step;
  }

  public XmrRequests getRequests() {
    return requests;
  }

  public int getOwnRequestCount() {
    return ownRequestCount;
  }

  @Override
  public String toString() {
    return "FluidityClientWorkerWorkload [identifier=" + identifier + ", actorIndex=" + actorIndex + ", step=" + step + ", requests=" + requests + ", ownRequestCount="
        + ownRequestCount + "]";
  }

}
