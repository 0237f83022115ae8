package scanserver.released.rdpi;

/**
 * A release destination was given parameters it cannot work with.
 */
public class ConfigurationException extends ReleaseException {

	private static final long serialVersionUID = 1L;

	public ConfigurationException(String message) {
		super(message);
	}

	public ConfigurationException(String message, Throwable cause) {
		super(message, cause);
	}

	public ConfigurationException(Throwable cause) {
		super(cause);
	}
}
