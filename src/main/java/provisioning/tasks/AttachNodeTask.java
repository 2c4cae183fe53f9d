/*
 * Task descriptor for attaching a node, built through a self-typed builder chain. The inner Init
 * validates that the optimization iteration is zero or greater and that the state is present, then
 * build hands itself to the protected constructor. The constructor copies those values into final
 * fields.
 */
package provisioning.tasks;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.IntArguments;
import de.evrevo.util.arguments.ObjectArguments;

import provisioning.provisioning.Provisioner;

public class AttachNodeTask extends ProvisioningTask<AttachNodeResult> {

    /**
     * The recursive type parameter lets each subclass builder return its own type from self, so
     * chained calls keep the concrete builder type.
     */
    protected abstract static class Init<T extends Init<T>> extends ProvisioningTask.Init<T, AttachNodeResult> {

        protected final int optimizationIteration;
        protected final AttachNodeState state;

        public Init(final NodeIdentifier issuer, final LocationIdentifier backend, Provisioner provisioner, int optimizationIteration, final AttachNodeState state) {
            super(issuer, backend, provisioner);
            // Negative iterations are rejected by the argument helper; 0 is accepted.
            this.optimizationIteration = IntArguments.intPositiveOrZero(optimizationIteration);
            this.state = ObjectArguments.objectNotNull(state, "State must not be null!");
        }

        @Override
        public AttachNodeTask build() {
            return new AttachNodeTask(this);
        }

    }

    /**
     * Package-private, so only code in this package can start building attach tasks.
     */
    static class Builder extends Init<Builder> {

        public Builder(final NodeIdentifier issuer, final LocationIdentifier backend, final Provisioner provisioner, final int optimizationIteration, final AttachNodeState state) {
            super(issuer, backend, provisioner, optimizationIteration, state);
        }

        @Override
        protected Builder self() {
            return this;
        }

    }

    protected final int optimizationIteration;
    protected final AttachNodeState state;

    /**
     * Takes already-validated values from the builder; the base constructor copies issuer, backend
     * and provisioner.
     */
    protected AttachNodeTask(final Init<?> init) {
        super(init);
        this.optimizationIteration = init.optimizationIteration;
        this.state = init.state;
    }

    @Override
    public AttachNodeFuture prepareTask() {
        throw new UnsupportedOperationException("Not implemented!");
    }

}
