/*
 * Adds no members to SimulationExecutionFactory; unlike XmrSimulationExecution, its bounds stay at
 * the general SimulationConfiguration, StepAction and StepResult types rather than xmr subtypes.
 */
package de.evrevo.simulation.xmr;

import de.evrevo.simulation.SimulationConfiguration;
import de.evrevo.simulation.SimulationExecutionFactory;
import de.evrevo.simulation.StepResult;
import de.evrevo.simulation.step.StepAction;

public interface XmrSimulationExecutionFactory<C extends SimulationConfiguration, A extends StepAction, R extends StepResult> extends SimulationExecutionFactory<C, A, R> {
}
