package de.evrevo.simulation;

import de.evrevo.simulation.step.StepAction;

/**
 * One run of a simulation, executed step by step with an action per step, or as a whole.
 */
public interface SimulationExecution<A extends StepAction, R extends StepResult> {
    boolean isFinished();

    void execute();

    R executeStep(A action);

    SimulationResult getResult();
}
