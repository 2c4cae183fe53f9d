/*
 * Adds no members to SimulationContext; it only names an xmr-specific context type.
 */
package de.evrevo.simulation.xmr;

import de.evrevo.simulation.SimulationContext;

public interface XmrSimulationContext extends SimulationContext {
}
