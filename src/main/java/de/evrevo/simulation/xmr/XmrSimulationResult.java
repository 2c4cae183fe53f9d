/*
 * SimulationResult implementation with no state or methods of its own.
 */
package de.evrevo.simulation.xmr;

import de.evrevo.simulation.SimulationResult;

public class XmrSimulationResult implements SimulationResult {
}
