/*
 * Puts a licensing.properties that points at site.lic into a temporary folder and calls
 * Licensing.initialize with the daemon's checks, expecting a LicensingException for each bad
 * license. Licenses are made by serializing a License whose private attribute map was filled by
 * reflection, so each case holds exactly the attributes it needs. One test goes from an unreadable
 * file to a license with no MAC address to one bound to another machine, and checks that no
 * license is held afterwards; the other binds a license to this host's MAC address and lets it
 * expire.
 */
package scanserver.licensing;

import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import daltetec.licensing.License;
import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.LicensingException;

/** The license checks the release daemon applies refuse what they must refuse. */
class LicensingTest {

	@TempDir
	Path dir;

	/**
	 * The MAC address is checked before the expiry and the type is ignored, so an expired license
	 * only reaches the expiry check when it also names this machine.
	 */
	private static final Licensing.LicenseValidation DAEMON_CHECKS = (validator, macs, type) -> {
		validator.validateMacAddress(macs);
		validator.checkExpiration();
	};

	@Test
	void refusesUnreadableForeignAndUnboundLicenses() throws Exception {
		Files.writeString(dir.resolve("licensing.properties"), "scanapp.lic.license=site.lic\n");
		// Plain text is not a serialized License, so reading the file fails.
		Files.writeString(dir.resolve("site.lic"), "not a license");
		assertThrows(LicensingException.class, () -> init());

		// Valid through Long.MAX_VALUE, so expiry cannot be the reason; it fails only because no
		// MAC address is named.
		writeLicense(Map.of(LicenseAttribute.LICENSE_VALID_THROUGH.getId(), Long.toString(Long.MAX_VALUE)));
		assertThrows(LicensingException.class, () -> init(), "a license bound to no MAC address is refused");

		writeLicense(Map.of(LicenseAttribute.LICENSE_MAC_ADDRESSES.getId(), "00-00-00-00-00-01"));
		assertThrows(LicensingException.class, () -> init(), "a license of another machine is refused");
		// After three failed initializations no license is left installed.
		assertNull(Licensing.getLicense());
	}

	@Test
	void refusesAnExpiredLicenseOfThisMachine() throws Exception {
		byte[] hw = null;
		// Takes the last interface that reports a non-empty hardware address; if none does, the
		// test is skipped instead of failing.
		for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			if (ni.getHardwareAddress() != null && ni.getHardwareAddress().length > 0) {
				hw = ni.getHardwareAddress();
			}
		}
		Assumptions.assumeTrue(hw != null, "no network interface with a hardware address");
		StringBuilder mac = new StringBuilder();
		for (byte b : hw) {
			// Each byte becomes two lowercase hex digits and a colon, so bytes 0x0a, 0x1b give
			// "0a:1b:", trailing colon included; it follows a foreign address after a comma.
			mac.append(String.format("%02x:", b));
		}
		Files.writeString(dir.resolve("licensing.properties"), "scanapp.lic.license=site.lic\n");
		writeLicense(Map.of(LicenseAttribute.LICENSE_MAC_ADDRESSES.getId(), "00-00-00-00-00-01," + mac,
				LicenseAttribute.LICENSE_VALID_THROUGH.getId(), Long.toString(System.currentTimeMillis() - 1000)));
		LicensingException ex = assertThrows(LicensingException.class, () -> init());
		assertTrue(ex.getMessage().contains("expired"), ex.getMessage());
	}

	private void init() throws LicensingException {
		Licensing.initialize(LicenseAttribute.LicenseType.MIRIRIA_WEB_SERVER, dir.toFile(), null, DAEMON_CHECKS);
	}

	@SuppressWarnings("unchecked")
	private void writeLicense(Map<String, String> attributes) throws Exception {
		License license = new License();
		// The attributes map is reached through the private field; the unchecked cast assumes it
		// holds strings keyed by attribute id.
		Field f = License.class.getDeclaredField("attributes");
		f.setAccessible(true);
		((Map<String, String>) f.get(license)).putAll(attributes);
		File file = dir.resolve("site.lic").toFile();
		// Java serialization into site.lic, the file that licensing.properties names.
		try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(file.toPath()))) {
			out.writeObject(license);
		}
	}
}
