/*
 * Base for provisioning jobs run as Callable. call obtains a future from prepareTask, stores it in
 * result, completes it with executeTask's value, and returns the future's value. By default
 * executeTask just waits on that same future, so a subclass's prepareTask must return a future
 * that is completed elsewhere, or the subclass must override executeTask. Every interruption or
 * execution failure is wrapped in a TaskExecutionException with a descriptive message, fails the
 * future, and is rethrown; cancel fails the future the same way once it exists.
 */
package provisioning.tasks;

import jallavex.identity.NodeIdentifier;
import jallavex.location.identity.LocationIdentifier;

import de.evrevo.util.arguments.ObjectArguments;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import provisioning.common.ProvisioningFuture;
import provisioning.provisioning.Provisioner;

public abstract class ProvisioningTask<V> implements Callable<V> {

    /**
     * Builder base; all three shared arguments are checked for null here, so tasks never see a
     * missing issuer, backend or provisioner.
     */
    protected static abstract class Init<T extends Init<T, V>, V> {

        protected abstract T self();

        protected final NodeIdentifier issuer;
        protected final LocationIdentifier backend;
        protected final Provisioner provisioner;

        public Init(final NodeIdentifier issuer, final LocationIdentifier backend, final Provisioner provisioner) {
            this.issuer = ObjectArguments.objectNotNull(issuer, "Issuer must not be null!");
            this.backend = ObjectArguments.objectNotNull(backend, "Backend must not be null!");
            this.provisioner = ObjectArguments.objectNotNull(provisioner, "Provisioner must not be null!");
        }

        public abstract ProvisioningTask<V> build();

    }

    /**
     * Uses the runtime class, so each concrete task logs under its own name.
     */
    protected final Logger logger = LoggerFactory.getLogger(getClass());

    protected final String name;
    protected final NodeIdentifier issuer;
    protected final LocationIdentifier backend;
    protected final Provisioner provisioner;
    /**
     * Null until call runs prepareTask; cancel checks for this.
     */
    protected ProvisioningFuture<V> result;

    protected ProvisioningTask(final Init<?, V> init) {
        // For example, "WakeNodeTask on <backend identity> by <issuer name>".
        this.name = String.format("%s on %s by %s", getClass().getSimpleName(), init.backend.identify(), init.issuer.getName());
        this.issuer = init.issuer;
        this.backend = init.backend;
        this.provisioner = init.provisioner;
    }

    public void cancel() {
        // Before call has prepared the future there is nothing to fail, so cancelling does
        // nothing.
        if (this.result != null)
            this.result.fail(getCanceledException());
    }

    @Override
    public V call() throws TaskExecutionException {
        try {
            this.logger.debug("Task {} started.", this.name);
            this.result = prepareTask();
            // Completing with executeTask's value; with the default executeTask, that value
            // already came from this same future.
            this.result.complete(executeTask());
            this.logger.debug("Task {} finished.", this.name);
            return this.result.get();
        } catch (InterruptedException | ExecutionException | TaskExecutionException cause) {
            // A TaskExecutionException thrown by executeTask was already logged and wrapped there,
            // and is wrapped once more here as the cause.
            TaskExecutionException exception = getCausedException(cause);
            this.logger.warn("Task {} failed. {}", this.name, cause.getMessage());
            // Dereferences result, which is set only if prepareTask returned normally.
            this.result.fail(exception);
            throw exception;
        }
    }

    public abstract ProvisioningFuture<V> prepareTask();

    public V executeTask() throws TaskExecutionException {
        try {
            // Blocks until something completes or fails the future prepared in call.
            return this.result.get();
        } catch (InterruptedException | ExecutionException cause) {
            TaskExecutionException exception = getCausedException(cause);
            this.logger.warn("Task {} failed. {}", this.name, cause.getMessage());
            this.result.fail(exception);
            throw exception;
        }
    }

    protected TaskExecutionException getCausedException(final Throwable cause) {
        return new TaskExecutionException(getExceptionMessage(false), cause);
    }

    protected TaskExecutionException getCanceledException() {
        return new TaskExecutionException(getExceptionMessage(true));
    }

    protected String getExceptionMessage(final boolean wasCanceled) {
        // For example, "Executing task X on B issued by N failed!"; the canceled form reads "was
        // canceled" instead of "failed".
        return String.format("Executing task %s on %s issued by %s %s!", this.name, this.backend.identify(), this.issuer.getName(), wasCanceled ? "was canceled" : "failed");
    }

}
