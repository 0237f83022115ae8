/*
 * Stores an X.509 certificate as its encoded bytes, along with the subject name and validity dates
 * copied from it. It rebuilds the in-memory certificate from those bytes on first request.
 * setX509Certificate fills every field at once from a live certificate. getX509Certificate parses
 * the stored bytes once, caches the result and then serves it from the cache. A static initialiser
 * builds the two constant strings that parsing uses before any instance exists.
 */
package pelsatec.licensing.model;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Date;

import scanclient.model.AbstractUuidEntity;

public class Certificate extends AbstractUuidEntity {

	/**
	 * Subject name in the RFC 2253 string form returned by X500Principal.getName().
	 */
	private String distinguishedName;

	/**
	 * Certificate's notBefore date; expires below holds its notAfter date.
	 */
	private Date issued;

	private Date expires;

	private byte[] certificateBytes;

	/** Holds the in-memory x.509 certificate, decoded lazily from the stored bytes */
	private X509Certificate x509Cert = null;

	/** Decoded constant strings */
	private static final String[] STRINGS = new String[2];

	static {
		decodeStrings(STRINGS, "");
	}

	/**
	 * Splits the encoded text into chunks; the first chunk is 5 characters long,
	 * every following chunk is preceded by a character holding its length.
	 */
	private static void decodeStrings(String[] target, String encoded) {
		// The length character is read by its char code, so a later chunk can be up to 65535
		// characters long. The loop ends only when the position reaches the end of the input, so
		// the input must end on a chunk boundary and target needs a slot for every chunk.
		int index = 0;
		int chunkLength = 5;
		int pos = 0;
		while (true) {
			target[index++] = decode(encoded.substring(pos, pos + chunkLength));
			pos += chunkLength;
			if (pos >= encoded.length()) {
				return;
			}
			chunkLength = encoded.charAt(pos++);
		}
	}

	/**
	 * XORs each character with one of seven keys chosen by its position modulo 7, so the key cycle
	 * restarts every seven characters and a second pass restores the input. The result is
	 * interned.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 7) {
				case 0:
					key = 45;
					break;
				case 1:
					key = 4;
					break;
				case 2:
					key = 114;
					break;
				case 3:
					key = 74;
					break;
				case 4:
					key = 114;
					break;
				case 5:
					key = 9;
					break;
				default:
					key = 109;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars).intern();
	}

	public X509Certificate getX509Certificate() {
		// Returns the cached certificate when one was set or parsed earlier, and parses
		// certificateBytes only otherwise.
		if (x509Cert != null) {
			return x509Cert;
		}

		// Decode from the stored bytes
		try {
			CertificateFactory cf = CertificateFactory.getInstance(STRINGS[0]);
			// Assigns and returns in one expression, so the parsed certificate is cached for later
			// calls.
			return x509Cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(certificateBytes));
		} catch (CertificateException e) {
			// Parsing failures surface as an unchecked exception, so callers need not declare
			// CertificateException.
			throw new RuntimeException(STRINGS[1], e);
		}
	}

	public void setX509Certificate(X509Certificate certificate) {
		// The name and dates are copied before encoding, so if getEncoded fails they are already
		// overwritten while the bytes and the cache keep their earlier values.
		this.distinguishedName = certificate.getSubjectX500Principal().getName();
		this.issued = certificate.getNotBefore();
		this.expires = certificate.getNotAfter();
		try {
			this.certificateBytes = certificate.getEncoded();
		} catch (CertificateEncodingException e) {
			throw new RuntimeException(e);
		}
		// Caching the object itself lets getX509Certificate return it without reparsing the stored
		// DER bytes.
		this.x509Cert = certificate;
	}

	private byte[] getCertificateBytes() {
		return certificateBytes;
	}

	private void setCertificateBytes(byte[] certificateBytes) {
		this.certificateBytes = certificateBytes;
	}

	public String getDistinguishedName() {
		return distinguishedName;
	}

	private void setDistinguishedName(String distinguishedName) {
		this.distinguishedName = distinguishedName;
	}

	public Date getExpires() {
		return expires;
	}

	private void setExpires(Date expires) {
		this.expires = expires;
	}

	public Date getIssued() {
		return issued;
	}

	private void setIssued(Date issued) {
		this.issued = issued;
	}
}
