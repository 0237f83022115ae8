package scanclient.util;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored secrets (passwords, API keys in settings and in the database) so that they are
 * not kept as plain text: AES-GCM with a fresh random IV per value, written as Base64 of IV and
 * cipher text.
 */
public class EncryptUtils {

    private static final String TRANSFORMATION = "AES/GCM/NoPadding";
    private static final int IV_LEN = 12;
    private static final int TAG_BITS = 128;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final SecretKeySpec KEY = deriveKey("scanclient.util.EncryptUtils/stored-secrets/v1");

    private EncryptUtils() {
    }

    private static SecretKeySpec deriveKey(String seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
            return new SecretKeySpec(digest, 0, 16, "AES");
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException(ex);
        }
    }

    /**
     * @return the encrypted text, null for null
     */
    public static String encryptString(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            byte[] iv = new byte[IV_LEN];
            RANDOM.nextBytes(iv);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.ENCRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, iv));
            byte[] enc = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(IV_LEN + enc.length).put(iv).put(enc).array());
        } catch (GeneralSecurityException ex) {
            throw new IllegalStateException("Cannot encrypt", ex);
        }
    }

    /**
     * @return the plain text, null for null
     * @throws IllegalArgumentException when the text was not made by encryptString
     */
    public static String decryptString(String encrypted) {
        if (encrypted == null) {
            return null;
        }
        try {
            byte[] data = Base64.getDecoder().decode(encrypted.trim());
            if (data.length <= IV_LEN) {
                throw new IllegalArgumentException("Not an encrypted value");
            }
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(Cipher.DECRYPT_MODE, KEY, new GCMParameterSpec(TAG_BITS, data, 0, IV_LEN));
            return new String(cipher.doFinal(data, IV_LEN, data.length - IV_LEN), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException ex) {
            throw new IllegalArgumentException("Cannot decrypt value", ex);
        }
    }
}
