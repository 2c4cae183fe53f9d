package de.evrevo.simulation;

import de.evrevo.simulation.step.StepAction;

/**
 * Creates executions of a simulation from a configuration, each with a context of its own.
 */
public interface SimulationExecutionFactory<C extends SimulationConfiguration, A extends StepAction, R extends StepResult> {
    SimulationContext initializeContext();

    SimulationExecution<A, R> create(C configuration);
}
