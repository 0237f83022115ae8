/*
 * Licensing exception for scan-server code, with constructors taking a cause, a message, or both,
 * each passed to LicensingException.
 */
package scanserver.licensing;

import daltetec.licensing.LicensingException;

@SuppressWarnings("serial")
public class LicenseException extends LicensingException {

	public LicenseException(final Throwable e) {
		super(e);

	}

	public LicenseException(final String string, final Throwable e) {
		super(string, e);

	}

	public LicenseException(final String message) {
		super(message);

	}
}
