/*
 * Adapts the licensing ResourceSemaphore to a LicenseClient: each permit operation forwards its
 * arguments, plus the attribute id captured at construction, to the matching client request. Any
 * IOException from the client is rethrown wrapped in a RuntimeException. A false reply from
 * acquire or renew also becomes a RuntimeException, carrying one of the messages unpacked in the
 * static block. Permit counts cannot be queried through this class.
 */
package scanclient.ittc.licclient;

import java.io.IOException;

import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.ResourceSemaphore;

/**
 * ResourceSemaphore backed by a remote license server.
 */
public class LSResourceSemaphore extends ResourceSemaphore {
	/* Attribute id for which this instance is managing a count. */
	private final String id;
	/* Access to the license server. */
	private final LicenseClient client;
	/* Messages, unpacked once at class load. */
	private static final String[] STRINGS;

	static {
		String[] decoded = new String[3];
		int count = 0;
		String packed = "";
		int packedLength = ""
				.length();
		// The first chunk has no length prefix, so its length is given here as a char constant.
		int chunkLength = '\u001c';
		int pos = -1;
		while (true) {
			// pos starts at -1 so the first increment lands on 0; for later chunks the same
			// increment steps past the one-char length prefix.
			pos++;
			decoded[count++] = unscramble(packed.substring(pos, pos + chunkLength));
			if ((pos += chunkLength) >= packedLength) {
				break;
			}
			// Each following chunk is prefixed by its length.
			chunkLength = packed.charAt(pos);
		}
		STRINGS = decoded;
	}

	/**
	 * Each char is XORed with a key picked by its index modulo 7, so the seven keys repeat in a
	 * cycle; the result is interned.
	 */
	private static String unscramble(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0: key = 43; break;
				case 1: key = 34; break;
				case 2: key = 102; break;
				case 3: key = 84; break;
				case 4: key = 112; break;
				case 5: key = 22; break;
				default: key = 76; break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public LSResourceSemaphore(LicenseAttribute attribute, LicenseClient client) {
		this.id = attribute.getId();
		this.client = client;
	}

	/**
	 * The server's answer is returned as is, whereas acquire and renew turn a false answer into an
	 * exception.
	 */
	public boolean tryAcquire(String arg1, String arg2, int arg3) {
		try {
			return client.sendResourceTryAcquire(arg1, id, arg2, arg3);
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	public void acquire(String arg1, String arg2, int arg3) {
		try {
			if (!client.sendResourceAcquire(arg1, id, arg2, arg3)) {
				throw new RuntimeException(STRINGS[0]);
			}
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	public void cancelAcquire(String arg1, String arg2) {
		try {
			client.sendResourceCancelAcquire(arg1, id, arg2);
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	public void renew(String arg1, String arg2, int arg3) {
		try {
			if (!client.sendResourceRenew(arg1, id, arg2, arg3)) {
				throw new RuntimeException(STRINGS[2]);
			}
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	public void release(String arg1, String arg2) {
		try {
			client.sendResourceRelease(arg1, id, arg2);
		} catch (IOException e) { throw new RuntimeException(e); }
	}

	/**
	 * Declared unchecked exception only; the method never returns a count.
	 */
	public int availablePermits(String arg1)
			throws UnsupportedOperationException {
		throw new UnsupportedOperationException(STRINGS[1]);
	}
}
