/*
 * Extends SimulationConfiguration with accessors for a node and a simulation node, both strings,
 * and a step count.
 */
package de.evrevo.simulation.xmr.configuration;

import de.evrevo.simulation.SimulationConfiguration;

public interface XmrSimulationConfiguration extends SimulationConfiguration {
    String getNode();
    String getSimulationNode();
    int getNumberOfSteps();
}
