/*
 * Adds no members to Simulation; it only names an xmr-specific simulation type.
 */
package de.evrevo.simulation.xmr;

import de.evrevo.simulation.Simulation;

public interface XmrSimulation extends Simulation {
}
