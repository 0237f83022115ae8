/*
 * Keeps the loaded licenses in a static map keyed by each license's codebase attribute. initialize
 * builds that map and must run before match, getAllLicenses, getClusterLicenses, getLicense or
 * getResourceLimit, since they all read it. LicenseRec wraps each License with its codebase
 * compiled as a regex, its expiry, its cluster flag and a Java-serialized copy as bytes and hex.
 * getResourceLimit reads an integer attribute for a codebase and key, caching each result,
 * including the 0 used on failure.
 */
package scanserver.ittc.licserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

import scanclient.util.Pair;

import daltetec.licensing.License;
import daltetec.licensing.LicenseAttribute;

/**
 * Holds the loaded licenses, keyed by codebase, and their cached resource limits.
 */
public class LicenseManager {
	private static Logger LOG;
	private static Map<String, LicenseRec> licenses;
	private static Map<Pair<String,String>, Integer> resourceLimits;
	/* Messages, unpacked once at class load. */
	private static final String[] STRINGS;

	static {
		// Six messages come from two packed groups whose first chunks have fixed lengths '0' and
		// 'A'.
		String[] decoded = new String[6];
		int count = 0;
		// unpack returns the next free slot, so the second group fills the array after the first.
		count = unpack(decoded, count, "", '0');
		unpack(decoded, count, "", 'A');
		STRINGS = decoded;
		// The logger name is one of the unpacked messages, so unpacking must come first.
		LOG = Logger.getLogger(STRINGS[1]);
		resourceLimits = new HashMap<Pair<String,String>, Integer>();
	}

	// Splits a packed string into length-prefixed chunks and unscrambles each one.
	private static int unpack(String[] out, int count, String packed, char firstLength) {
		int packedLength = packed.length();
		int chunkLength = firstLength;
		int pos = -1;
		while (true) {
			// Starting at -1 makes the increment land on 0 first and later skip each one-char
			// length prefix.
			pos++;
			out[count++] = unscramble(packed.substring(pos, pos + chunkLength));
			if ((pos += chunkLength) >= packedLength) {
				return count;
			}
			chunkLength = packed.charAt(pos);
		}
	}

	/**
	 * Each char is XORed with one of seven keys chosen by index modulo 7, and the result is
	 * interned.
	 */
	private static String unscramble(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0: key = 23; break;
				case 1: key = 93; break;
				case 2: key = 67; break;
				case 3: key = 66; break;
				case 4: key = 79; break;
				case 5: key = 124; break;
				default: key = 118; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public static class LicenseRec {
		public final License license;
		public final String codebase;
		public final Pattern regex;
		public final byte[] licenseBytes;
		public final String licenseHexStr;
		public final Date expires;
		public final Boolean clusterEnabled;

		/**
		 * Decoded once when the class loads; used only as the message when serializing a license
		 * fails.
		 */
		private static final String message = decodeMessage("");

		private static String decodeMessage(String scrambled) {
			char[] chars = scrambled.toCharArray();
			for (int i = 0; i < chars.length; i++) {
				int key;
				switch (i % 7) {
					case 0: key = 96; break;
					case 1: key = 22; break;
					case 2: key = 79; break;
					case 3: key = 49; break;
					case 4: key = 103; break;
					case 5: key = 95; break;
					default: key = 13; break;
				}
				chars[i] = (char) (chars[i] ^ key);
			}
			return new String(chars).intern();
		}

		public LicenseRec(License license) {
			this.license = license;
			// The codebase is both the map key and a regex, so characters such as dots act as
			// pattern syntax in match.
			codebase = (String) license.getAttribute(LicenseAttribute.ITTC_CODEBASE_URL);
			regex = Pattern.compile(this.codebase);
			expires = (Date) license.getAttribute(LicenseAttribute.LICENSE_VALID_THROUGH);
			clusterEnabled = (Boolean) license.getAttribute(LicenseAttribute.CLUSTERING_ENABLED);

			// The serialized license is kept both raw and as hex; the 1024-byte buffer only sets
			// the starting size and grows as needed.
			final ByteArrayOutputStream os = new ByteArrayOutputStream(1024);
			try {
				final ObjectOutputStream oos = new ObjectOutputStream(os);
				oos.writeObject(license);
				oos.close();
			} catch (IOException e) {
				throw new RuntimeException(message, e);
			}
			licenseBytes = os.toByteArray();
			licenseHexStr = HexUtil.bytesToHexString(licenseBytes);
		}

		/**
		 * hashCode and equals use only the codebase, so two records for the same codebase are
		 * equal whatever license they hold.
		 */
		@Override
		public int hashCode() {
			int hash = 7;
			hash = 67 * hash + (this.codebase != null ? this.codebase.hashCode() : 0);
			return hash;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			final LicenseRec other = (LicenseRec) obj;
			if ((this.codebase == null) ? (other.codebase != null) : !this.codebase.equals(other.codebase)) {
				return false;
			}
			return true;
		}
	}

	static void initialize(Collection<License> licenses) {
		// Sized so the map holds every license without rehashing at the default 0.75 load factor,
		// e.g. 3 licenses gives 3/0.75+1 = 5. A later license with the same codebase replaces an
		// earlier one.
		LicenseManager.licenses = new HashMap<String, LicenseRec>((int)(licenses.size() / 0.75) + 1);
		for (License l : licenses) {
			LicenseManager.licenses.put((String) l.getAttribute(LicenseAttribute.ITTC_CODEBASE_URL), new LicenseRec(l));
		}
	}

	static LicenseRec match(String codebase) {
		if (codebase == null) {
			return null;
		}
		// matches() requires the whole codebase to match; HashMap order is unspecified, so when
		// several regexes match, which record wins is not fixed.
		for (LicenseRec lr : licenses.values()) {
			if (lr.regex.matcher(codebase).matches()) {
				// Log which license matched the codebase.
				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format(
							STRINGS[5],
							codebase, lr.codebase,
							lr.license.getAttribute(LicenseAttribute.LICENSE_SERIAL)));
				}
				return lr;
			}
		}
		return null;
	}

	static Collection<License> getAllLicenses() {
		List<License> all = new ArrayList<License>(licenses.size());
		for (LicenseRec lr : licenses.values()) {
			all.add(lr.license);
		}
		return all;
	}
	static Collection<LicenseRec> getClusterLicenses() {
		List<LicenseRec> all = new ArrayList<LicenseRec>(licenses.size());
		for (LicenseRec lr : licenses.values()) {
			// A missing cluster flag counts as not enabled.
			if (lr.clusterEnabled != null && lr.clusterEnabled) {
				all.add(lr);
			}
		}
		return all;
	}

	static LicenseRec getLicense(String codebase) {
		// Exact key lookup, unlike the regex search in match; unknown codebases give null.
		return licenses.get(codebase);
	}

	// Used to retrieve integer values (or values which can be
	// coerced into an integer) from a license.
	static synchronized int getResourceLimit(String codebase, String key) {
		// Results are cached per codebase and key pair; the synchronized method guards the shared
		// HashMap.
		final Pair<String,String> pair = new Pair<String,String>(codebase, key);
		Integer r = resourceLimits.get(pair);
		if (r == null) {
			final License l = getLicense(codebase).license;
			final LicenseAttribute attribute = LicenseAttribute.licenseAttributeForId(key);
			try {
				final Object o = l.getAttribute(attribute);
				if (o == null) {
					// A missing value is thrown so the catch below handles it like any other
					// failure.
					throw new NullPointerException(STRINGS[3]);
				} else if (o instanceof Integer) {
					r = (Integer) o;
				} else if (o instanceof String) {
					// A string such as "12" gives 12; a non-numeric string throws
					// NumberFormatException and ends up as 0.
					r = Integer.parseInt((String) o);
				} else {
					throw new IllegalArgumentException(STRINGS[2]);
				}
			} catch (Exception e) {
				// A missing or unusable value means no resources are allowed.
				LOG.warn(String.format(STRINGS[4], codebase, key, e));
				r = 0;
			}
			// Failures are cached as 0 too, so a bad pair is not retried and its warning is logged
			// only once.
			resourceLimits.put(pair, r);

			if (LOG.isDebugEnabled()) {
				LOG.debug(String.format(
						STRINGS[0],
						r, codebase, key));
			}
		}
		return r;
	}
}
