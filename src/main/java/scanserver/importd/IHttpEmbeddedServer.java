package scanserver.importd;

import java.util.Map;

import javax.servlet.Servlet;

/**
 * A document source that takes its input over HTTP: the daemon's embedded Tomcat serves its
 * servlets.
 */
public interface IHttpEmbeddedServer {

	/**
	 * @return each servlet with its URL patterns
	 */
	Map<Servlet, String[]> getServletMappings();
}
