package scanserver.released.rdpi;

/**
 * Log handed to a release destination (and to its scripts as "log").
 */
public interface ReleaseLog {

	void debug(String message);

	void info(String message);

	void warn(String message);

	void error(String message);

	void error(String message, Throwable t);

	boolean isDebugEnabled();
}
