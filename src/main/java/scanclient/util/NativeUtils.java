package scanclient.util;

/**
 * Makes names safe for file systems. The rules argument picks whose rules apply: 0 those of the
 * running system, 1 Unix, 2 Windows (the strictest, so names also fit Unix).
 */
public class NativeUtils {

    private static final String WINDOWS_INVALID = "<>:\"/\\|?*";

    private NativeUtils() {
    }

    private static boolean windowsRules(int rules) {
        return rules == 2 || (rules == 0 && OsUtils.isPlatform(OsUtils.OperatingSystemType.WINDOWS));
    }

    /**
     * Replaces each character not allowed in a file name, path separators included; with
     * trimEnd, trailing dots and blanks (which Windows drops) are replaced too.
     */
    public static String replaceInvalidFilenameChars(int rules, String name, String replacement, boolean trimEnd) {
        String result = replace(rules, name, replacement, false);
        if (trimEnd && windowsRules(rules)) {
            int end = result.length();
            while (end > 0 && (result.charAt(end - 1) == '.' || result.charAt(end - 1) == ' ')) {
                end--;
            }
            result = result.substring(0, end) + replacement.repeat(result.length() - end);
        }
        return result;
    }

    /**
     * Replaces each character not allowed in a path name; separators (and a drive "X:" at the
     * start) stay.
     */
    public static String replaceInvalidPathnameChars(int rules, String path, String replacement) {
        return replace(rules, path, replacement, true);
    }

    private static String replace(int rules, String s, String replacement, boolean keepSeparators) {
        boolean windows = windowsRules(rules);
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            boolean separator = c == '/' || (windows && c == '\\');
            boolean drive = keepSeparators && windows && c == ':' && i == 1 && Character.isLetter(s.charAt(0));
            boolean invalid = c == 0 || (windows && (c < 32 || WINDOWS_INVALID.indexOf(c) >= 0))
                    || (!windows && c == '/');
            if (invalid && !(keepSeparators && separator) && !drive) {
                sb.append(replacement);
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
