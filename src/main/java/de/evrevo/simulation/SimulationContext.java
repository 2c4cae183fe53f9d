package de.evrevo.simulation;

/**
 * State shared by the steps of one execution.
 */
public interface SimulationContext {
}
