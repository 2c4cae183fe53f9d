package de.evrevo.simulation;

/**
 * A simulated system that is advanced step by step.
 */
public interface Simulation {
}
