/*
 * Checked exception for a provisioning operation that failed, with a message and optionally a
 * cause; AbstractProvisioningBackend turns it into a failed future, and TaskExecutionException
 * extends it.
 */
package provisioning.tasks;

import jallavex.CheckedJallaVexException;

/**
 * A provisioning operation could not be carried out.
 */
public class ProvisioningException extends CheckedJallaVexException {

    private static final long serialVersionUID = -3921708245366417205L;

    public ProvisioningException(final String message) {
        super(message);
    }

    public ProvisioningException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
