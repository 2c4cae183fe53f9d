/*
 * Describes what one actor does in one step: a batch of requests, a worker count and a reuse rate.
 * The parser builds one instance from each data line of an actor's workload file.
 */
package de.evrevo.simulation.fluidity.workload;

import java.io.Serializable;

public class FluidityActorStepWorkload implements Serializable {

  private static final long serialVersionUID = 5397305836864626242L;
  protected final int actorIndex;
  protected final int step;
  protected final XmrRequests requests;
  protected final int workers;
  protected final double reuseRate;

  public FluidityActorStepWorkload(int actorIndex, int step, XmrRequests requests, int workers, double reuseRate) {
    this.actorIndex = actorIndex;
    this.step = step;
    this.requests = requests;
    this.workers = workers;
    this.reuseRate = reuseRate;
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

  public int getWorkers() {
    return workers;
  }

  public double getReuseRate() {
    return reuseRate;
  }

  @Override
  public String toString() {
    // There is no separator between the actor index and "WorkloadStep", so actor 2, step 5 prints
    // as XmrActor#2WorkloadStep#5.
    return "XmrActor#" + actorIndex + "WorkloadStep#" + step + " [requests=" + requests + ",  workers=" + workers + ", reuseRate=" + reuseRate + "]";
  }

}
