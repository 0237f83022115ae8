/*
 * Starts the release daemon's HTTP API and database monitoring in the test process against a
 * freshly installed database. It then calls the monitor's MBean through JSON requests posted to
 * the monitoring URL. The test installs the database and Hibernate, stores a release instance, and
 * writes a copy of the shipped HTTP properties with the server switched on at a free port. HttpAPI
 * is initialized before Monitoring. exec wraps post for operation calls, and cleanUp shuts
 * Hibernate down, drops the database and deletes the temporary folder.
 */
package scanserver.released.monitoring;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import scanserver.TestDatabases;
import scanserver.model.ReleaseInstance;
import scanserver.released.http.HttpAPI;
import scanserver.released.http.HttpServerConfig;
import scanserver.util.hibernate.ComponentInstanceUtil;
import scanserver.util.hibernate.HibernateUtil;

/**
 * The release daemon's monitoring as Main starts it: released.http.properties of the home folder
 * switched on, the HTTP server with Jolokia, then the database monitor, on a database made by the DB
 * tooling (create_everything, initialize). Its operations answer through the monitoring URL.
 */
class MonitoringHttpTest {

    // the build's process id keeps builds of several worktrees apart
    private static final String DB = "t_release_monitoring_" + ProcessHandle.current().pid();
    /**
     * Object name of the database monitor that every exec request targets.
     */
    private static final String MBEAN = "export.scanserver.released.monitoring:type=database,name=database-monitor";
    private static File base;

    @Test
    void monitoringUrlAnswersWithTheDatabaseMonitor() throws Exception {
        base = Files.createTempDirectory(DB).toFile();
        TestDatabases.install(base, DB);
        TestDatabases.initHibernate(base);
        String instUuid = UUID.randomUUID().toString();
        // Monitoring is initialized with this instance's UUID, so the instance is stored first. It
        // is also the one ComponentInstances row the row-count check below expects.
        ComponentInstanceUtil.saveOrUpdateComponentInstance(new ReleaseInstance(instUuid, "r1", "r1", base.getPath(), ""));

        // Binding port 0 lets the system pick a free port; the socket is closed right away so the
        // HTTP server can bind that port.
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        File home = new File(base, "released");
        home.mkdirs();
        File httpProps = new File(home, "released.http.properties");
        // Both replacements are literal text matches: if the shipped file spells either setting
        // differently, the copy keeps its original value for it.
        Files.writeString(httpProps.toPath(), Files.readString(new File("released/released.http.properties").toPath())
                .replace("http.enabled=false", "http.enabled=true").replace("http.port=8085", "http.port=" + port));
        // as Main.startAsync does
        HttpServerConfig httpServerConfig = new HttpServerConfig(httpProps);
        if (httpServerConfig.enabled()) {
            HttpAPI.initialize(httpServerConfig);
        }
        Monitoring.initialize(instUuid);

        String url = "http://127.0.0.1:" + port + "/export/monitoring";
        // Jolokia answers carry the operation's return value under "value".
        assertEquals(1, exec(url, "checkTableRowCount", "ComponentInstances").get("value").getAsInt());
        // a name that is no plain table name is refused, not run
        assertEquals(-1, exec(url, "checkTableRowCount", "ComponentInstances; drop table Jobs").get("value").getAsInt());
        // "status" is the Jolokia status of the request, 200 when the operation ran, whatever it
        // returned.
        assertEquals(200, exec(url, "checkConnectivity").get("status").getAsInt());
        // A read request on the monitor's timer metric; the full response becomes the failure
        // message if Count is not 1.
        JsonObject timer = post(url, Map.of("type", "read", "mbean", "metrics:name=databasemonitorTimer,type=timers", "attribute", "Count"));
        assertEquals(1, timer.get("value").getAsLong(), timer.toString());
    }

    /**
     * The varargs become the JSON "arguments" list, which is empty when none are given.
     */
    private static JsonObject exec(String url, String operation, Object... args) throws Exception {
        return post(url, Map.of("type", "exec", "mbean", MBEAN, "operation", operation, "arguments", List.of(args)));
    }

    /**
     * Each call builds a new client, fails the test with the body as message unless the HTTP
     * status is 200, and parses the body as a JsonObject.
     */
    private static JsonObject post(String url, Map<String, Object> request) throws Exception {
        HttpResponse<String> resp = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url))
                .POST(HttpRequest.BodyPublishers.ofString(new Gson().toJson(request))).build(), HttpResponse.BodyHandlers.ofString());
        assertEquals(200, resp.statusCode(), resp.body());
        return new Gson().fromJson(resp.body(), JsonObject.class);
    }

    /**
     * Hibernate is shut down first so no pooled connection is still open on the database being
     * dropped; deleteQuietly ignores failures.
     */
    @AfterAll
    static void cleanUp() throws Exception {
        HibernateUtil.shutdown();
        TestDatabases.drop(DB);
        FileUtils.deleteQuietly(base);
    }
}
