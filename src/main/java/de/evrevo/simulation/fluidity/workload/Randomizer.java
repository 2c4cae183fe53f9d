/*
 * Contract for varying an integer value, with an optional debug flag.
 */
package de.evrevo.simulation.fluidity.workload;

public interface Randomizer {

  public int randomize(int value);

  public int randomize(int value, boolean debug);
}
