/*
 * Wraps each call to the scan server's client API in one HTTP request made by send(). send() joins
 * the path to apiUrl, adds a content type when one is given, and returns the body of any 2xx reply
 * as a string, which several callers turn back into objects with ObjUtils.objFromXml. Login posts
 * the credentials and component info as JSON, and the HttpClient's CookieManager keeps any cookie
 * the server sets, so later calls on the same connector share that session. Non-2xx replies are
 * read as the server's JSON error object where possible, and the global script is cached under the
 * connector's lock.
 */
package scanserver.importd;

import com.owlike.genson.Genson;
import com.owlike.genson.GensonBuilder;
import com.owlike.genson.reflect.VisibilityFilter;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpRequest.BodyPublishers;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.comm.JobInfo;
import scanclient.model.Batch;
import scanclient.model.Job;
import scanclient.model.auth.User;
import scanclient.model.notification.UserNotification;
import scanclient.util.EncryptUtils;
import scanclient.util.ObjUtils;
import scanclient.util.StringUtils;

import daltetec.error.ScanAppErrorCode;
import daltetec.licensing.License;
import daltetec.model.workflow.ProcessImpl;

import scanserver.model.ScanServerException;

/**
 * Client of the scan server's client API (scanserver.clientapi.ClientApi, under
 * &lt;server url&gt;/api/client/) for a client component: its HTTP session (a cookie) lives as long
 * as this connector. Failures come as ScanServerException carrying the server's error code.
 */
public class ServerConnector {

    private static final Logger LOG = LogManager.getLogger(ServerConnector.class);

    /** The error body of the server (RestServlet.ErrorObj). */
    static class ErrorObj {
        /**
         * Genson fills these through field access, so their names must match the keys of the
         * server's JSON error body.
         */
        ScanAppErrorCode errorCode;
        boolean canRetry;
        String message;
    }

    private final ClientComponentInfo componentInfo;
    private final String apiUrl;
    private final String userName;
    private final String password;
    /**
     * One client per connector, so a new connector starts without the session cookie. The 30 s
     * timeout covers only opening the connection; send sets a 10 minute timeout on each request.
     */
    private final HttpClient http = HttpClient.newBuilder().cookieHandler(new CookieManager()).connectTimeout(Duration.ofSeconds(30)).build();
    /**
     * Reads and writes fields, private ones included, rather than getters and setters, and leaves
     * null values out of the JSON; this is what lets ErrorObj be filled without setters.
     */
    private final Genson genson = new GensonBuilder().useMethods(false).useFields(true, VisibilityFilter.PRIVATE).setSkipNull(true).create();
    /**
     * Null means not fetched yet; read and written only under this object's monitor.
     */
    private String globalScript;

    /**
     * @param password the password, encrypted (EncryptUtils) when passwordEncrypted; an empty one
     *                 is taken as it is
     */
    public ServerConnector(ClientComponentInfo componentInfo, String url, String userName, String password, boolean passwordEncrypted) {
        this.componentInfo = componentInfo;
        this.apiUrl = url.replaceAll("/+$", "") + "/api/client/";
        this.userName = userName;
        // Null and empty both become the empty string without going through decryption; otherwise
        // an encrypted password is decrypted once here and the result is what login sends.
        this.password = StringUtils.nullOrEmpty(password) ? "" : passwordEncrypted ? EncryptUtils.decryptString(password) : password;
    }

    public User loginClientComponent() throws ScanServerException {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("userName", userName);
        body.put("password", password);
        body.put("componentInfo", componentInfo);
        // The request is JSON but the reply is XML, rebuilt by ObjUtils; a reply of another type
        // fails at this cast with ClassCastException.
        User user = (User) fromXml(send("POST", "component/login", "application/json", BodyPublishers.ofString(genson.serialize(body))));
        LOG.debug("Logged in to {} as {}", apiUrl, userName);
        return user;
    }

    public void logoutClientComponent() throws ScanServerException {
        send("POST", "component/logout", "text/plain", null);
    }

    @SuppressWarnings("unchecked")
    public List<UserNotification> sendHeartbeat() throws ScanServerException {
        return (List<UserNotification>) fromXml(send("GET", "component/heartbeat", null, null));
    }

    public Properties getImportdProperties() throws ScanServerException {
        Properties props = new Properties();
        try {
            // StringReader parses the already decoded UTF-8 text, so the ISO-8859-1 decoding of
            // load(InputStream) never applies.
            props.load(new StringReader(send("GET", "component/importdproperties", null, null)));
        } catch (IOException ex) {
            throw new ScanServerException("Invalid importd properties", ex);
        }
        return props;
    }

    /** The global script, fetched once until {@link #clearGlobalScript()}. */
    public synchronized String getGlobalScript() throws ScanServerException {
        // Check and fetch happen under the lock, so concurrent callers cause at most one request;
        // a failed request leaves the cache null, and the next call tries again.
        if (globalScript == null) {
            globalScript = send("GET", "component/globalscript", null, null);
        }
        return globalScript;
    }

    public synchronized void clearGlobalScript() {
        globalScript = null;
    }

    public License getLicense() throws ScanServerException {
        return (License) fromXml(send("GET", "component/license", null, null));
    }

    @SuppressWarnings("unchecked")
    public List<JobInfo> getPublishedJobsInfo() throws ScanServerException {
        return (List<JobInfo>) fromXml(send("GET", "jobs/published", null, null));
    }

    /** @return the newest published job of the name, or null for no name */
    public Job getJobByName(String name) throws ScanServerException {
        if (name == null) {
            return null;
        }
        // URLEncoder encodes for forms and turns spaces into '+', so they are replaced with %20 to
        // make a path segment, e.g. "Invoice A/B" becomes "Invoice%20A%2FB".
        return (Job) fromXml(send("GET", "jobs/name/" + URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"), null, null));
    }

    public Job getJobByInstanceId(long instanceId) throws ScanServerException {
        return (Job) fromXml(send("GET", "jobs/instance/" + instanceId, null, null));
    }

    public ProcessImpl startBatchTransaction(long jobId) throws ScanServerException {
        // The returned process's id builds the transactions/<id>/ paths of uploadFile,
        // saveBatchAndCommitTransaction and rollbackBatchTransaction.
        return (ProcessImpl) fromXml(send("POST", "transactions/job/" + jobId, "text/plain", null));
    }

    public void uploadFile(ProcessImpl process, File file, String fileName) throws ScanServerException {
        try {
            // BodyPublishers.ofFile throws FileNotFoundException before any request when the file
            // is missing. The name goes into the query form-encoded, so its spaces arrive as '+'.
            send("POST", "transactions/" + process.getId() + "/file?name=" + URLEncoder.encode(fileName, StandardCharsets.UTF_8),
                    "application/octet-stream", BodyPublishers.ofFile(file.toPath()));
        } catch (FileNotFoundException ex) {
            throw new ScanServerException("Cannot read " + file, ex);
        }
    }

    /** @return the id of the saved batch */
    public long saveBatchAndCommitTransaction(Batch batch, ProcessImpl process) throws ScanServerException {
        // The reply body is the new batch id as text, trimmed before parsing; a non-numeric reply
        // throws NumberFormatException.
        return Long.parseLong(send("POST", "transactions/" + process.getId() + "/commit", "application/xml",
                BodyPublishers.ofString(ObjUtils.objToXml(batch), StandardCharsets.UTF_8)).trim());
    }

    public void rollbackBatchTransaction(ProcessImpl process) throws ScanServerException {
        send("POST", "transactions/" + process.getId() + "/rollback", "text/plain", null);
    }

    private static Object fromXml(String xml) {
        return ObjUtils.objFromXml(xml);
    }

    private String send(String method, String path, String contentType, BodyPublisher body) throws ScanServerException {
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create(apiUrl + path)).timeout(Duration.ofMinutes(10))
                .method(method, body != null ? body : BodyPublishers.noBody());
        if (contentType != null) {
            rb.header("Content-Type", contentType);
        }
        HttpResponse<String> resp;
        try {
            resp = http.send(rb.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException ex) {
            // Network failures, timeouts included (HttpTimeoutException is an IOException), are
            // marked retryable with COMMUNICATION_ERROR; the plain HTTP errors below pass false.
            throw new ScanServerException("Cannot reach the server at " + apiUrl + ": " + ex, ex, true, null, ScanAppErrorCode.COMMUNICATION_ERROR);
        } catch (InterruptedException ex) {
            // Catching InterruptedException cleared the thread's interrupt flag, so it is set
            // again for the caller to see.
            Thread.currentThread().interrupt();
            throw new ScanServerException("Interrupted while calling the server", ex);
        }
        // Any 2xx status counts as success, e.g. 204 (204 / 100 == 2), and its possibly empty body
        // is returned.
        if (resp.statusCode() / 100 == 2) {
            return resp.body();
        }
        ErrorObj err = null;
        try {
            // A body that is not JSON, such as an HTML error page, makes Genson throw, and err
            // then stays null.
            err = genson.deserialize(resp.body(), ErrorObj.class);
        } catch (RuntimeException ex) {
            // not an error object of the API
        }
        // Without a server error code the failure becomes a non-retryable HTTP_ERROR with status
        // and raw body, e.g. "GET jobs/published: HTTP 404 <html>...".
        if (err == null || err.errorCode == null) {
            throw new ScanServerException(String.format("%s %s: HTTP %d %s", method, path, resp.statusCode(), resp.body()),
                    null, false, null, ScanAppErrorCode.HTTP_ERROR);
        }
        throw new ScanServerException(err.message, null, err.canRetry, null, err.errorCode);
    }
}
