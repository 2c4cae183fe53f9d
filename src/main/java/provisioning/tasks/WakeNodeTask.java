/*
 * Task descriptor for waking a node, built through a self-typed builder chain like the attach
 * task. Init checks that the optimization iteration is zero or greater and that the location
 * optimization plan is present, then build passes it to the protected constructor. Unlike the
 * attach task's builder, this Builder is public, so code outside the package can create wake
 * tasks.
 */
package provisioning.tasks;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;
import jallavex.optimization.action.location.LocationOptimizationPlan;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import provisioning.provisioning.Provisioner;

public class WakeNodeTask extends ProvisioningTask<WakeNodeResult> {

    /**
     * The recursive type parameter lets subclass builders return their own type from self while
     * sharing this validation.
     */
    protected abstract static class Init<T extends Init<T>> extends ProvisioningTask.Init<T, WakeNodeResult> {

        protected final int optimizationIteration;
        protected final LocationOptimizationPlan optimizationPlan;

        public Init(final NodeIdentifier issuer, final LocationIdentifier backend, final Provisioner provisioner, int optimizationIteration, final LocationOptimizationPlan optimizationPlan) {
            super(issuer, backend, provisioner);
            // Negative iterations are rejected by the argument helper; 0 is accepted.
            this.optimizationIteration = IntArguments.intPositiveOrZero(optimizationIteration);
            // A missing plan fails here with the given message, before any task exists.
            this.optimizationPlan = ObjectArguments.objectNotNull(optimizationPlan, "Optimization plan must not be null!");
        }

        @Override
        public WakeNodeTask build() {
            return new WakeNodeTask(this);
        }

    }

    /**
     * Concrete builder whose self returns itself, closing the recursive type chain.
     */
    public static class Builder extends WakeNodeTask.Init<Builder> {

        public Builder(final NodeIdentifier issuer, final LocationIdentifier backend, final Provisioner provisioner, final int optimizationIteration, final LocationOptimizationPlan optimizationPlan) {
            super(issuer, backend, provisioner, optimizationIteration, optimizationPlan);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

    protected final int optimizationIteration;
    protected final LocationOptimizationPlan optimizationPlan;

    /**
     * Copies the validated values; the base constructor builds the task name from the backend and
     * the issuer.
     */
    protected WakeNodeTask(final Init<?> init) {
        super(init);
        this.optimizationIteration = init.optimizationIteration;
        this.optimizationPlan = init.optimizationPlan;
    }

    @Override
    public WakeNodeFuture prepareTask() {
        throw new UnsupportedOperationException("Not implemented!");
    }
}
