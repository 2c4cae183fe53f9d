/*
 * Randomizer that returns every value unchanged, with or without the debug flag.
 */
package de.evrevo.simulation.fluidity.workload;

public class NoRandomizer implements Randomizer {

  @Override
  public int randomize(int value) {
    return value;
  }

  @Override
  public int randomize(int value, boolean debug) {
    return value;
  }

}
