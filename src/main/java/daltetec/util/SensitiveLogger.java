package daltetec.util;

/**
 * Names the logger of sensitive data (document content, field values): its level decides whether
 * such data is logged at all.
 */
public final class SensitiveLogger {

    private SensitiveLogger() {
    }
}
