package daltetec.scripting;

/**
 * A script could not be compiled or failed while running.
 */
public class ScriptingException extends Exception {

	private static final long serialVersionUID = 1L;

	public ScriptingException(String message) {
		super(message);
	}

	public ScriptingException(String message, Throwable cause) {
		super(message, cause);
	}
}
