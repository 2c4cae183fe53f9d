package de.evrevo.simulation;

/**
 * Outcome of one simulation step.
 */
public interface StepResult {
    int getStep();
}
