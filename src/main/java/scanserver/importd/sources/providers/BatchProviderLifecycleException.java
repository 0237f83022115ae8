package scanserver.importd.sources.providers;

/**
 * A batch provider could not start or stop.
 */
public class BatchProviderLifecycleException extends Exception {

	private static final long serialVersionUID = 1L;

	public BatchProviderLifecycleException(String message) {
		super(message);
	}

	public BatchProviderLifecycleException(String message, Throwable cause) {
		super(message, cause);
	}
}
