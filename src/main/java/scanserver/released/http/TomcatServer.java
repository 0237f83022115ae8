/*
 * Builds an embedded Tomcat from an HttpAPI.Config: one connector with optional SSL, a single
 * context at the configured path, and an error valve that renders short escaped HTML pages.
 * Servlets and handlers registered here are mapped under that context, and start launches the
 * server.
 */
package scanserver.released.http;

import java.io.File;
import java.net.URISyntaxException;
import java.util.StringJoiner;
import java.util.function.BiConsumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.Response;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.tomcat.util.security.Escape;

public class TomcatServer implements IHttpServer {

    private static final Logger logger = LogManager.getLogger(TomcatServer.class);

    private Tomcat tomcat = new Tomcat();
    private Context tomcatContext;
    private String tomcatContextPath;

    public TomcatServer(final HttpAPI.Config config) throws URISyntaxException {
        tomcat.setBaseDir(new File("tomcat").getAbsolutePath()); // in the working folder: a jar has no "." resource
        tomcat.setPort(config.serverPort());
        final Connector connector = tomcat.getConnector();
        // The connector reports "Export" as its server name.
        connector.setProperty("server", "Export");
        connector.setProperty("protocol", "HTTP/1.1");

        // The connector uses Tomcat's APR-based protocol class, which needs Tomcat's native
        // library at runtime.
        connector.setProperty("protocol", "org.apache.coyote.http11.Http11AprProtocol");
        connector.setProperty("maxThreads", ""+config.maxThreads());

        // SSL properties are set only when enabled; clientAuth and the keystore settings come
        // straight from the config.
        if (config.useSSL()) {
            logger.info("Http Server is using SSL");
            connector.setSecure(true);
            connector.setScheme("https");
            connector.setProperty("SSLEnabled", "true");
            connector.setProperty("SSLEngine", "on");
            connector.setProperty("clientAuth", ""+config.clientAuth());
            connector.setProperty("sslProtocol", config.sslProtocol());
            connector.setProperty("keystoreType", config.keystoreType());
            connector.setProperty("keystoreFile", config.keystoreFile());
            connector.setProperty("keystorePass", config.keystorePass());
            connector.setProperty("keyPass", config.keyPass());
        }

        ((StandardHost)tomcat.getHost()).setErrorReportValveClass(ErrorReportValve.class.getName());

        // Example: "export" becomes "/export", while "/api" is kept as is.
        this.tomcatContextPath = config.serverContext().startsWith("/")  ? config.serverContext() : "/" + config.serverContext();
        // The context's document base is the process working directory.
        final String docBase = new File(".").getAbsolutePath();
        tomcatContext = tomcat.addContext(tomcatContextPath, docBase);
    }

    @Override
    public void addEndpoint(final String servletName, final String path, final BiConsumer<HttpServletRequest, HttpServletResponse> handler) {
        // Every HTTP method reaches the handler through service, so the handler must dispatch on
        // the request method itself.
        tomcat.addServlet(tomcatContextPath, servletName, new HttpServlet() {
            @Override
            protected void service(HttpServletRequest req, HttpServletResponse resp) {
                handler.accept(req, resp);
            }
        });
        // Paths are relative to the context; path "status" under "/export" serves
        // "/export/status/...".
        tomcatContext.addServletMappingDecoded(String.format("/%s/*", path), servletName);
    }

    @Override
    public void addServlet(final String servletName, final String servletPath, final HttpServlet servlet) {
        tomcat.addServlet(tomcatContextPath, servletName, servlet);
        tomcatContext.addServletMappingDecoded(String.format("/%s/*", servletPath), servletName);
    }

    @Override
    public void start() throws Exception {
        try {
            tomcat.start();
        } catch (LifecycleException e) {
            // Tomcat's checked LifecycleException is wrapped in a plain Exception to match the
            // interface.
            throw new Exception(e);
        }

    }

    /**
     * Registered on the host in the constructor to replace Tomcat's default error page, with
     * report details and server info turned off.
     */
    public static class ErrorReportValve extends org.apache.catalina.valves.ErrorReportValve {

        /** The title of the error pages. */
        protected String serviceName = "Export Service";

        public ErrorReportValve() {
            setShowReport(false);
            setShowServerInfo(false);
        }

        /**
         * Joins the response message and the exception message with a blank line and escapes them
         * as HTML; a 404 with message "Not found" gets the title "Export Service - 404".
         */
        protected void report(Request request, Response response, Throwable throwable) {
            final StringJoiner joiner = new StringJoiner("\n\n");
            if (response.getMessage() != null) {
                joiner.add(response.getMessage());
            }
            if (throwable != null) {
                joiner.add("Exception: " + throwable.getMessage());
            }
            final String html = String.format("<html><title>%s - %d</title><body><strong>%s</strong></body></html>",
                    serviceName, response.getStatus(), Escape.htmlElementContent(joiner.toString()));
            // Any failure while writing the page is ignored, so error rendering never throws.
            try {
                response.getWriter().print(html);
                response.finishResponse();
            } catch (Throwable ignored) {
            }
        }
    }
}
