/*
 * Read-only view, shared by the checked and runtime server exceptions, of the retry flag, error
 * code, end-user messages and stack-trace choice.
 */
package scanserver;

import java.util.List;

import scanclient.util.translate.TrMessage;

import daltetec.error.ScanAppErrorCode;

public interface IScanAppException {

  public boolean logStackTrace();

  public boolean isCanRetry();

  public ScanAppErrorCode getErrorCode();

  public List<TrMessage> getEndUserMessages();

}
