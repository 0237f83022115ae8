/*
 * Collects the settings for a server exception through chained setters, then turns them into
 * either a checked ScanAppException or a runtime ScanAppRTException. The defaults are no retry,
 * stack-trace logging on, the SERVER_EXCEPTION error code and an empty message. When the cause is
 * itself an IScanAppException, both build methods rebuild from that cause's own message, nested
 * cause and flags instead of from the builder's fields.
 */
package scanserver;

import java.util.List;

import scanclient.util.translate.TrMessage;

import daltetec.error.ScanAppErrorCode;

public class ExceptionBuilder {

  private boolean canRetry = false;
  private boolean logStackTrace = true;
  private Throwable cause;
  private ScanAppErrorCode errorCode = ScanAppErrorCode.SERVER_EXCEPTION;
  private String message = "";
  private List<TrMessage> endUserMessages = null;

  public ExceptionBuilder() {}

  public ExceptionBuilder canRetry(boolean canRetry) {
    this.canRetry = canRetry;
    return this;
  }

  public ExceptionBuilder logStackTrace(boolean logStackTrace) {
    this.logStackTrace = logStackTrace;
    return this;
  }

  public ExceptionBuilder cause(Throwable cause) {
    this.cause = cause;
    // The cause's message is adopted only while no message has been set, so calling message()
    // first keeps the explicit text, while calling it afterwards overwrites the adopted text.
    if("".equals(message)) {
      message = cause.getMessage();
    }
    return this;
  }

  public ExceptionBuilder errorCode(ScanAppErrorCode errorCode) {
    // A null code is ignored, so the code set earlier stays in place, which is SERVER_EXCEPTION by
    // default.
    if(errorCode != null) {
      this.errorCode = errorCode;
    }
    return this;
  }

  public ExceptionBuilder message(String message) {
    this.message = message;
    return this;
  }

  public ExceptionBuilder endUserMessages(List<TrMessage> endUserMessages) {
    this.endUserMessages = endUserMessages;
    return this;
  }

  public ScanAppException buildChecked() {
    // if ScanAppException type already, then re-wrap it up
    if(cause != null && cause instanceof IScanAppException) {
      // In this branch the builder's own message, retry flag, error code and end-user messages are
      // not used at all.
      return unwrapCause(false);
    }

    ScanAppException exception =
      new ScanAppException(message, cause, canRetry, endUserMessages, errorCode);
    return exception.setLogStackTrace(logStackTrace);
  }

  public ScanAppRTException buildRuntime() {
   // if ScanAppException type already, then re-wrap it up
    if(cause != null && cause instanceof IScanAppException) {
      return unwrapCause(true);
    }

    // This type has no constructor slot for the retry flag or error code, so they are applied
    // through the chained setters below.
    ScanAppRTException exception =
      cause != null ? new ScanAppRTException(message, cause) : new ScanAppRTException(message);

    return exception
      .setCanRetry(canRetry)
      .setErrorCode(errorCode)
      .setLogStackTrace(logStackTrace);
  }

  /**
   * T is inferred from the caller's return type, so runtime=true must only be passed where a
   * ScanAppRTException is expected and false where a ScanAppException is expected; otherwise the
   * unchecked cast fails at the call site.
   */
  private <T extends IScanAppException> T unwrapCause(boolean runtime) {
    IScanAppException scanappExc = (IScanAppException) cause;

    if(runtime) {
      // dealing with runtime exception
      // create an exception holding the cause's details, error code, retry and stack-trace flags
      ScanAppRTException th =
        cause.getCause() != null ?
          new ScanAppRTException(cause.getMessage(), cause.getCause()) :
          new ScanAppRTException(cause.getMessage());

      return (T) th.setErrorCode(scanappExc.getErrorCode())
               .setCanRetry(scanappExc.isCanRetry())
               .setLogStackTrace(scanappExc.logStackTrace());
    }

    // else, is checked exception
    ScanAppException sa =
      cause.getCause() != null ?
      new ScanAppException(cause.getMessage(), cause.getCause(), scanappExc.isCanRetry(),
                           scanappExc.getEndUserMessages(), scanappExc.getErrorCode()) :
      new ScanAppException(cause.getMessage(), null, scanappExc.isCanRetry(),
                           scanappExc.getEndUserMessages(), scanappExc.getErrorCode());

    return (T) sa.setLogStackTrace(scanappExc.logStackTrace());
  }

}
