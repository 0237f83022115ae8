/*
 * Defines a checked exception whose constructors all funnel into the five-argument one, which
 * builds a ScanClientApiFault from the error code, retry flag and end-user messages. Shorter
 * constructors default to no cause, no retry, no end-user messages and SERVER_EXCEPTION as the
 * code.
 */
package scanserver.model;

import java.util.List;

import daltetec.error.ScanAppErrorCode;
import daltetec.error.ScanClientApiFault;
import scanclient.util.translate.TrMessage;

/**
 * Checked server exception. Its retry flag, error code and end-user messages travel in its fault
 * info.
 */
public class ScanServerException extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * Built once in the constructor and never replaced, so the fault reflects exactly the
     * arguments given at creation.
     */
    private final ScanClientApiFault faultInfo;

    public ScanServerException(String message) {
        this(message, null, false);
    }

    public ScanServerException(String message, boolean canRetry) {
        this(message, null, canRetry);
    }

    public ScanServerException(String message, Throwable cause) {
        this(message, cause, false);
    }

    public ScanServerException(Throwable cause, boolean canRetry) {
        // Takes its message from the cause, so a null cause throws NullPointerException here.
        this(cause.getMessage(), cause, canRetry);
    }

    public ScanServerException(String message, Throwable cause, boolean canRetry) {
        this(message, cause, canRetry, null, ScanAppErrorCode.SERVER_EXCEPTION);
    }

    public ScanServerException(String message, Throwable cause, boolean canRetry,
                               List<TrMessage> endUserMessages, ScanAppErrorCode errorCode) {
        super(message, cause);
        this.faultInfo = new ScanClientApiFault(errorCode, canRetry, endUserMessages);
    }

    public ScanClientApiFault getFaultInfo() {
        return faultInfo;
    }
}
