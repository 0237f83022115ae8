package scanserver.released.rdpi;

/**
 * A release destination failed to start or stop.
 */
public class LifecycleException extends ReleaseException {

	private static final long serialVersionUID = 1L;

	public LifecycleException(String message, Throwable cause) {
		super(message, cause);
	}

	public LifecycleException(Throwable cause) {
		super(cause);
	}
}
