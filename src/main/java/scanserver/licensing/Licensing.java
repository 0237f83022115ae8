package scanserver.licensing;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.net.NetworkInterface;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.licensing.License;
import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.LicensingException;

/**
 * Loads the license of this installation: the file named by scanapp.lic.license in
 * licensing.properties of the given directory (or the given URL), a serialized {@link License}.
 * The caller's validation decides which checks the license must pass.
 */
public class Licensing {

	private static final Logger LOG = LogManager.getLogger("Licensing");

	public static final String PROPERTIES_FILE = "licensing.properties";
	public static final String PROPERTY_LICENSE_FILE = "scanapp.lic.license";

	private static License license;

	/**
	 * The checks applied to a loaded license.
	 */
	public interface LicenseValidation {
		void validate(Validator validator, List<String> macAddresses, LicenseAttribute.LicenseType type) throws LicensingException;
	}

	/**
	 * Checks on one license.
	 */
	public static class Validator {

		private final License license;

		Validator(License license) {
			this.license = license;
		}

		/**
		 * Fails unless the license is bound to one of the given hardware addresses.
		 */
		public void validateMacAddress(List<String> macAddresses) throws LicensingException {
			String bound = (String) license.getAttribute(LicenseAttribute.LICENSE_MAC_ADDRESSES);
			if (bound != null) {
				for (String mac : bound.split(",")) {
					if (macAddresses.contains(normalizeMac(mac))) {
						return;
					}
				}
			}
			throw new LicensingException("The license is not valid for this machine");
		}

		/**
		 * Fails when the license has expired.
		 */
		public void checkExpiration() throws LicensingException {
			Date validThrough = (Date) license.getAttribute(LicenseAttribute.LICENSE_VALID_THROUGH);
			if (validThrough != null && validThrough.before(new Date())) {
				throw new LicensingException("The license expired on " + validThrough);
			}
		}
	}

	/**
	 * @param type the product the license is loaded for
	 * @param dir directory of licensing.properties and the license file
	 * @param licenseUrl where to read the license from instead, or null
	 * @param validation checks the license must pass
	 */
	public static synchronized void initialize(LicenseAttribute.LicenseType type, File dir, URL licenseUrl,
			LicenseValidation validation) throws LicensingException {
		License loaded;
		try (InputStream in = licenseUrl != null ? licenseUrl.openStream() : Files.newInputStream(licenseFile(dir).toPath());
				ObjectInputStream ois = new ObjectInputStream(in)) {
			ois.setObjectInputFilter(ObjectInputFilter.Config.createFilter(
					"daltetec.licensing.License;java.util.HashMap;java.lang.String;java.util.Map$Entry;!*"));
			loaded = (License) ois.readObject();
		} catch (IOException | ClassNotFoundException | ClassCastException ex) {
			throw new LicensingException("Cannot read the license", ex);
		}
		validation.validate(new Validator(loaded), macAddresses(), type);
		license = loaded;
		LOG.info("License {} loaded for {}", loaded.getAttribute(LicenseAttribute.LICENSE_SERIAL), type);
	}

	/**
	 * @return the validated license, or null when none was loaded
	 */
	public static synchronized License getLicense() {
		return license;
	}

	private static File licenseFile(File dir) throws IOException, LicensingException {
		Properties props = new Properties();
		try (InputStream in = Files.newInputStream(new File(dir, PROPERTIES_FILE).toPath())) {
			props.load(in);
		}
		String name = props.getProperty(PROPERTY_LICENSE_FILE);
		if (name == null || name.isEmpty()) {
			throw new LicensingException(PROPERTY_LICENSE_FILE + " is not set in " + PROPERTIES_FILE);
		}
		return new File(dir, name);
	}

	private static List<String> macAddresses() throws LicensingException {
		List<String> macs = new ArrayList<>();
		try {
			for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
				byte[] hw = ni.getHardwareAddress();
				if (hw != null && hw.length > 0) {
					StringBuilder sb = new StringBuilder();
					for (byte b : hw) {
						sb.append(String.format("%02X", b));
					}
					macs.add(sb.toString());
				}
			}
		} catch (IOException ex) {
			throw new LicensingException("Cannot list the network interfaces", ex);
		}
		return macs;
	}

	private static String normalizeMac(String mac) {
		return mac.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
	}
}
