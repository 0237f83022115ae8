package scanserver.released;

/**
 * A {@link ReleaseHandler} was asked for something its current state does not allow.
 */
public class ReleaseHandlerStateException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ReleaseHandlerStateException(ReleaseHandlerState current) {
		super("Release handler is in state " + current);
	}

	public ReleaseHandlerStateException(ReleaseHandlerState current, ReleaseHandlerState wanted) {
		super("Release handler cannot go from state " + current + " to " + wanted);
	}
}
