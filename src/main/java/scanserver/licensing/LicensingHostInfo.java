/*
 * Serializable holder of a host's name and binding MAC address.
 */
package scanserver.licensing;

import java.io.Serializable;

public class LicensingHostInfo implements Serializable {
	public String hostName;
	public String bindingMac;
}
