package provisioning.model;

import jallavex.CheckedJallaVexException;

/**
 * Connecting to or disconnecting from a provisioning backend failed.
 */
public class BackendConnectionException extends CheckedJallaVexException {

	private static final long serialVersionUID = 4467418902553916745L;

	public BackendConnectionException(String message) {
		super(message);
	}

	public BackendConnectionException(String message, Throwable cause) {
		super(message, cause);
	}

}
