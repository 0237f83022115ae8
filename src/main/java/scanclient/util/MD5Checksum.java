/*
 * Computes a file's MD5 by streaming it through a DigestInputStream and formatting the 16-byte
 * digest as hex.
 */
package scanclient.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * MD5 checksums of files.
 */
public class MD5Checksum {

    private MD5Checksum() {
    }

    /**
     * The MD5 of the file's content as 32 lower-case hex digits.
     */
    public static String getMD5Checksum(File file) throws IOException {
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException ex) {
            // Java platforms are required to provide MD5, so a missing algorithm is not an I/O
            // problem and is raised unchecked.
            throw new IllegalStateException(ex);
        }
        try (InputStream in = new DigestInputStream(new FileInputStream(file), md)) {
            // Reading to the end is what feeds every byte into md; the bytes themselves are
            // discarded.
            in.transferTo(java.io.OutputStream.nullOutputStream());
        }
        return HexFormat.of().formatHex(md.digest());
    }
}
