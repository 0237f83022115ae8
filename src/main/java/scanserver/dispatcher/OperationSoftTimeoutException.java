package scanserver.dispatcher;

/**
 * Exception that signals that an operation didn't finish within its soft time limit.
 */
public class OperationSoftTimeoutException extends OperationException {

	/**
	 * Create a new exception
	 * @param message error message
	 * @param fatal whether the error is fatal
	 */
	public OperationSoftTimeoutException(String message, boolean fatal) {
		// Both arguments are passed unchanged to the OperationException constructor.
		super(message, fatal);
	}
}
