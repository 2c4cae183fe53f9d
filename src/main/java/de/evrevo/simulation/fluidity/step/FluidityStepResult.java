/*
 * Fixed record of one simulation step's outcome: the step number, the node that produced it,
 * replica and system latencies, and the group view at that point. All five values are set once in
 * the constructor and exposed through getters.
 */
package de.evrevo.simulation.fluidity.step;

import jallavex.group.ReconfigurableStandbyGroupView;
import jallavex.identity.NodeIdentifier;
import jallavex.optimization.latencies.ReplicaLatencies;
import jallavex.optimization.latencies.SystemLatencies;

import de.evrevo.simulation.xmr.step.XmrStepResult;

public class FluidityStepResult implements XmrStepResult {

  protected final int step;
  protected final NodeIdentifier author;
  protected final ReplicaLatencies replicaLatencies;
  protected final SystemLatencies systemLatencies;
  protected final ReconfigurableStandbyGroupView currentView;

  public FluidityStepResult(int step, NodeIdentifier author, ReplicaLatencies replicaLatencies,
      SystemLatencies systemLatencies, ReconfigurableStandbyGroupView currentView) {
    this.step = step;
    this.author = author;
    this.replicaLatencies = replicaLatencies;
    this.systemLatencies = systemLatencies;
    this.currentView = currentView;
  }

  /**
   * Only getStep and toString override inherited members; the other getters belong to this class
   * alone.
   */
  @Override
  public int getStep() {
    return step;
  }

  public NodeIdentifier getAuthor() {
    return author;
  }

  public ReplicaLatencies getReplicaLatencies() {
    return replicaLatencies;
  }

  public SystemLatencies getSystemLatencies() {
    return systemLatencies;
  }

  public ReconfigurableStandbyGroupView getCurrentView() {
    return currentView;
  }

  @Override
  public String toString() {
    // Builds a one-line summary, for example "Step 3 by <author> with <replica latencies> and
    // <system latencies> in <view>", using each part's own toString.
    return "Step " + step + " by " + author + " with " + replicaLatencies + " and " + systemLatencies + " in " + currentView;
  }
}
