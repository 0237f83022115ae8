/*
 * Dispatcher exception for a failed operation that carries a fatal flag; each constructor sets the
 * flag once, isFatal reads it, and subclasses choose its value.
 */
package scanserver.dispatcher;

public class OperationException extends DispatcherException {
	private final boolean fatal;
	
	public OperationException(String message, boolean fatal) {
		super(message);
		this.fatal = fatal;
	}
	public OperationException(String message, Throwable cause, boolean fatal) {
		super(message, cause);
		this.fatal = fatal;
	}
	public OperationException(Throwable cause, boolean fatal) {
		super(cause);
		this.fatal = fatal;
	}
	public boolean isFatal() {
		return fatal;
	}

}
