/*
 * Class with no fields, methods or declared supertype.
 */
package de.evrevo.simulation.xmr.configuration;

public class XmrSimulationPropertiesConfiguration {
}
