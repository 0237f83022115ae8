package daltetec.licensing;

/**
 * A license could not be read or is not valid here.
 */
public class LicensingException extends Exception {

	private static final long serialVersionUID = 1L;

	public LicensingException(String message) {
		super(message);
	}

	public LicensingException(String message, Throwable cause) {
		super(message, cause);
	}

	public LicensingException(Throwable cause) {
		super(cause);
	}
}
