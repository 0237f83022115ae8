package scanserver.released.rdpi;

/**
 * Failure of a release destination while releasing an item.
 */
public class ReleaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReleaseException(String message) {
		super(message);
	}

	public ReleaseException(String message, Throwable cause) {
		super(message, cause);
	}

	public ReleaseException(Throwable cause) {
		super(cause);
	}
}
