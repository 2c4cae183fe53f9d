package jallavex;

/**
 * represents a JallaVex exception which need not be handled by the caller
 *
 */
public class UncheckedJallaVexException extends RuntimeException {

	private static final long serialVersionUID = 6231826480815179407L;
	
	public UncheckedJallaVexException(String message) {
		super(message);
	}

	public UncheckedJallaVexException(String message, Throwable cause) {
		super(message, cause);
	}
}
