/*
 * Holds fixed tuning values read by the exploration strategies: the active-set size, the strategy
 * count since the last optimum that allows an adjustment, the relative latency margin for that
 * adjustment, and a flag that SelectHighestRank.create checks before removing blocked nodes.
 */
package jallavex.location.management.exploration.strategy;

import java.io.Serializable;

public class StrategyConfiguration implements Serializable
{
    private static final long serialVersionUID = 3367306279719326317L;

    /**
     * Number of fixed active nodes; the score-based adjustment examines twice this many.
     */
    protected final int variationFactor;
    protected final int adjustmentTrigger;
    /**
     * Fraction of the latency of ranking agreement 0 that is added on top of it to form the
     * adjustment threshold; for example, 0.25 on 120 gives 150.
     */
    protected final float adjustmentThreshold;
    protected final boolean withBlocking;

    /**
     * No range checks are made, so a zero or negative variationFactor reaches the strategies as it
     * is.
     */
    public StrategyConfiguration(final int variationFactor, final int adjustmentTrigger,
                                 final float adjustmentThreshold, final boolean withBlocking)
    {
        this.variationFactor = variationFactor;
        this.adjustmentTrigger = adjustmentTrigger;
        this.adjustmentThreshold = adjustmentThreshold;
        this.withBlocking = withBlocking;
    }

    public int getVariationFactor()
    {
        return variationFactor;
    }

    public int getAdjustmentTrigger()
    {
        return adjustmentTrigger;
    }

    public float getAdjustmentThreshold()
    {
        return adjustmentThreshold;
    }

    public boolean getWithBlocking()
    {
        return withBlocking;
    }

    @Override
    public int hashCode()
    {
        // Combines the same four fields that equals compares, using the 17/37 scheme.
        int result = 17;
        result = 37 * result + variationFactor;
        result = 37 * result + adjustmentTrigger;
        result = 37 * result + Float.hashCode(adjustmentThreshold);
        result = 37 * result + Boolean.hashCode(withBlocking);
        return result;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof StrategyConfiguration))
        {
            return false;
        }

        StrategyConfiguration other = (StrategyConfiguration) o;

        return variationFactor == other.variationFactor
                && adjustmentTrigger == other.adjustmentTrigger
                && adjustmentThreshold == other.adjustmentThreshold
                && withBlocking == other.withBlocking;
    }

    @Override
    public String toString()
    {
        // The threshold is rounded to two decimals only in this text; equals still compares the
        // exact float.
        return String.format("%s (variationFactor: %d, adjustmentTrigger: %d, adjustmentThreshold: %.2f, withBlocking: %b)",
                getClass().getSimpleName(),
                variationFactor, adjustmentTrigger, adjustmentThreshold, withBlocking);
    }
}
