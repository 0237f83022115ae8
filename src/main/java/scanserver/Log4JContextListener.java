package scanserver;

import scanserver.config.Log4JContextListenerBase;

/**
 * Configures Log4J2 for the scan server web app from scanserver.log4j2.properties in its config dir.
 */
public class Log4JContextListener extends Log4JContextListenerBase {

    public Log4JContextListener() {
        super("Scan Server", "scanserver");
    }
}
