/*
 * Checked server exception that reads its retry flag, error code and end-user messages back from
 * the superclass's fault info; only the stack-trace logging flag is kept in this class. The
 * constructors and the setter are package-private, so instances are created inside this package,
 * as ExceptionBuilder does.
 */
package scanserver;

import java.util.List;

import scanclient.util.translate.TrMessage;

import daltetec.error.ScanAppErrorCode;

import scanserver.model.ScanServerException;

/**
 * Checked Server exception that is marshalled - most ScanServer layers provide an exception that
 * is "checked" by the compiler and most notably must be declared inside throws clause statement
 */
public class ScanAppException extends ScanServerException implements IScanAppException
{
  private static final long serialVersionUID = 5117082911065453929L;
  /**
   * Stays false unless setLogStackTrace is called; both ExceptionBuilder paths call it after
   * construction.
   */
  private boolean logStackTrace;

  ScanAppException(String message)
  {
    super(message);
  }

  ScanAppException(String message, boolean canRetry)
  {
    super(message, canRetry);
  }

  ScanAppException(String message, Throwable cause, boolean canRetry)
  {
    super(message, cause, canRetry);
  }

  ScanAppException(String message, Throwable cause, boolean canRetry,
                   List<TrMessage> endUserMessages, ScanAppErrorCode errorCode)
  {
    super(message, cause, canRetry, endUserMessages, errorCode);
  }

  @Override
  public ScanAppErrorCode getErrorCode() {
    return getFaultInfo().getErrorCode();
  }

  @Override
  public boolean logStackTrace() {
    return logStackTrace;
  }

  /**
   * Returns this so that construction and flag setting can be chained into a single return
   * expression.
   */
  ScanAppException setLogStackTrace(boolean logStackTrace) {
    this.logStackTrace = logStackTrace;
    return this;
  }

  @Override
  public boolean isCanRetry() {
    return getFaultInfo().isCanRetry();
  }

  @Override
  public List<TrMessage> getEndUserMessages() {
    return getFaultInfo().getEndUserMessages();
  }

}
