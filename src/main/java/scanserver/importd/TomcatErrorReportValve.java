package scanserver.importd;

import scanserver.released.http.TomcatServer;

/**
 * The error pages of the daemon's embedded Tomcat: status and message only, no report or server
 * information.
 */
public class TomcatErrorReportValve extends TomcatServer.ErrorReportValve {

	public TomcatErrorReportValve() {
		serviceName = "Import Service";
	}
}
