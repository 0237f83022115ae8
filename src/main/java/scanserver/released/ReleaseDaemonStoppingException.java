package scanserver.released;

/**
 * The release daemon is shutting down, so the work at hand is abandoned.
 */
public class ReleaseDaemonStoppingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ReleaseDaemonStoppingException() {
		super("Release daemon is stopping");
	}
}
