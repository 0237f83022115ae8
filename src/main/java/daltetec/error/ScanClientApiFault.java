package daltetec.error;

import java.io.Serializable;
import java.util.List;

import scanclient.util.translate.TrMessage;

/**
 * Fault information of a server exception: error code, retry flag and the messages meant for the
 * end user.
 */
public class ScanClientApiFault implements Serializable {

    private static final long serialVersionUID = 1L;

    private final ScanAppErrorCode errorCode;
    private final boolean canRetry;
    private final List<TrMessage> endUserMessages;

    public ScanClientApiFault(ScanAppErrorCode errorCode, boolean canRetry, List<TrMessage> endUserMessages) {
        this.errorCode = errorCode;
        this.canRetry = canRetry;
        this.endUserMessages = endUserMessages;
    }

    public ScanAppErrorCode getErrorCode() {
        return errorCode;
    }

    public boolean isCanRetry() {
        return canRetry;
    }

    public List<TrMessage> getEndUserMessages() {
        return endUserMessages;
    }

    /**
     * Returns the fault carried by the first exception in the cause chain that has one (a public
     * getFaultInfo() returning a ScanClientApiFault, as fault exceptions do), or null.
     */
    public static ScanClientApiFault createFromJAXBExceptionObject(Throwable ex) {
        for (Throwable t = ex; t != null; t = t.getCause() == t ? null : t.getCause()) {
            try {
                Object fault = t.getClass().getMethod("getFaultInfo").invoke(t);
                if (fault instanceof ScanClientApiFault) {
                    return (ScanClientApiFault) fault;
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // no fault info on this one: look at its cause
            }
        }
        return null;
    }

    /**
     * The error code of the fault found by createFromJAXBExceptionObject, or null.
     */
    public static ScanAppErrorCode getErrorCodeFromJAXBExceptionObject(Throwable ex) {
        ScanClientApiFault fault = createFromJAXBExceptionObject(ex);
        return fault != null ? fault.getErrorCode() : null;
    }
}
