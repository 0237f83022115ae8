/*
 * Wraps one HTTP request and response and gives REST methods typed access to parameters, plus
 * reading of the request body through Genson or a custom deserializer. Parameters come from the
 * servlet request first and fall back to path parameters that the servlet stores with
 * setPathParameter. The outcome of the call is collected in package-private fields: return object,
 * status code, forward path and the verify flag. RestServlet reads these fields after the method
 * returns. setError fills the status and the return object in one step.
 */
package scanserver.clientapi;

import com.owlike.genson.Genson;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

import scanclient.util.translate.TrMessage;

import daltetec.error.ScanAppErrorCode;
import daltetec.util.SafeMethods;

import scanserver.model.ScanServerException;

/**
 * Context of the REST method call.
 */
public class RestCallContext {

    /**
     * Used only for the trace note about a request whose content type is not JSON.
     */
    private final static Logger LOG = Logger.getLogger(RestCallContext.class);

    private final HttpServletRequest request;
    private final HttpServletResponse response;
    /**
     * Filled through setPathParameter. Putting the same name again replaces the earlier value.
     */
    private final Map<String, String> pathParams = new HashMap<>();
    protected final Genson genson;
    /**
     * If true, default logic verifies the HttpServletResponse.
     */
    boolean verifyResponse;
    /**
     * If not null, URL to forward to. Forwarding process is delegated to the RESTServlet, but you still need to finalize the response
     * generation by setting {@link #returnObject} or {@link #responseStatus}.
     */
    String fwdPath = null;
    /**
     * Response object. If null, appropriate response status code must be specified. If error status code is present, errors in this
     * object will be ignored.
     */
    Object returnObject = null;
    /**
     * HTTP response status code.
     */
    Integer responseStatus = null;

    public RestCallContext(HttpServletRequest request, HttpServletResponse response, Genson genson) {
        this.request = request;
        this.response = response;
        this.genson = genson;
    }

    public Genson getGenson() {
        return genson;
    }

    public void verifyResponse() {
        this.verifyResponse = true;
    }

    void setPathParameter(String param, String value) {
        pathParams.put(param, value);
    }

    /**
     * True when either source has the name, even if its value is empty, although
     * getParameterNotNull would reject an empty value.
     */
    public boolean hasParameter(String param) {
        return request.getParameter(param) != null || pathParams.containsKey(param);
    }

    /**
     * Gets request/path parameter by name. If not present, defValue is returned.
     */
    public String getParameter(String param, String defValue) {

        // Request parameters win over path parameters. With ?id=5 and a path value id=7, the
        // result is "5".
        String value = request.getParameter(param);

        if (value == null)
            value = pathParams.get(param);

        return value != null ? value : defValue;
    }

    public String getParameter(String param) {
        return getParameter(param, null);
    }

    /**
     * An empty string is treated the same as a missing parameter, and the exception message names
     * the parameter.
     */
    public String getParameterNotNull(String param) throws ScanServerException {
        String value = getParameter(param, null);

        if (value == null || value.isEmpty()) {
            throw new ScanServerException("Parameter " + param + " not present");
        }

        return value;
    }

    /**
     * "12" gives 12, while "12.5" or "3000000000" (above Integer.MAX_VALUE) fail to parse and
     * become a ScanServerException carrying the NumberFormatException as cause.
     */
    public int getParameterAsInt(String param) throws ScanServerException {
        String value = getParameterNotNull(param);

        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException ex) {
            throw new ScanServerException(String.format("Unparsable int value: '%s'", value), ex);
        }
    }

    public long getParameterAsLong(String param) throws ScanServerException {
        String value = getParameterNotNull(param);

        try {
            return Long.parseLong(value);
        } catch (NumberFormatException ex) {
            throw new ScanServerException(String.format("Unparsable long value: '%s'", value), ex);
        }
    }

    /**
     * Boolean.parseBoolean returns true only for "true" in any letter case, so "yes" or "1" give
     * false. A missing or empty value still throws through getParameterNotNull.
     */
    public boolean getParameterAsBool(String param) throws ScanServerException {
        String value = getParameterNotNull(param);

        try {
            return Boolean.parseBoolean(value);
        } catch (IllegalArgumentException ex) {
            throw new ScanServerException(String.format("Unparsable boolean value: '%s'", value), ex);
        }
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setReturnObject(Object returnObject) {
        this.returnObject = returnObject;
    }

    /**
     * Overwrites any return object set earlier and takes the HTTP status from the error code.
     */
    public void setError(ScanAppErrorCode errorCode, String message, List<TrMessage> endUserMessages, String stackTrace, boolean canRetry) {
        responseStatus = errorCode.statusCode;
        returnObject = new RestServlet.ErrorObj(errorCode, message, endUserMessages, stackTrace, canRetry);
    }

    public void setFwdPath(String fwdPath) {
        this.fwdPath = fwdPath;
    }

    /**
     * Reads request payload as string.
     */
    public String readPayloadAsString() throws ScanServerException {
        // Reads 4096-char chunks until read returns -1. An IOException is wrapped unchecked, and
        // readObjectInRequest rethrows RuntimeExceptions unchanged, so callers get a
        // RuntimeException rather than a ScanServerException.
        return readObjectInRequest( new RestDeserializer<String>() {
            @Override
            public String deserialize( Reader reader ) {
                try {
                    char[] buf = new char[4096];
                    StringBuilder sb = new StringBuilder();
                    int len;
                    while ( -1 != (len = reader.read(buf)) ) {
                        sb.append(buf, 0, len);
                    }
                    return sb.toString();
                } catch ( IOException e ) {
                    throw new RuntimeException(e);
                }
            }
        });
    }

    public <T> T readObjectInRequest(Class<T> objClass) throws ScanServerException {
        return readObjectInRequest(objClass, null);
    }

    public <T> T readObjectInRequest(RestDeserializer<T> deserializer) throws ScanServerException {
        return readObjectInRequest(null, deserializer);
    }

    /**
     * Exactly one of objClass or deserializer is expected. objClass is tried first, and if both
     * are null the thrown Exception ends up wrapped as a ScanServerException.
     */
    private <T> T readObjectInRequest(Class<T> objClass, RestDeserializer<T> deserializer) throws ScanServerException {
        String reqContentType = request.getContentType();
        // A missing content type passes silently. startsWith also accepts "application/json;
        // charset=UTF-8", and any other type is only logged at trace level before parsing goes on.
        if (reqContentType != null && !reqContentType.startsWith("application/json")) {
            LOG.trace(String.format("Request from client at %s to %s method=%s is not '%s', but '%s', " +
                            "will try to parse anyway.",
                    request.getRemoteAddr(), request.getRequestURL(), request.getMethod(), "application/json", reqContentType));
        }

        Reader reader = null;

        try {
            reader = request.getReader();
            if (objClass != null) {
                return genson.deserialize(reader, objClass);
            } else if (deserializer != null) {
                return deserializer.deserialize(reader);
            } else {
                throw new Exception("Attempted to deserialize request object without providing a deserialize-to class or a custom deserializer.");
            }
        }
        catch (	Exception ex ) {
            // RuntimeExceptions and ScanServerExceptions propagate as they are, and only other
            // checked exceptions are wrapped.
            if ( ex instanceof RuntimeException ) {
                throw (RuntimeException)ex;
            }
            if ( ex instanceof ScanServerException ) {
                throw (ScanServerException)ex;
            }
            throw new ScanServerException(ex, false);
        }
        finally {
            // Runs on success and on every failure path, including when getReader itself failed.
            SafeMethods.close(reader);
        }
    }


    public void setResponseStatus(int responseStatus) {
        this.responseStatus = responseStatus;
    }

    /**
     * Does nothing here, and subclasses may override it.
     */
    protected void cleanup() {
    }
}
