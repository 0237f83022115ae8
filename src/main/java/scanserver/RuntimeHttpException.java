/*
 * Unchecked counterpart of HttpException. It holds either a HttpStatusCode reason or a raw
 * response code, and the reason takes priority in both getters.
 */
package scanserver;

import daltetec.error.HttpStatusCode;

public class RuntimeHttpException extends RuntimeException implements IHttpException
{
    private static final long serialVersionUID = 1874601331497512534L;

    /**
     * Fault reason code - either this or response-code is set. Not both.
     */
    private HttpStatusCode reason = null;

    /**
     * Http Response code - either this or reasonCode is set. Not both.
     */
    private int responseCode = 0;

    /**
     * Create Http Exception with given httpCode
     * @param message operations-facing message describing the cause of the exception
     * @param httpCode HTTP status code
     */
    public RuntimeHttpException(String message, int httpCode)
    {
        super(message);

        this.responseCode = httpCode;
    }

    public RuntimeHttpException()
    {
        // With no arguments the reason is ServiceDenied, and the message is its string form.
        this(HttpStatusCode.ServiceDenied);
    }

    public RuntimeHttpException(String message, HttpStatusCode reason)
    {
        super(message);

        this.reason = reason;
    }

    public RuntimeHttpException(HttpStatusCode reason)
    {
        super(reason.toString());

        this.reason = reason;
    }

    @Override
    public int getReasonCode()
    {
        return (reason != null) ? reason.getResponseCode() : responseCode;
    }

    @Override
    public String getReasonMessage()
    {
        // In the raw-code case this returns the exception message rather than the number, so new
        // RuntimeHttpException("bad input", 400) reports "bad input" while getReasonCode gives
        // 400.
        return (reason != null) ? reason.toString() : getMessage();
    }
}
