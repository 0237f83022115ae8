/*
 * Routes HTTP requests to annotated resource methods through one static tree of path segments that
 * all instances of this servlet class share. addRestApi reads the @Path, verb and @Consumes
 * annotations of each RestApi's resource classes. It creates a tree node per segment, with one
 * shared "{param}" node for path parameters, and stores one ResourceMethod per verb on the final
 * node. service walks the same tree with the request path, checks the verb and Content-Type,
 * builds a RestCallContext holding the matched parameter values, and invokes the method
 * reflectively between the preContextInit, preInvoke and postInvoke hooks. The result left in the
 * context is then forwarded, streamed from a DataSource (optionally gzipped) or serialized by
 * Genson, and every failure becomes a JSON ErrorObj through the sendError overloads. init must run
 * first, since it builds the Genson instances and caches the hook values that service and
 * sendError read.
 */
package scanserver.clientapi;

import com.owlike.genson.Context;
import com.owlike.genson.Converter;
import com.owlike.genson.Factory;
import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.reflect.VisibilityFilter;
import com.owlike.genson.stream.ObjectReader;
import com.owlike.genson.stream.ObjectWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Type;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;

import javax.activation.DataSource;
import javax.imageio.ImageIO;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.xml.datatype.DatatypeConfigurationException;
import javax.xml.datatype.DatatypeFactory;
import javax.xml.datatype.XMLGregorianCalendar;

import org.apache.log4j.Logger;

import scanclient.util.InputStreamDataSource;
import scanclient.util.StringUtils;
import scanclient.util.translate.TrMessage;

import daltetec.error.ScanAppErrorCode;
import daltetec.error.ScanClientApiFault;
import daltetec.util.SafeMethods;

import scanserver.IHttpException;
import scanserver.IScanAppException;
import scanserver.ScanAppRTException;
import scanserver.model.ScanServerException;

/**
 * Servlet that dispatches REST calls to the resource methods of the registered {@link RestApi} classes.
 */
public class RestServlet extends HttpServlet {

    /**
     * Simple error object, sent as JSON to the client when a call fails.
     */
    static class ErrorObj {

        /**
         * Genson reads these fields directly, private ones included, and not through getters, so
         * their names become the keys of the JSON error body; the HTTP status is set separately on
         * the response.
         */
        ScanAppErrorCode errorCode;
        boolean canRetry;
        String message;
        /**
         * Null when the cause yields no fault, and then left out of the JSON because the
         * serializer skips null values.
         */
        List<TrMessage> endUserMessages;
        /**
         * An empty string rather than null unless stack trace sending is on and a cause exists, so
         * the key still appears in the JSON.
         */
        String stackTrace;

        public ErrorObj(ScanAppErrorCode errorCode, String message, List<TrMessage> endUserMessages, String stackTrace, boolean canRetry) {
            this.errorCode = errorCode;
            this.message = message;
            this.endUserMessages = endUserMessages;
            this.stackTrace = stackTrace;
            this.canRetry = canRetry;
        }

        @Override
        public String toString() {
            // Used as plain text when the error object itself cannot be serialized; the end-user
            // messages are not part of it.
            return "ErrorObj{" + "errorCode=" + errorCode + ", canRetry=" + canRetry + ", message='" + message + '\'' + ", stackTrace='" + stackTrace + '\'' + '}';
        }

    }

    private static final long serialVersionUID = 6087801212103364362L;
    private static final Logger LOG = Logger.getLogger(RestServlet.class);
    /**
     * Expected parameter list of every resource method: exactly one parameter whose declared type
     * is RestCallContext or a subtype; addRestApi skips every method that differs.
     */
    private static final Class[] PARAMS = new Class[]{RestCallContext.class};
    /**
     * Root of the routing tree with an empty path element; being static, it is shared by every
     * instance of this servlet class and by every addRestApi call.
     */
    private static final ResourceTree resourceTree = new ResourceTree("");

    /** Object to json for response */
    protected Genson gensonSer;

    /** Json from request to object */
    protected Genson gensonDeser;

    /** provider used for creating payload verifications */
    private BiFunction<RestCallContext, Object, String> payloadVerificationProvider;

    /**
     * Copied from sendStacktraceInfo() in init; when true, sendError puts the printed stack trace
     * of the cause into the error body.
     */
    private boolean sendStacktraceInfo;

    protected String genericErrorMsg; // if not null or empty this will be set for client error to replace the cause message

    /**
     * Both the request and the response Genson are built here. The XMLGregorianCalendar converter
     * is registered as a converter factory and also directly for that class, so either lookup
     * finds it. Only fields are read, runtime types decide what is written, output is indented and
     * null values are left out.
     */
    protected GensonBuilder createGensonBuilder(boolean forSerialization) throws ServletException {
        final Converter xmlGCConverter = createXMLGregorianCalendarGensonConverter();
        return new GensonBuilder()
          .withConverterFactory(
            new Factory<Converter<XMLGregorianCalendar>>() {
                @Override
                public Converter<XMLGregorianCalendar> create(Type type, Genson genson) {
                    return xmlGCConverter;
                }
            }
          )
          .withConverter(xmlGCConverter, XMLGregorianCalendar.class)
          .useMethods(false)
          .useRuntimeType(true)
          .useFields(true, VisibilityFilter.PRIVATE)
          .useIndentation(true)
          .setSkipNull(true);
    }

    /**
     * One DatatypeFactory is created up front and captured by the converter; if it cannot be
     * created, the ServletException makes init fail. Values are written as their XML lexical
     * string and read back by parsing that string.
     */
    protected Converter<XMLGregorianCalendar> createXMLGregorianCalendarGensonConverter() throws ServletException {
        try {
            final DatatypeFactory dtf = DatatypeFactory.newInstance();
            return new Converter<XMLGregorianCalendar>() {
                @Override
                public void serialize(XMLGregorianCalendar t, ObjectWriter writer, Context cntxt) throws Exception {
                    writer.writeString(t.toXMLFormat());
                }
                @Override
                public XMLGregorianCalendar deserialize(ObjectReader reader, Context cntxt) throws Exception  {
                    return dtf.newXMLGregorianCalendar(reader.valueAsString());
                }
            };
        }
        catch(DatatypeConfigurationException ex) {
            throw new ServletException("Error while initializing Genson", ex);            
        }
    }
    
    /**
     * Hook for subclasses that need their own RestCallContext type; service passes the
     * deserializing Genson here.
     */
    protected RestCallContext createRestCallContext(HttpServletRequest request, HttpServletResponse response, Genson genson) {
        return new RestCallContext(request, response, genson);
    }

    /**
     * The default returns an empty string for every payload, so X-PAYLOAD-VERIFY is sent empty
     * unless a subclass supplies its own provider.
     */
    protected BiFunction<RestCallContext,Object,String> payloadVerificationProvider() {
        return ((callCtx, payload) -> { return ""; });
    }

    /**
     * Off by default, so clients receive an empty stackTrace value.
     */
    protected boolean sendStacktraceInfo() { return false; }

    @Override
    public void init() throws ServletException {
        // Makes ImageIO streams use memory instead of a disk cache file, and registers ImageIO
        // plugins found on the class path before any request runs.
        ImageIO.setUseCache(false);
        ImageIO.scanForPlugins();
        // gensonSer writes responses and error bodies, while gensonDeser is the one handed to each
        // RestCallContext; the overridable hooks are read only once, here.
        gensonSer = createGensonBuilder(true).create();
        gensonDeser = createGensonBuilder(false).create();
        payloadVerificationProvider = payloadVerificationProvider();
        sendStacktraceInfo = sendStacktraceInfo();
    }

    /**
     * Creates the call context and fills in the path parameters of the request.
     */
    private RestCallContext initCallContext(HttpServletRequest request, HttpServletResponse response, Genson genson, String resPath, ResourceMethod resMethod, List<String> pathParams) {
        // Names come from the matched method's @Path and values from the request path, paired by
        // position up to the shorter list. E.g. method path /orders/{id} with request orders/42
        // gives names [id] and values [42], so id is set to 42.
        RestCallContext callCtx = createRestCallContext(request, response, genson);
        // path params:
        if (!resMethod.pathParams.isEmpty() && !pathParams.isEmpty()) {
            for (int i = 0; i < Math.min(resMethod.pathParams.size(), pathParams.size()); ++i) {
                String param = resMethod.pathParams.get(i);
                String value = pathParams.get(i);
                if (LOG.isTraceEnabled()) LOG.trace(String.format("For path %s, setting parameter %s to %s.", resPath, param, value));
                callCtx.setPathParameter(param, value);
            }
        }
        return callCtx;
    }

    /**
     * Called for each request that passed routing and Content-Type checks, before the call context
     * exists; an exception here is handled like one from outside the resource method, and
     * postInvoke still runs.
     */
    protected void preContextInit(HttpServletRequest request) {
    }

    /**
     * Subclasses can override this to provide their own behavior before invokeing a rest endpoint
     * 
     * @param ctx
     */
    protected void preInvoke(RestCallContext ctx) {
    }

    /**
     * Subclasses can overide this to clean up whatever was done in preInvoke
     */
    protected void postInvoke() {
    }

    /**
     * Status comes from the exception's error code, or 500 without one. The exception's own
     * message is sent, while its cause supplies the stack trace, the end-user messages and the
     * rest of the message chain. The cast requires every IScanAppException passed here to be an
     * Exception.
     */
    protected void sendError(IScanAppException exception, HttpServletResponse resp) {
        Exception exc = (Exception) exception;
        sendError(exception.getErrorCode(), exc.getMessage(), exception.isCanRetry(), resp, exc.getCause());
    }

    /**
     * Without a cause, no stack trace, fault or message chain is added.
     */
    protected void sendError(ScanAppErrorCode errCode, String msg, boolean canRetry, HttpServletResponse resp) {
        sendError(errCode != null ? errCode.statusCode : 500, errCode, msg, canRetry, resp, null);
    }

    protected void sendError(ScanAppErrorCode errCode, String msg, boolean canRetry, HttpServletResponse resp, Throwable cause) {
        sendError(errCode != null ? errCode.statusCode : 500, errCode, msg, canRetry, resp, cause);
    }

    protected void sendError(int StatusCode, ScanAppErrorCode errCode, String msg, HttpServletResponse resp) {
        sendError(StatusCode, errCode, msg, resp, null);
    }

    /**
     * canRetry comes from the fault info only when the cause is a ScanServerException; any other
     * cause gives false.
     */
    protected void sendError(int statusCode, ScanAppErrorCode errCode, String msg, HttpServletResponse resp, Throwable cause) {
        boolean canRetry = false;
        if(cause instanceof ScanServerException) {
            canRetry = ((ScanServerException)cause).getFaultInfo().isCanRetry();
        }
        sendError(statusCode, errCode, msg, canRetry, resp, cause);
    }

    /**
     * Every overload ends here: the status is set and an ErrorObj is written as JSON. A failure
     * while writing is only logged, so callers never get an exception from sending an error.
     */
    protected void sendError(int statusCode, ScanAppErrorCode errCode, String msg, boolean canRetry, HttpServletResponse resp, Throwable cause) {
        // Stays empty unless sending is enabled and a cause is present.
        String sStackTrace = "";
        if(sendStacktraceInfo && cause != null) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            cause.printStackTrace(pw);
            sStackTrace = sw.toString();
        }
        // A non-empty genericErrorMsg hides both the given message and the whole cause chain from
        // the client.
        if(genericErrorMsg != null && !genericErrorMsg.isEmpty()) {
            msg = genericErrorMsg;
        } else {
            msg = assembleFullErrorMessage(msg, cause);
        }
        // End-user messages come from a ScanServerException's fault info, or else from whatever
        // fault ScanClientApiFault derives from the cause; a null fault leaves them null.
        ScanClientApiFault fault =  cause instanceof ScanServerException ?
                ((ScanServerException)cause).getFaultInfo() :
                    ScanClientApiFault.createFromJAXBExceptionObject(cause);
                    List<TrMessage> endUserMessages = fault != null ? fault.getEndUserMessages() : null;
        // The status must be set before writeObjectToResponse obtains the writer and starts the
        // body.
        resp.setStatus(statusCode);
        ErrorObj errObj = new ErrorObj(errCode, msg, endUserMessages, sStackTrace, canRetry);
        try {
            // set json content for the error
            writeObjectToResponse(errObj, resp);
        }
        catch(Exception e) {
            String exceptionMsg = String.format("Failed to send exception error. Error message is: %s", e.getMessage());
            LOG.error(exceptionMsg);
        }
    }

    /**
     * Joins the given message and the cause chain's messages with newlines, skipping null messages
     * and any message equal to the last one added. E.g. "Save failed" with causes "disk full",
     * "disk full", "IO error" gives "Save failed\ndisk full\nIO error". Only adjacent repeats are
     * dropped, so A, B, A keeps all three.
     */
    private String assembleFullErrorMessage(String msg, Throwable ex) {
        // Without a cause the message is returned unchanged, null included.
        if(ex == null) return msg;
        // if we have a cause, then use the messages of the cause chain to build a better message
        StringJoiner joiner = new StringJoiner("\n");
        String previousErrorMsg;
        if(!StringUtils.nullOrEmpty(msg)) {
            joiner.add(msg);
            previousErrorMsg = msg;
        } else {
            // With no given message, the first non-null message in the chain starts the result.
            previousErrorMsg = "";
        }
        do {
            if(ex.getMessage() != null && !previousErrorMsg.equals(ex.getMessage())) {
                // do not add the same message again and again
                joiner.add(ex.getMessage());
                previousErrorMsg = ex.getMessage();
            }
        } while((ex = ex.getCause()) != null);
        return joiner.toString();
    }
    
    /**
     * Determines which resource method will be called based on the http method and the path as well as the "Content-Type" header. If the path is unknown, 400 is returned;
     * if the resource does not support the http method, 404 is returned; if the content type does not match, 415 is returned. Otherwise, it invokes the method with a
     * single {@link RestCallContext} parameter and sends its result, or forwards the request if the method asked for it.
     * 
     * @param req
     * @param resp
     * @throws ServletException
     * @throws IOException
     */
    @Override
    protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        String remoteAddr = req.getRemoteAddr();
        // Uppercased so that HttpMethod.valueOf matches whatever case the client used.
        String httpMethodStr = req.getMethod().toUpperCase();
        // getPathInfo() is null for the mapping root, which is rejected with 400. The leading "/"
        // is dropped before matching and logging.
        if (req.getPathInfo() == null) {
            LOG.error("Unsupported Endpoint: " + req.getRequestURI());
            sendError(400, ScanAppErrorCode.HTTP_ERROR, "Unsupported Endpoint: " + req.getRequestURI(), resp);
            return;
        }
        String pathInfo = req.getPathInfo().substring(1); // cut of the leading /
        if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: performing a %s on REST path %s", remoteAddr, httpMethodStr, pathInfo));
        // Walks one segment at a time. A literal child wins; otherwise the "{param}" child is
        // taken and the segment is kept as a parameter value. E.g. with routes /orders/{id} and
        // /orders/open, "orders/open" ends on the literal node with no values, while "orders/42"
        // ends on the param node with values [42].
        ResourceTree resTree = resourceTree;
        // The pattern never yields empty segments, so "a//b/" walks the same nodes as "a/b".
        Matcher mParts = REGEX_PATH_PART.matcher(pathInfo);
        List<String> pathParams = new ArrayList<>();
        while (mParts.find()) {
            String part = mParts.group(1);
            ResourceTree subTree = resTree.getSubTreeForPath(part);
            if (subTree != null) {
                resTree = subTree;
                continue;
            }
            // With neither a literal nor a parameter child the path is unknown and answered with
            // 400.
            if ((subTree = resTree.getSubTreeForPath("{param}")) == null) {
                LOG.error("Unsupported Endpoint: " + pathInfo);
                sendError(400, ScanAppErrorCode.HTTP_ERROR, "Unsupported Endpoint: " + pathInfo, resp);
                return;
            }
            resTree = subTree;
            pathParams.add(part);
        }
        // The walk may end on any node, an inner one or the root included, so that node's own
        // method map decides whether anything can be called.
        if (LOG.isTraceEnabled()) LOG.trace(String.format("Request mapped to resource %s", resTree.getPath()));
        HttpMethod httpMethod;
        try {
            // Verbs outside the enum, such as OPTIONS or PATCH, throw here and are answered with
            // 400.
            httpMethod = HttpMethod.valueOf(httpMethodStr);
        } catch (IllegalArgumentException ex) {
            LOG.error("Unsupported HTTP method: " + httpMethodStr, ex);
            sendError(400, ScanAppErrorCode.HTTP_ERROR, "Unsupported HTTP method: " + httpMethodStr, resp, ex);
            return;
        }
        // A known path that has no method for this verb gets 404.
        ResourceMethod resMethod = resTree.resMethods.get(httpMethod);
        if (resMethod == null) {
            String msg = String.format("%s: resource '%s' does not support method %s, rejecting.", remoteAddr, resTree.getPath(), httpMethod.name());
            LOG.error(msg);
            sendError(404, ScanAppErrorCode.COMMUNICATION_ERROR, msg, resp);
            return;
        }
        if (LOG.isTraceEnabled()) LOG.trace(String.format("HTTP method %s for resource '%s' is mapped to method %s::%s", httpMethodStr, resTree.getPath(),
                resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName()));
        // check media type
        if (resMethod.acceptContentTypes != null && resMethod.acceptContentTypes.length > 0) {
            String methodName = String.format("%s::%s", resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName());
            boolean foundMatch = false;
            for (String acceptedType : resMethod.acceptContentTypes) {
                if ("*/*".equals(acceptedType)) {
                    // allow everything
                    foundMatch = true;
                    break;
                }
            }
            // a single empty content type accepts everything
            foundMatch = foundMatch || (resMethod.acceptContentTypes.length == 1 && StringUtils.nullOrEmpty(resMethod.acceptContentTypes[0]));
            String reqContentType = req.getContentType();
            if (!foundMatch) {
                // A method that needs a specific type rejects a request without Content-Type with
                // 415.
                if (reqContentType == null) {
                    LOG.error(String.format("Resource method %s requires 'Content-Type' to be present in the request", methodName));
                    LOG.error(String.format("Request %s has no 'Content-Type' present, rejecting", req.getPathInfo()));
                    sendError(415, ScanAppErrorCode.INVALID_CONTENT_TYPE, "Invalid Content-Type in request", resp);
                    return;
                }
                // try to match the content-type one by one
                String[] ctypeParts = reqContentType.split(";");
                for (String ct : resMethod.acceptContentTypes) {
                    if (ct == null) {
                        // allows the method to not specify a content type
                        continue;
                    }
                    if (ct.equals("*/*")) {
                        foundMatch = true;
                        break;
                    }
                    for (String ctypePart : ctypeParts) {
                        if (ct.equals(ctypePart)) {
                            foundMatch = true;
                            break;
                        }
                    }
                }
            }
            if (!foundMatch) {
                String msg = String.format("%s: resource method %s cannot accept content type %s, rejecting.", remoteAddr, methodName, reqContentType);
                LOG.error(msg);
                sendError(415, ScanAppErrorCode.HTTP_ERROR, msg, resp);
                return;
            }
            if (LOG.isTraceEnabled()) LOG.trace(String.format("Method %s can consume content type %s", methodName, reqContentType));
        }
        if (LOG.isTraceEnabled()) LOG.trace(String.format("%s: invoking %s::%s", remoteAddr, resMethod.resourceObject.getClass().getSimpleName(), resMethod.javaMethod.getName()));
        // now perform the call:
        RestCallContext callCtx = null;
        // The outer try turns failures while building the response into an error and always calls
        // cleanup. The inner try covers the hooks and the reflective call, and its finally runs
        // postInvoke after success and after every error return.
        try {
            try {
                preContextInit(req);
                callCtx = initCallContext(req, resp, gensonDeser, resTree.getPath(), resMethod, pathParams);
                preInvoke(callCtx);
                // The resource method reports through callCtx (returnObject, responseStatus,
                // fwdPath, verifyResponse); its Java return value is discarded.
                resMethod.javaMethod.invoke(resMethod.resourceObject, callCtx);
            }
            catch(Exception ex) {
                // An exception from the resource method arrives wrapped in
                // InvocationTargetException; its cause chain is searched for an IHttpException,
                // whose reason code becomes the status directly.
                if(ex instanceof InvocationTargetException || ex instanceof IHttpException) {
                    Throwable cause = ex instanceof InvocationTargetException ? ((InvocationTargetException)ex).getCause() : ex;
                    // search cause or cause of cause or cause or cause of cause of cause or...
                    while(cause != null &&!(cause instanceof IHttpException)) {
                        cause = cause.getCause();
                    }
                    // no IHttpException in the chain, fall back to the direct cause
                    if(cause == null) {
                        // Only reached for an InvocationTargetException, because an IHttpException
                        // thrown directly stops the search at itself.
                        cause = ((InvocationTargetException)ex).getCause();
                    }
                    if(cause instanceof IHttpException) {
                        int reason = ((IHttpException) cause).getReasonCode();
                        // A 401 also gets a WWW-Authenticate challenge header, added before the
                        // error body is written.
                        if (reason == HttpServletResponse.SC_UNAUTHORIZED) {
                            resp.addHeader("WWW-Authenticate", "LoginCredentials realm=\"rest\"");
                        }
                        // A 500 reason is reported as SERVER_EXCEPTION with a fixed message; any
                        // other reason keeps its code as the status and uses OTHER_ERROR.
                        if (reason == HttpServletResponse.SC_INTERNAL_SERVER_ERROR) {
                            sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR, ScanAppErrorCode.SERVER_EXCEPTION, "Internal server error", resp, cause);
                        }
                        else {
                            sendError(reason, ScanAppErrorCode.OTHER_ERROR, "Error", resp, cause);
                        }
                        return;
                    }
                    String msg = String.format("Error while calling resource method %s::%s",  resMethod.resourceObject.getClass().getName(), resMethod.javaMethod.getName());                    
                    // An IScanAppException decides whether its stack trace is logged and supplies
                    // the status and retry flag through its own error code.
                    if(cause instanceof IScanAppException) {
                        IScanAppException scanExc = (IScanAppException) cause;                        
                        if (scanExc.logStackTrace())
                            LOG.error(msg, cause);
                        else
                            LOG.error(msg + ": " + cause.getMessage());

                        sendError(scanExc, resp);                        
                    }
                    else {
                        LOG.error(msg, cause);
                        // For other exceptions the next cause, when there is one, supplies both
                        // the message and the reported cause, so the outer exception's own message
                        // is not sent.
                        if(cause.getCause() != null)
                            cause = cause.getCause();
                        sendError(500, ScanAppErrorCode.SERVER_EXCEPTION, cause.getMessage(), resp, cause);
                    }
                    return;
                }
                // Reached for exceptions that did not come from inside the resource method: those
                // from the hooks, from building the context, or from Method.invoke itself for
                // access or argument problems.
                String msg = String.format("Error while calling resource method %s::%s",  resMethod.resourceObject.getClass().getName(), resMethod.javaMethod.getName());
                if(ex instanceof IScanAppException) {
                    IScanAppException scanExc = (IScanAppException) ex;
                    if (scanExc.logStackTrace())
                        LOG.error(msg, ex);
                    else
                        LOG.error(msg + ": " + ex.getMessage());
                    sendError(scanExc, resp);
                }
                else {
                    // Reported with SERVER_EXCEPTION's status code and canRetry false; the
                    // exception's own message is sent, while its cause, if any, drives the stack
                    // trace and message chain.
                    Throwable cause = ex.getCause() != null ? ex.getCause() : ex;
                    LOG.error(msg, cause);
                    sendError(ScanAppErrorCode.SERVER_EXCEPTION, ex.getMessage(), false, resp, cause);
                }
                return;
            }
            finally {
                postInvoke();
            }
            // A forward path takes precedence: the status and return object in the context are
            // then ignored and the target resource writes the response.
            if (callCtx.fwdPath != null) {
                // forward to a resource
                if (LOG.isDebugEnabled()) LOG.debug("Forwarding request to " + callCtx.fwdPath);
                getServletContext().getRequestDispatcher(callCtx.fwdPath).forward(req, resp);
            } else {
                // Without an explicit status the response keeps its current status, 200 unless
                // something already changed it.
                if (callCtx.responseStatus != null) {
                    resp.setStatus(callCtx.responseStatus);
                }
                if (callCtx.returnObject != null) {
                    // Verification is computed before any body is written, so a ScanAppRTException
                    // here can still be answered as a proper error.
                    if (callCtx.verifyResponse) {
                        // compute payload verification
                        try {
                            String verification = payloadVerificationProvider.apply(callCtx, callCtx.returnObject);
                            String existingHeaders = resp.getHeader("Access-Control-Expose-Headers");
                            // Appends to a value already present, e.g. "X-Trace" becomes "X-Trace,
                            // X-PAYLOAD-VERIFY", so browser scripts are allowed to read the
                            // verification header.
                            existingHeaders = StringUtils.nullOrEmpty(existingHeaders) ? "" : (existingHeaders + ", ");
                            resp.setHeader("Access-Control-Expose-Headers", existingHeaders + "X-PAYLOAD-VERIFY");
                            resp.addHeader("X-PAYLOAD-VERIFY", verification);
                        } catch (ScanAppRTException e) {
                            sendError(e, resp);
                            return;
                        }
                    }
                    // A DataSource is streamed raw with its own content type; any other object
                    // goes through writeObjectToResponse.
                    if (callCtx.returnObject instanceof DataSource) {
                        // fill the data source into the output stream
                        DataSource ds = (DataSource)callCtx.returnObject;
                        String ct = ds.getContentType();
                        if (ct != null && !ct.isEmpty())
                            resp.setContentType(ct);
                        if (LOG.isTraceEnabled()) LOG.trace(String.format("Will send custom response of type %s", ct));
                        if (ds instanceof FileAttachmentDataSource) {
                            FileAttachmentDataSource fads = (FileAttachmentDataSource)ds;
                            if (fads.getAttachmentName() != null && !fads.getAttachmentName().isEmpty()) {
                                // filename carries the raw name and filename* the UTF-8
                                // percent-encoded one. URLEncoder writes spaces as "+", which is
                                // replaced by "%20", so "my report.pdf" becomes "my%20report.pdf".
                                resp.addHeader("Content-Disposition", String.format("attachment; filename=\"%s\"; filename*=UTF-8''%s", fads.getAttachmentName(),
                                        URLEncoder.encode(fads.getAttachmentName(), "UTF8").replace("+", "%20")));
                            }
                            // Only file attachments get an explicit content length; other sources
                            // are sent without one.
                            resp.setContentLength((int) fads.getFile().length());
                        }
                        String acceptEncoding = req.getHeader("Accept-Encoding");
                        // Gzip is used only when the source marks its data as compressible and the
                        // client's Accept-Encoding mentions gzip. A Content-Encoding already set
                        // by the resource method prevents a second compression.
                        boolean mayGZip = callCtx.returnObject instanceof InputStreamDataSource &&
                                ((InputStreamDataSource)callCtx.returnObject).isProvidesCompressibleData() &&
                                acceptEncoding != null && acceptEncoding.contains("gzip");
                        // A null stream leaves the body empty.
                        InputStream in = ds.getInputStream();
                        if (in != null) {
                            OutputStream outputStream = resp.getOutputStream();
                            String contentEncoding = resp.getHeader("Content-Encoding");
                            final boolean alreadyCompressed = contentEncoding != null;
                            if (mayGZip && !alreadyCompressed) {
                                outputStream = new GZIPOutputStream(outputStream);
                                resp.setHeader("Content-Encoding", "gzip");
                            }
                            try {
                                byte[] buf = new byte[8192];
                                int count;
                                while((count = in.read(buf)) != -1) {
                                    outputStream.write(buf, 0, count);
                                    // Each chunk of up to 8192 bytes is flushed at once, so the
                                    // client receives data while the source is still being read.
                                    outputStream.flush();
                                }
                                outputStream.flush();
                            }
                            catch(IOException ex) {
                                String msg = String
                                        .format("Error while sending response of content-type %s generated by resource method %s::%s", ct, resMethod.resourceObject
                                                .getClass().getSimpleName(), resMethod.javaMethod.getName());
                                // Matching by simple class name recognises the container's
                                // client-abort exception without a compile-time dependency on it;
                                // such aborts are not logged.
                                if(ex.getClass().getSimpleName().equals("ClientAbortException")) {
                                    // HTTP client aborted request before we finished sending the response content, that's ok
                                } else
                                    LOG.error(msg, ex);
                            } finally {
                                // Closing also finishes a GZIPOutputStream, which writes the gzip
                                // trailer that flush alone does not.
                                SafeMethods.close(outputStream);
                                SafeMethods.close(in);
                            }
                        }
                    } else {
                        writeObjectToResponse(callCtx.returnObject, resp);
                    }
                } else {
                    // method has no return, must fill response itself
                }
            }
        }
        catch(Exception e) {
            // Covers failures after the call, such as forwarding or writing the body; the message
            // names the resource method, not the step that failed.
            String msg = String
                    .format("Error while preparing response generated by resource method %s::%s", resMethod.resourceObject.getClass().getSimpleName(),
                            resMethod.javaMethod.getName());
            LOG.error(msg, e);
            try {
                sendError(500, ScanAppErrorCode.SERVER_EXCEPTION, msg, resp, e);
            }
            catch(IllegalStateException e1) {
                // the response can no longer be written, nothing more to do
            }
        }
        finally {
            // Runs on every exit once the context exists, including the early error returns above.
            if(callCtx != null)
                callCtx.cleanup();
        }
    }

    /**
     * Sets UTF-8 and the content type before getWriter, so the writer encodes in UTF-8. Strings
     * and Numbers are sent as text/plain, a String raw and a Number through Genson; everything
     * else goes out as JSON.
     */
    private void writeObjectToResponse(Object obj, HttpServletResponse resp) throws IOException {
        resp.setCharacterEncoding("UTF-8");
        if (obj instanceof String || obj instanceof Number) {
            resp.setContentType("text/plain");
        }
        else {
            resp.setContentType("application/json");
        }
        Writer writer = resp.getWriter();
        try {
            if(obj instanceof String) {
                resp.getWriter().append((String)obj);
            } else {
                gensonSer.serialize(obj, writer);
                writer.flush();
            }
        }
        catch(Exception ex) {
            String msg = "Error while serializing response object of type " + obj.getClass().getName();
            LOG.error(msg, ex);
            // Handing a failed ErrorObj to sendError would call this method again with another
            // ErrorObj, so its text form is written instead.
            if(obj instanceof ErrorObj) {
                // should not happen, but would cause endless loops...
                String errorResponse = msg + "\nOriginal error: " + obj;
                writer.append(errorResponse);
            } else {
                sendError(500, ScanAppErrorCode.SERVER_EXCEPTION, msg, resp, ex);
            }
        }
        finally {
            // The writer is closed after every attempt, which ends the response body.
            SafeMethods.close(writer);
        }
    }

    /**
     * Each match is one non-empty segment plus an optional trailing slash, so leading and repeated
     * slashes are skipped: "/a/b/" and "a//b" both give a and b.
     */
    private static final Pattern REGEX_PATH_PART = Pattern.compile("([^/]+)/?");
    /**
     * Used with matches(), so only a whole segment such as {id} counts as a parameter; x{id} or
     * {a-b} remain literal segments.
     */
    private static final Pattern REGEX_PATH_PARAM = Pattern.compile("\\{(\\w+)\\}");

    /**
     * Registers the given {@link RestApi} instance such that its resource classes respond to the defined REST endpoints. The REST API namespace specifies which namespace
     * this API will be visible under.
     * <p/>
     * Allowed restful path specifications are for example:<br/>
     * <ul>
     * <li>{@code @Path("/a/b/c")}</li>
     * <li>{@code @Path("/a/b")} on <strong>class</strong> level and {@code @Path("c")} on method level</li>
     * <li>{@code @Path("a")} on <strong>class</strong> level and {@code @Path("/b/c")} on method level</li>
     * <li>Multiple usages of {@code @Path("/a/b/c")} for multiple {@code @GET} and {@code @POST} declared methods</li>
     * <li>{@code @Path("/a/{myParam}/c")}, which will make "myParam" available as a path parameter of the {@link RestCallContext}.</li>
     * </ul>
     * <strong>However</strong>, <strong>unpredictable results</strong> may happen when the same path is specified
     * <strong>with varying path parameters</strong>, for example:<br/>
     * <ul>
     * <li>{@code @Path("/a/b/{foo}/c")} and {@code @Path("/a/b/{bar}/c")} on different resource <strong>methods</strong></li>
     * <li>{@code @Path("/a/b/{foo}")} and {@code @Path("/a/b/{bar}")} on different resource methods</li>
     * </ul>
     * 
     * @param api
     */
    public static void addRestApi(RestApi api) {
        if (LOG.isTraceEnabled()) LOG.trace(String.format("Processing RestApi subclass %s, namespace '%s'.", api.getClass().getSimpleName(), api.getNameSpace()));
        // find the base resource (default or namespace)
        ResourceTree apiResTree;
        // A non-empty namespace gets a new node under the root; since children sit in a map keyed
        // by segment, a second API with the same namespace replaces the subtree of the first.
        String apiNS = api.getNameSpace();
        if (apiNS != null && !apiNS.isEmpty()) {
            apiResTree = new ResourceTree(apiNS);
            resourceTree.addSubTree(apiResTree);
        } else {
            apiResTree = resourceTree;
        }
        // The label lets a parameter found in a class path abandon the whole class from inside the
        // segment loop.
        classLoop:
        for (Class<?> rc : api.getResourceClasses()) {
            if (LOG.isTraceEnabled()) LOG.trace(String.format("Processing resource class %s", rc.getSimpleName()));
            Object resObj = null;
            // determine start path
            ResourceTree clsResTree = null;
            Path resClassPath = rc.getAnnotation(Path.class);
            if (LOG.isTraceEnabled()) LOG.trace(String.format("Class resource path: %s", resClassPath != null ? resClassPath.value() : "null"));
            if (resClassPath != null) {
                // Class segments are created under the API node as needed and reused when already
                // present, e.g. two classes with @Path("/orders") share one node.
                Matcher mParts = REGEX_PATH_PART.matcher(resClassPath.value());
                Matcher mParams = REGEX_PATH_PARAM.matcher("");
                while (mParts.find()) {
                    String pathElem = mParts.group(1);
                    if (mParams.reset(pathElem).matches()) {
                        // path parameter at class level? not supported, ignore this class
                        LOG.warn(String.format("Path parameters not supported at the class level, resource class: %s", rc.getSimpleName()));
                        continue classLoop;
                    }
                    if (clsResTree == null) {
                        clsResTree = apiResTree;
                    }
                    ResourceTree subTree = clsResTree.getSubTreeForPath(pathElem);
                    if (subTree == null) {
                        if (LOG.isTraceEnabled()) LOG.trace(String.format("Adding sub-path %s under path %s", pathElem, clsResTree.pathElement));
                        subTree = new ResourceTree(pathElem);
                        clsResTree.addSubTree(subTree);
                    }
                    clsResTree = subTree;
                }
                // A class path without segments, such as "/", leaves no node and the class is
                // skipped; a class without @Path keeps clsResTree null and depends on method
                // paths.
                if (clsResTree == null) {
                    LOG.warn(String.format("Invalid path declared for resource class %s: %s", rc.getSimpleName(), resClassPath.value()));
                    continue;
                }
            }
            // lookup all resource methods
            for (Method rm : rc.getMethods()) {
                if (LOG.isTraceEnabled()) LOG.trace(String.format("Processing resource method '%s'", rm.toString()));
                // check that the method is annotated with an http method
                HttpMethod httpMethod = null;
                // When several verb annotations are present, the first in enum order (POST, GET,
                // PUT, DELETE, HEAD) wins.
                for (HttpMethod hm : HttpMethod.values()) {
                    if (rm.getAnnotation(hm.httpAnnot) != null) {
                        httpMethod = hm;
                        break;
                    }
                }
                if (httpMethod == null) {
                    if (LOG.isTraceEnabled()) LOG.trace("Method not annotated with an HTTP annotation, ignoring.");
                    continue;
                }
                if (LOG.isTraceEnabled()) LOG.trace(String.format("Method annotated with %s", httpMethod.name()));
                // check that the method has a single RestCallContext parameter, otherwise ignore
                Class[] paramTypes = rm.getParameterTypes();
                if (paramTypes.length != PARAMS.length) {
                    LOG.warn(String.format("Resource method '%s' does not have correct number of expected params: %d", rm.toString(), PARAMS.length));
                    continue;
                }
                boolean wrongParams = false;
                for (int i = 0; i < paramTypes.length; ++i) {
                    // isAssignableFrom accepts RestCallContext itself or any subtype as the
                    // declared parameter type.
                    if (!PARAMS[i].isAssignableFrom(paramTypes[i])) {
                        LOG.warn(String.format("Resource method '%s' has not the expected param type '%s'.", rm.toString(), paramTypes[i].getName()));
                        wrongParams = true;
                    }
                }
                if (wrongParams)
                    continue;
                if (LOG.isTraceEnabled()) LOG.trace("Method has a single parameter of type " + RestCallContext.class.getSimpleName());
                // determine sub-path of the resource method (if any, else use clsResTree)
                ResourceTree methodResTree = null;
                List<String> methodPathParams = new ArrayList<>();
                Path resMethodPath = rm.getAnnotation(Path.class);
                // Method segments always continue from the class node, or from the API node when
                // the class has no path; a leading slash does not make them absolute. E.g. class
                // "a" with method "/b/c" ends at /a/b/c.
                if (resMethodPath != null) {
                    if (LOG.isTraceEnabled()) LOG.trace("Method resource path: " + resMethodPath.value());
                    Matcher mParts = REGEX_PATH_PART.matcher(resMethodPath.value());
                    Matcher mParams = REGEX_PATH_PARAM.matcher("");
                    while (mParts.find()) {
                        if (methodResTree == null) {
                            methodResTree = clsResTree != null ? clsResTree : apiResTree;
                        }
                        String pathElem = mParts.group(1);
                        if (mParams.reset(pathElem).matches()) {
                            if (LOG.isTraceEnabled()) LOG.trace(String.format("Defining path parameter %s for path %s", mParams.group(1), pathElem));
                            // a path parameter
                            methodPathParams.add(mParams.group(1));
                            ResourceTree subTree = methodResTree.getSubTreeForPath("{param}");
                            if (subTree == null) {
                                if (LOG.isTraceEnabled()) LOG.trace(String.format("Defining param path %s for resource method", pathElem));
                                subTree = new ResourceTree("{param}");
                                methodResTree.addSubTree(subTree);
                            }
                            methodResTree = subTree;
                        } else {
                            ResourceTree subTree = methodResTree.getSubTreeForPath(pathElem);
                            if (subTree == null) {
                                if (LOG.isTraceEnabled()) LOG.trace(String.format("Defining path %s for resource method", pathElem));
                                subTree = new ResourceTree(pathElem);
                                methodResTree.addSubTree(subTree);
                            }
                            methodResTree = subTree;
                        }
                    }
                    // A path without segments, such as "/", yields no node, and only this method
                    // is skipped.
                    if (methodResTree == null) {
                        LOG.error(String.format("Invalid path '%s' declared for resource method %s::%s ", resMethodPath.value(), rc.getSimpleName(), rm.getName()));
                        continue;
                    }
                } else {
                    if (clsResTree == null) {
                        LOG.warn(String
                                .format("Resource method %s::%s does not specify a path, but its class also does not specify a path, ignoring this method.",
                                        rc.getSimpleName(), rm.getName()));
                        continue;
                    }
                    methodResTree = clsResTree;
                }
                // now register
                if (methodResTree.resMethods.containsKey(httpMethod)) {
                    LOG.warn(String.format("HTTP method %s has already been registered for resource path %s, ignoring method %s::%s.", httpMethod.name(), methodResTree.getPath(),
                            rc.getSimpleName(), rm.getName()));
                    continue;
                }
                // The instance is created once per class, on its first registrable method, and
                // shared by all of that class's methods; a class with none is never instantiated.
                // The API may supply it, otherwise the no-arg constructor is used, and a failure
                // aborts the whole registration.
                if (resObj == null) {
                    // first use of the class, try to get an instance from API, otherwise
                    // create an instance of the resource class via reflection
                    resObj = api.getInstanceForResourceClass(rc);
                    if(resObj == null) {
                        try {
                            resObj = rc.newInstance();
                        }
                        catch(Exception ex) {
                            LOG.error("Error while creating an instance of resource class " + rc.getSimpleName(), ex);
                            throw new RuntimeException(ex);
                        }
                    }
                }                
                Consumes methodConsumes = rm.getAnnotation(Consumes.class);
                // A POST without @Consumes aborts registration with a RuntimeException; nodes and
                // methods registered before it stay in the tree.
                if (httpMethod == HttpMethod.POST && methodConsumes == null) {
                    // require explicit declaration of supported accepts for POST
                    String error = String.format("POST endpoint %s is missing 'Consumes' declaration. All POST endpoints must declare their supported mime types."
                            , methodResTree.getPath());
                    throw new RuntimeException(error);
                }
                // acceptContentTypes is null without @Consumes, which makes service skip the
                // Content-Type check.
                methodResTree.resMethods.put(httpMethod, new ResourceMethod(methodConsumes != null ? methodConsumes.value() : null, rm, resObj, methodPathParams));
                if (LOG.isTraceEnabled()) LOG.trace(String.format("Registered method %s::%s for path %s and method %s", rc.getSimpleName(), rm.getName(), methodResTree.getPath(), httpMethod.name()));
            }
        }
        if (LOG.isDebugEnabled())
            LOG.debug(String.format("Registered RestApi class %s for namespace '%s'", api.getClass().getSimpleName(), api.getNameSpace()));
    }

    /**
     * Maps each supported verb to its JAX-RS annotation; service resolves the request method by
     * enum name through valueOf.
     */
    private static enum HttpMethod {
        POST(POST.class), GET(GET.class), PUT(PUT.class), DELETE(DELETE.class),
        HEAD(HEAD.class);
        
        private final Class httpAnnot;

        private HttpMethod(Class httpAnnot) {
            this.httpAnnot = httpAnnot;
        }
    }

    private static class ResourceMethod {

        private final String[] acceptContentTypes;
        private final Method javaMethod;
        private final Object resourceObject; // the resource object on which to call the method
        private final List<String> pathParams;

        ResourceMethod(String[] acceptContentTypes, Method javaMethod, Object resourceObject, List<String> pathParams) {
            this.acceptContentTypes = acceptContentTypes;
            this.javaMethod = javaMethod;
            this.resourceObject = resourceObject;
            this.pathParams = pathParams;
        }
    }

    /**
     * One node per path segment; parameter segments all use the fixed key "{param}" and carry no
     * name.
     */
    private static class ResourceTree {

        private final String pathElement;
        private final Map<String, ResourceTree> subTrees = new HashMap<>();
        /**
         * At most one method per verb; a node with an empty map answers every verb with 404.
         */
        private final Map<HttpMethod, ResourceMethod> resMethods = new EnumMap<>(HttpMethod.class);
        /**
         * Set by addSubTree; stays null only for a node never added as a child, such as the root.
         */
        private ResourceTree parent; // the parent, may be null

        private ResourceTree(String pathElement) {
            this.pathElement = pathElement;
        }

        /**
         * Replaces any existing child with the same segment.
         */
        private void addSubTree(ResourceTree subTree) {
            subTrees.put(subTree.pathElement, subTree);
            subTree.parent = this;
        }

        private ResourceTree getSubTreeForPath(String path) {
            return subTrees.get(path);
        }

        private boolean hasSubTrees() {
            return !subTrees.isEmpty();
        }

        /**
         * Builds a slash-led path from the segments above, leaving out the root's empty element.
         * E.g. the root gives "/", its child "orders" gives "/orders", and "{param}" below that
         * gives "/orders/{param}".
         */
        private String getPath() {
            return (parent == resourceTree || this == resourceTree ? "" : parent.getPath()) + "/" + pathElement;
        }
    }
}
