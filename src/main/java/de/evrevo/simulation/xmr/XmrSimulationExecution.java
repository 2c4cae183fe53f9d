/*
 * Binds SimulationExecution's action and result types to XmrStepAction and XmrStepResult subtypes,
 * adding no members of its own.
 */
package de.evrevo.simulation.xmr;

import de.evrevo.simulation.SimulationExecution;
import de.evrevo.simulation.xmr.step.XmrStepAction;
import de.evrevo.simulation.xmr.step.XmrStepResult;

public interface XmrSimulationExecution<A extends XmrStepAction, R extends XmrStepResult> extends SimulationExecution<A, R> {
}
