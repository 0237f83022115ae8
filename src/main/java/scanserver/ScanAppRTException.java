/*
 * Unchecked server exception that keeps its error code, retry flag and stack-trace flag as plain
 * fields, set through chained package-private setters after construction. Until those setters run,
 * the error code is null and both flags are false.
 */
package scanserver;

import java.util.List;

import scanclient.util.translate.TrMessage;

import daltetec.error.ScanAppErrorCode;

/**
 * Runtime Server exception.
 */
public class ScanAppRTException extends RuntimeException implements IScanAppException
{
  private static final long serialVersionUID = 4167275080349615779L;

  private ScanAppErrorCode errorCode;
  private boolean canRetry;
  private boolean logStackTrace;

  ScanAppRTException(String message)
  {
    super(message);
  }

  ScanAppRTException(String message, Throwable cause)
  {
    super(message, cause);
  }

  @Override
  public ScanAppErrorCode getErrorCode() {
    return errorCode;
  }

  @Override
  public boolean isCanRetry() {
    return canRetry;
  }

  @Override
  public boolean logStackTrace() {
    return logStackTrace;
  }

  ScanAppRTException setErrorCode(ScanAppErrorCode errorCode) {
    this.errorCode = errorCode;
    return this;
  }

  ScanAppRTException setCanRetry(boolean canRetry) {
    this.canRetry = canRetry;
    return this;
  }

  ScanAppRTException setLogStackTrace(boolean logStackTrace) {
    this.logStackTrace = logStackTrace;
    return this;
  }

  @Override
  public List<TrMessage> getEndUserMessages() {
    // Always null, because this type stores no end-user messages.
    return null;
  }

}
