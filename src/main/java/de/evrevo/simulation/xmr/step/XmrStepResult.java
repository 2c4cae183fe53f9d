/*
 * Sub-interface of StepResult with no members, used as the result bound in XmrSimulationExecution.
 */
package de.evrevo.simulation.xmr.step;

import de.evrevo.simulation.StepResult;

public interface XmrStepResult extends StepResult {
}
