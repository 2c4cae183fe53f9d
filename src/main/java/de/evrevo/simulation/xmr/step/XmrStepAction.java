/*
 * Sub-interface of StepAction with no members, used as the action bound in XmrSimulationExecution.
 */
package de.evrevo.simulation.xmr.step;

import de.evrevo.simulation.step.StepAction;

public interface XmrStepAction extends StepAction {
}
