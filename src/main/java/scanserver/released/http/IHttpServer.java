/*
 * Minimal embedded HTTP server contract: register servlets or request handlers under a path, then
 * start the server.
 */
package scanserver.released.http;

import java.util.function.BiConsumer;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

interface IHttpServer {

    void addEndpoint(final String servletName, final String path, final BiConsumer<HttpServletRequest, HttpServletResponse> handler);

    void addServlet(final String servletName, final String servletPath, final HttpServlet servlet);

    void start() throws Exception;

}
