/*
 * Extends the host info with system version and primary IP.
 */
package scanserver.licensing;

public class LicensingHostInfo2 extends LicensingHostInfo {
	private static final long serialVersionUID = -5831161477992509963L;
	public String systemVersion;
	public String primaryIpAddress;
}
