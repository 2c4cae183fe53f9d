/*
 * Moves an integer up or down by a random share of a set percentage of itself. The size of the
 * change comes from one Random and the sign from another. The result is then rounded or truncated
 * and, if configured, raised to at least 1.
 */
package de.evrevo.simulation.fluidity.workload;

import de.evrevo.util.log.XmrLogger;

import java.util.Random;

public class RelativeRandomizer implements Randomizer {

  final XmrLogger logger = XmrLogger.getLogger(this.getClass());

  /**
   * Separate generators mean the size and sign sequences can be seeded independently through the
   * first constructor.
   */
  protected final Random rangeRandom;
  protected final Random plusOrMinusRandom;
  protected final double percentage;
  protected final boolean roundMathematically;
  protected final boolean onlyPositive;

  public RelativeRandomizer(Random rangeRandom, Random plusOrMinusRandom, double percentage, boolean roundMathematically, boolean onlyPositive) {
    this.rangeRandom = rangeRandom;
    this.plusOrMinusRandom = plusOrMinusRandom;
    this.percentage = percentage;
    this.roundMathematically = roundMathematically;
    this.onlyPositive = onlyPositive;
  }

  public RelativeRandomizer() {
    // Defaults: up to 10% either way, rounding to nearest, results kept at 1 or above.
    this(new Random(), new Random(), 0.1, true, true);
  }

  public RelativeRandomizer(double percentage) {
    this(new Random(), new Random(), percentage, true, true);
  }

  public RelativeRandomizer(double percentage, boolean roundMathematically, boolean onlyPositive) {
    this(new Random(), new Random(), percentage, roundMathematically, onlyPositive);
  }

  @Override
  public int randomize(int value) {
    return randomize(value, false);
  }

  @Override
  public int randomize(int value, boolean debug) {
    if (debug) {
      double varietyRange = value * percentage;
      double varietyPercentage = rangeRandom.nextDouble();
      boolean plusOrMinus = plusOrMinusRandom.nextBoolean();

      // Example: value 100, percentage 0.1, a size draw of 0.35 and a minus sign give delta -3.5
      // and 96.5. Rounding gives 97, truncation gives 96.
      double delta = varietyRange * varietyPercentage * (plusOrMinus ? 1 : -1);
      double randomizedValue = value + delta;

      int result = (roundMathematically ? (int) Math.round(randomizedValue) : (int) randomizedValue);

      logger.debug("Value: {}, Percentage: {}, VarietyRange: {}, VarietyPercentage: {}, PlusOrMinus: {}, Delta: {}, RandValue: {}, Result: {} ({})", value, percentage, varietyRange,
          varietyPercentage, plusOrMinus, delta, randomizedValue, result, value);

      // With onlyPositive set, zero or negative results become 1. For example, value 1 shifted
      // down to 0.9 truncates to 0 and is returned as 1, and an input of 0 always comes back as 1.
      if (result < 1 && onlyPositive) {
        return 1;
      }

      return result;
    }

    // Same formula and the same draw order as the debug branch, without the logging.
    double randomizedValue = value + (rangeRandom.nextDouble() * percentage * value * (plusOrMinusRandom.nextBoolean() ? 1 : -1));
    int result = (roundMathematically ? (int) Math.round(randomizedValue) : (int) randomizedValue);

    if (result < 1 && onlyPositive) {
      return 1;
    }

    return result;
  }

  /**
   * Demo that varies ten random values from 0 to 100 by up to 5% and logs each next to its input.
   * Inputs of 0 come back as 1.
   */
  public static void main(String[] args) {
    RelativeRandomizer randomizer = new RelativeRandomizer(0.05);
    Random random = new Random();

    XmrLogger logger = randomizer.logger;

    for (int i = 0; i < 10; i++) {
      int randomValue = random.nextInt(101);
      logger.info("Randomized value: {} (was {})", randomizer.randomize(randomValue), randomValue);
    }
  }

}
