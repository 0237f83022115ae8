/*
 * Signals that a WorkerHandler failed to initialize; each constructor passes message, cause or
 * both to DispatcherException.
 */
package scanserver.dispatcher;

/** Exception thrown by WorkerHandler if initialization failed.
 * */
@SuppressWarnings("serial")
public class WorkerInitException extends DispatcherException {

	public WorkerInitException(String message) {
		super(message);
	}

	public WorkerInitException(String message, Throwable cause) {
		super(message, cause);
	}

	public WorkerInitException(Throwable cause) {
		super(cause);
	}

}
