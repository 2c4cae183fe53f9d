package de.evrevo.simulation;

/**
 * Settings from which an execution of a simulation is created.
 */
public interface SimulationConfiguration {
}
