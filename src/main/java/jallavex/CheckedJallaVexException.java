package jallavex;

/**
 * represents a JallaVex exception which must be handled by the caller
 *
 */
public class CheckedJallaVexException extends Exception {

	private static final long serialVersionUID = 6231826480815179407L;

	
	public CheckedJallaVexException(String message) {
		super(message);
	}

	public CheckedJallaVexException(String message, Throwable cause) {
		super(message, cause);
	}
}
