/*
 * Detects the operating system once, from os.name when the class loads, and answers platform
 * checks by comparing against that cached value.
 */
package scanclient.util;

import java.util.Locale;

/**
 * The operating system the program runs on.
 */
public class OsUtils {

    public enum OperatingSystemType {
        WINDOWS, LINUX, MAC, OTHER
    }

    private static final OperatingSystemType CURRENT = detect(System.getProperty("os.name", ""));

    private OsUtils() {
    }

    private static OperatingSystemType detect(String osName) {
        // Lower-casing with Locale.ROOT keeps matching independent of the default locale. Windows
        // is tested first; a missing property falls through to OTHER.
        String os = osName.toLowerCase(Locale.ROOT);
        if (os.startsWith("windows")) {
            return OperatingSystemType.WINDOWS;
        }
        if (os.contains("linux")) {
            return OperatingSystemType.LINUX;
        }
        if (os.contains("mac")) {
            return OperatingSystemType.MAC;
        }
        return OperatingSystemType.OTHER;
    }

    public static boolean isPlatform(OperatingSystemType type) {
        return CURRENT == type;
    }
}
