package scanserver.clientapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.catalina.Context;
import org.apache.catalina.startup.Tomcat;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import daltetec.error.ScanAppErrorCode;

import scanserver.ExceptionBuilder;
import scanserver.HttpException;

/**
 * RestServlet in Tomcat, as web.xml maps it: dispatch with path parameters and the error path the
 * client API relies on (error codes, 401 with its challenge, content-type check).
 */
class RestServletTest {

    /**
     * "/t" follows the namespace in the URL, so echo is reached at /api/test/t/echo/{id}.
     */
    @Path("/t")
    public static class Res {
        @GET
        @Path("echo/{id}")
        public void echo(RestCallContext ctx) throws Exception {
            // The path parameter is parsed as a long and incremented, so echo/41 must answer with
            // id 42, showing it was parsed and not copied.
            ctx.setReturnObject(Collections.singletonMap("id", ctx.getParameterAsLong("id") + 1));
        }

        @POST
        @Path("json")
        @Consumes("application/json")
        public void json(RestCallContext ctx) throws Exception {
            // Returns the raw request body; the test expects to get back exactly what it sent.
            ctx.setReturnObject(ctx.readPayloadAsString());
        }

        @GET
        @Path("session")
        public void session(RestCallContext ctx) throws Exception {
            // INVALID_SESSION is expected to come back as status 401 with the code's name in the
            // body.
            throw new ExceptionBuilder().errorCode(ScanAppErrorCode.INVALID_SESSION).message("No client component logged in").buildChecked();
        }

        @GET
        @Path("login")
        public void login(RestCallContext ctx) throws Exception {
            // A plain HttpException with 401; the test expects the WWW-Authenticate challenge
            // header and OTHER_ERROR in the body.
            throw new HttpException("Invalid user name or password", 401);
        }

        @GET
        @Path("wrapped")
        public void wrapped(RestCallContext ctx) throws Exception {
            // The InvocationTargetException built from a cause has no message of its own, so the
            // error text should read "Upload failed", then "disk full" from the IOException below
            // it.
            throw new ExceptionBuilder().errorCode(ScanAppErrorCode.OTHER_ERROR).message("Upload failed")
                    .cause(new InvocationTargetException(new IOException("disk full"))).buildChecked();
        }
    }

    private static Tomcat tomcat;
    private static final HttpClient http = HttpClient.newHttpClient();

    @BeforeAll
    static void start() throws Exception {
        tomcat = new Tomcat();
        tomcat.setBaseDir(Files.createTempDirectory("t_webapp_rest").toString());
        // Port 0 lets the OS pick a free port; getConnector creates the default connector, without
        // which Tomcat would start without listening.
        tomcat.setPort(0);
        tomcat.getConnector();
        // Root context path with no document base, since the servlet is added in code.
        Context ctx = tomcat.addContext("", null);
        Tomcat.addServlet(ctx, "rest", new RestServlet());
        ctx.addServletMappingDecoded("/api/*", "rest");
        // The API is registered on RestServlet before Tomcat starts, so the first request already
        // finds the namespace.
        RestServlet.addRestApi(new RestApi() {
            public String getNameSpace() { return "test"; }
            public Iterable<Class<?>> getResourceClasses() { return Arrays.asList(Res.class); }
            public Object getInstanceForResourceClass(Class<?> c) { return null; }
        });
        tomcat.start();
    }

    @AfterAll
    static void stop() throws Exception {
        tomcat.stop();
        tomcat.destroy();
    }

    private static HttpResponse<String> call(String method, String path, String contentType, String body) throws Exception {
        // The real port is read from the connector on each call because port 0 was asked for.
        HttpRequest.Builder rb = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/api/test/t/" + path))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body));
        if (contentType != null) {
            rb.header("Content-Type", contentType);
        }
        return http.send(rb.build(), HttpResponse.BodyHandlers.ofString());
    }

    @Test
    void dispatchesWithPathParametersAndPayload() throws Exception {
        HttpResponse<String> resp = call("GET", "echo/41", null, null);
        assertEquals(200, resp.statusCode());
        // Whitespace is stripped so the check does not depend on how the JSON is formatted.
        assertTrue(resp.body().replaceAll("\\s", "").contains("\"id\":42"), resp.body());
        // A charset parameter after application/json must still match
        // @Consumes("application/json").
        resp = call("POST", "json", "application/json; charset=UTF-8", "{\"a\":1}");
        assertEquals("{\"a\":1}", resp.body());
    }

    @Test
    void errorsCarryStatusAndErrorCode() throws Exception {
        HttpResponse<String> resp = call("GET", "session", null, null);
        assertEquals(401, resp.statusCode());
        assertTrue(resp.body().contains("\"INVALID_SESSION\""), resp.body());

        resp = call("GET", "login", null, null);
        assertEquals(401, resp.statusCode());
        assertEquals("LoginCredentials realm=\"rest\"", resp.headers().firstValue("WWW-Authenticate").orElse(null));
        assertTrue(resp.body().contains("\"OTHER_ERROR\"") && resp.body().contains("Invalid user name or password"), resp.body());

        // text/plain does not match the json method's @Consumes, giving 415 with the generic
        // HTTP_ERROR code.
        resp = call("POST", "json", "text/plain", "x");
        assertEquals(415, resp.statusCode());
        assertTrue(resp.body().contains("\"HTTP_ERROR\""), resp.body());

        // A path that no resource matches answers 400 here, not 404.
        assertEquals(400, call("GET", "nothing/here", null, null).statusCode());
    }

    @Test
    void causeWithoutMessageIsSkippedInTheErrorMessage() throws Exception {
        HttpResponse<String> resp = call("GET", "wrapped", null, null);
        assertEquals(ScanAppErrorCode.OTHER_ERROR.statusCode, resp.statusCode());
        // The \n in the expected text is the JSON escape of the newline between the message and
        // the cause's message.
        assertTrue(resp.body().contains("Upload failed\\ndisk full"), resp.body());
    }

    @Test
    void servletRootIsAnUnsupportedEndpoint() throws Exception {
        // The bare servlet path, with no namespace after it.
        HttpResponse<String> resp = http.send(HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/api")).build(),
                HttpResponse.BodyHandlers.ofString());
        assertEquals(400, resp.statusCode());
        assertTrue(resp.body().contains("\"HTTP_ERROR\""), resp.body());
    }
}
