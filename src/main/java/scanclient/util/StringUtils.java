package scanclient.util;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Collection;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public class StringUtils {

    private StringUtils() {
    }

    public static boolean nullOrEmpty(String s) {
        return s == null || s.isEmpty();
    }

    /**
     * The elements' string forms joined with sep.
     */
    public static String listToString(String sep, Collection<?> list) {
        return list.stream().map(String::valueOf).collect(Collectors.joining(sep));
    }

    public static String quote(String s, String open, String close) {
        return open + s + close;
    }

    /**
     * Cuts s to at most maxLen characters, ending a cut string with "...".
     */
    public static String ellipsize(String s, int maxLen) {
        if (s == null || s.length() <= maxLen) {
            return s;
        }
        return s.substring(0, Math.max(0, maxLen - 3)) + "...";
    }

    /**
     * Dotted version into its numbers: "4.9.2" gives {4, 9, 2}.
     *
     * @throws NumberFormatException when a part is no number
     */
    public static int[] parseVersion(String version) {
        String[] parts = version.trim().split("\\.");
        int[] numbers = new int[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Integer.parseInt(parts[i].trim());
        }
        return numbers;
    }

    /**
     * Compares dotted versions number by number; a missing part counts as 0, so "4.9" equals
     * "4.9.0" and "4.10" is above "4.9".
     */
    public static int compareVersions(String v1, String v2) {
        int[] a = parseVersion(v1);
        int[] b = parseVersion(v2);
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? a[i] : 0;
            int y = i < b.length ? b[i] : 0;
            if (x != y) {
                return Integer.compare(x, y);
            }
        }
        return 0;
    }

    /**
     * An error object as a summary of at most maxLen characters and a detail text (the stack trace
     * for a Throwable).
     */
    public static Pair<String, String> stringifyErrorObject(Object error, int maxLen) {
        if (error == null) {
            return new Pair<>(null, null);
        }
        String detail;
        if (error instanceof Throwable) {
            StringWriter sw = new StringWriter();
            ((Throwable) error).printStackTrace(new PrintWriter(sw));
            detail = sw.toString();
        } else {
            detail = error.toString();
        }
        return new Pair<>(ellipsize(error.toString(), maxLen), detail);
    }
}
