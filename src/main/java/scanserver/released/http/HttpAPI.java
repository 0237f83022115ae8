/*
 * Holds a single process-wide HTTP API. initialize creates an embedded Tomcat server from a
 * Config, registers a monitoring servlet and starts it; get returns that instance afterwards and
 * throws until initialize has succeeded.
 */
package scanserver.released.http;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.jolokia.http.AgentServlet;

public final class HttpAPI {

    private static final Logger logger = LogManager.getLogger(HttpAPI.class);

    private IHttpServer server;
    private static HttpAPI instance;

    private HttpAPI() {
    }

    public static HttpAPI get() {
        if (instance == null) {
            throw new IllegalStateException("Call #initialize first before trying to access the instance");
        }
        return instance;
    }

    public static synchronized HttpAPI initialize(Config config) throws Exception {
        // A second call returns the existing instance and ignores the config passed in.
        if (instance != null) {
            // previously instantiated
            return instance;
        }
        try {
            instance = new HttpAPI();

            final IHttpServer server = new TomcatServer(config);
            instance.server = server;
            server.addServlet("MonitoringServlet", "monitoring", new AgentServlet());
            server.start();
            return instance;

        } catch (Exception e) {
            logger.error("Unable to start the HttpAPI using {} instance", TomcatServer.class.getSimpleName());
            // Clearing the instance lets a later initialize call retry from scratch.
            instance = null;
            throw e;
        }
    }


    /**
     * Connection, thread and SSL keystore settings consumed by TomcatServer.
     */
    interface Config {
        boolean enabled();
        int serverPort();
        String serverContext();
        boolean useSSL();
        boolean clientAuth();
        String sslProtocol();
        int maxThreads();
        String keystoreType();
        String keystoreFile();
        String keystorePass();
        String keyPass();
    }
}
