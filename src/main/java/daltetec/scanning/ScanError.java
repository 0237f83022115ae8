package daltetec.scanning;

/**
 * How producing pages ended.
 */
public enum ScanError {
    NONE,
    EXCEPTION,
    /** A job script asked to stop (AbortOp). */
    USER_CANCELLATION
}
