/*
 * Checked exception for failures in actor communication, built from a message alone or from a
 * message and its underlying cause.
 */
package provisioning.common.netty;

import jallavex.CheckedJallaVexException;

/**
 * Exception for any actor communication related problems.
 */
public class ActorCommunicationException extends CheckedJallaVexException {

	private static final long serialVersionUID = -2850374037885673753L;
 
	public ActorCommunicationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ActorCommunicationException(String message) {
		super(message);
	}
	
}
