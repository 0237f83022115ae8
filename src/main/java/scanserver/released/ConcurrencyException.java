package scanserver.released;

/**
 * The node or its process changed (another instance took it) while it was being released.
 */
public class ConcurrencyException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConcurrencyException(String message) {
		super(message);
	}
}
