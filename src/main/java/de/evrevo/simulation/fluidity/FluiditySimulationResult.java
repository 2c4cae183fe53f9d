/*
 * Result of a finished fluidity simulation; it holds no data of its own and prints as its simple
 * class name.
 */
package de.evrevo.simulation.fluidity;

import de.evrevo.simulation.xmr.XmrSimulationResult;

public class FluiditySimulationResult extends XmrSimulationResult {

    @Override
    public String toString() {
        return this.getClass().getSimpleName();
    }
}
