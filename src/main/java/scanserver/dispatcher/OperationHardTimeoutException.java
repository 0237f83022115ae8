/*
 * Reports a hard-timeout breach, always fatal, with the caller's message.
 */
package scanserver.dispatcher;

public class OperationHardTimeoutException extends OperationException {

	public OperationHardTimeoutException(String message) {
		super(message, true);
	}

}
