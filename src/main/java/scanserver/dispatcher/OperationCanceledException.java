/*
 * Signals cooperative cancellation of an operation; both constructors use a fixed message and mark
 * it non-fatal.
 */
package scanserver.dispatcher;

public class OperationCanceledException extends OperationException {

	public OperationCanceledException() {
		super("Operation has been canceled", false);
	}

	public OperationCanceledException(Throwable cause) {
		super("Operation has been canceled", cause, false);
	}

}
