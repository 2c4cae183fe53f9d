/*
 * Empty context that meets the XMR simulation interface and carries no state.
 */
package de.evrevo.simulation.fluidity;

import de.evrevo.simulation.xmr.XmrSimulationContext;

public class FluiditySimulationContext implements XmrSimulationContext {
}
