/*
 * Adapts the ReleaseLog interface to Log4j by forwarding each call unchanged to a logger looked up
 * by name, so release destinations write into the normal logging configuration.
 */
package scanserver.released;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanserver.released.rdpi.ReleaseLog;

/**
 * The {@link ReleaseLog} given to release destinations: a Log4j logger of the given name.
 */
public class ReleaseLogger implements ReleaseLog {

	private final Logger logger;

	public ReleaseLogger(String loggerName) {
		// Looked up once per instance; Log4j hands back the same logger for the same name.
		logger = LogManager.getLogger(loggerName);
	}

	@Override
	public void debug(String message) {
		logger.debug(message);
	}

	@Override
	public void info(String message) {
		logger.info(message);
	}

	@Override
	public void warn(String message) {
		logger.warn(message);
	}

	@Override
	public void error(String message) {
		logger.error(message);
	}

	@Override
	public void error(String message, Throwable t) {
		logger.error(message, t);
	}

	@Override
	public boolean isDebugEnabled() {
		// Lets callers skip building costly debug messages when debug output is off.
		return logger.isDebugEnabled();
	}
}
