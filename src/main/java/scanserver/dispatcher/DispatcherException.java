package scanserver.dispatcher;

/**
 * Failure of the dispatcher or of an operation run by a worker. Unchecked: it also travels back
 * from the worker inside its response.
 */
public class DispatcherException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public DispatcherException(String message) {
		super(message);
	}

	public DispatcherException(String message, Throwable cause) {
		super(message, cause);
	}

	public DispatcherException(Throwable cause) {
		super(cause);
	}
}
