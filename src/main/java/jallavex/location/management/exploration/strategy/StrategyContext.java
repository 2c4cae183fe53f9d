/*
 * Holds an immutable strategy context: the enforcing node, a start step and the number of
 * strategies run since the last optimum. To change a value, copy an instance into a Builder, set
 * the value and build a new one, as the score-based adjustment does to reset the counter to 0.
 */
package jallavex.location.management.exploration.strategy;

import jallavex.identity.NodeIdentifier;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import java.io.Serializable;

public class StrategyContext implements Serializable
{
    private static final long serialVersionUID = 7990399000565736319L;

    protected final NodeIdentifier enforcer;
    protected final int startStep;
    protected final int strategiesSinceLastOptimum;

    public static class Builder
    {
        protected NodeIdentifier enforcer;
        protected int startStep;
        protected int strategiesSinceLastOptimum;

        /**
         * Copies the three fields without running them through the argument checks again.
         */
        public Builder(final StrategyContext context)
        {
            this.enforcer = context.enforcer;
            this.startStep = context.startStep;
            this.strategiesSinceLastOptimum = context.strategiesSinceLastOptimum;
        }

        /**
         * Each value passes through the ObjectArguments or IntArguments check before it is stored,
         * and each with-method repeats the same check for its field.
         */
        public Builder(final NodeIdentifier enforcer,
                       final int startStep,
                       final int strategiesSinceLastOptimum)
        {
            this.enforcer = ObjectArguments.objectNotNull(enforcer);
            this.startStep = IntArguments.intPositiveOrZero(startStep);
            this.strategiesSinceLastOptimum = IntArguments.intPositiveOrZero(strategiesSinceLastOptimum);
        }

        public Builder withStartStep(final int startStep)
        {
            this.startStep = IntArguments.intPositiveOrZero(startStep);
            return this;
        }

        public Builder withEnforcer(final NodeIdentifier enforcer)
        {
            this.enforcer = ObjectArguments.objectNotNull(enforcer);
            return this;
        }

        public Builder withStrategiesSinceLastOptimum(final int strategiesSinceLastOptimum)
        {
            this.strategiesSinceLastOptimum = IntArguments.intPositiveOrZero(strategiesSinceLastOptimum);
            return this;
        }

        public StrategyContext build()
        {
            return new StrategyContext(this);
        }
    }

    protected StrategyContext(final Builder builder)
    {
        this.enforcer = builder.enforcer;
        this.startStep = builder.startStep;
        this.strategiesSinceLastOptimum = builder.strategiesSinceLastOptimum;
    }

    public NodeIdentifier getEnforcer()
    {
        return enforcer;
    }

    public int getStartStep()
    {
        return startStep;
    }

    public int getStrategiesSinceLastOptimum()
    {
        return strategiesSinceLastOptimum;
    }

    /**
     * Hash and equality use only startStep and strategiesSinceLastOptimum, so contexts that differ
     * only in enforcer compare equal and share a hash.
     */
    @Override
    public int hashCode()
    {
        int result = 17;
        result = 37 * result + startStep;
        result = 37 * result + strategiesSinceLastOptimum;
        return result;
    }

    @Override
    public boolean equals(final Object o)
    {
        if (o == this)
        {
            return true;
        }

        if (!(o instanceof StrategyContext))
        {
            return false;
        }

        StrategyContext other = (StrategyContext) o;

        return startStep == other.startStep && strategiesSinceLastOptimum == other.strategiesSinceLastOptimum;
    }

    @Override
    public String toString()
    {
        // Reads the enforcer's name, so a context whose enforcer is null cannot be formatted.
        return String.format("%s (enforcer: %s, start: %d, lastOptimum: %d)",
                getClass().getSimpleName(),
                enforcer.getName(), startStep, strategiesSinceLastOptimum);
    }
}
