package scanserver.importd.sources.providers;

/**
 * A batch provider could not make the batch of a file.
 */
public class BatchProviderException extends Exception {

	private static final long serialVersionUID = 1L;

	public BatchProviderException(String message) {
		super(message);
	}

	public BatchProviderException(String message, Throwable cause) {
		super(message, cause);
	}
}
