/*
 * Wraps one set of optimization instructions as a step action. The instructions are kept as given,
 * returned unchanged and printed in brackets by toString.
 */
package de.evrevo.simulation.fluidity.step;

import jallavex.location.management.exploration.OptimizationInstructions;

import de.evrevo.simulation.xmr.step.XmrStepAction;

public class FluidityStepAction implements XmrStepAction {

  protected final OptimizationInstructions instructions;

  public FluidityStepAction(OptimizationInstructions instructions) {
    this.instructions = instructions;
  }

  public OptimizationInstructions getInstructions() {
    return instructions;
  }

  @Override
  public String toString() {
    return "FluidityStepAction [instructions=" + instructions + "]";
  }

}
