/*
 * Checked server exception carrying an HTTP status. Depending on the constructor, the status is
 * stored either as a HttpStatusCode reason or as a raw integer response code. Both getters give
 * the reason priority and fall back to the raw code.
 */
package scanserver;

import daltetec.error.HttpStatusCode;

import scanserver.model.ScanServerException;

/**
 * Checked Server exception that can be thrown by a Server-implementation to indicate specific
 * HTTP Status (fault is known)
 */
public class HttpException extends ScanServerException implements IHttpException
{
    private static final long serialVersionUID = 1801329193143692042L;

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
    public HttpException(String message, int httpCode)
    {
        super(message);

        // The reason stays null here, and responseCode stays 0 in the reason-based constructors;
        // the getters test exactly that null.
        this.responseCode = httpCode;
    }


    /**
     * Create Http Exception with given httpCode
     * @param message operations-facing message describing the cause of the exception
     * @param responseCode HTTP status code
     * @param canRetry whether the failed operation may be retried
     */
    public HttpException(String message, int responseCode, boolean canRetry)
    {
        super(message, canRetry);

        this.responseCode = responseCode;
    }

    public HttpException()
    {
        // With no arguments the reason is ServiceDenied, and the message is that reason's string
        // form.
        this(HttpStatusCode.ServiceDenied);
    }

    public HttpException(String message, HttpStatusCode reason)
    {
        super(message);

        this.reason = reason;
    }

    public HttpException(HttpStatusCode reason)
    {
        super(reason.toString());

        this.reason = reason;
    }

    @Override
    public int getReasonCode()
    {
        // Example: new HttpException("x", 404) has no reason, so this returns 404; when a reason
        // is set, the reason's own response code is returned instead.
        return (reason != null) ? reason.getResponseCode() : responseCode;
    }

    @Override
    public String getReasonMessage()
    {
        // The raw-code case reports the number as text, for example "404", rather than the
        // exception message.
        return (reason != null) ? reason.toString() : Integer.toString(responseCode);
    }
}
