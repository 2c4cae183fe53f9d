package provisioning.tasks;

/**
 * Executing a provisioning task failed or it was canceled.
 */
public class TaskExecutionException extends ProvisioningException {

    private static final long serialVersionUID = 5139224875408396514L;

    public TaskExecutionException(final String message) {
        super(message);
    }

    public TaskExecutionException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
