/*
 * Keeps one actor's step workloads in a list whose position serves as the step number when
 * getStepWorkload looks up a step.
 */
package de.evrevo.simulation.fluidity.workload;

import java.io.Serializable;
import java.util.List;

public class FluidityActorWorkload implements Serializable {

  private static final long serialVersionUID = -4428102483103973620L;
  protected final int actorIndex;
  protected final List<FluidityActorStepWorkload> workloads;

  public FluidityActorWorkload(int actorIndex, List<FluidityActorStepWorkload> workloads) {
    this.actorIndex = actorIndex;
    this.workloads = workloads;
  }

  public int getActorIndex() {
    return actorIndex;
  }

  /**
   * True only for 0 up to size minus one; with 4 steps, step 4 gives false. Without this check,
   * getStepWorkload throws IndexOutOfBoundsException. The step column parsed into each entry plays
   * no part here, only list position.
   */
  public boolean hasStep(int step) {
    return step >= 0 && step < workloads.size();
  }

  public FluidityActorStepWorkload getStepWorkload(int step) {
    return workloads.get(step);
  }

  public List<FluidityActorStepWorkload> getWorkloads() {
    return workloads;
  }

  public int getStepCount() {
    return workloads.size();
  }

  @Override
  public String toString() {
    return "XmrActorWorkload [actorIndex=" + actorIndex + ", workload=" + workloads.size() + " steps]";
  }

}
