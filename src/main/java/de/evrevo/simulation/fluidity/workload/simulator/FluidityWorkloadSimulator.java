/*
 * Member-less interface that DefaultFluidityWorkloadSimulator implements, so it serves purely as a
 * common type.
 */
package de.evrevo.simulation.fluidity.workload.simulator;

public interface FluidityWorkloadSimulator {
}
