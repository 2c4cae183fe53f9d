package de.evrevo.simulation;

/**
 * Outcome of a whole execution.
 */
public interface SimulationResult {
}
