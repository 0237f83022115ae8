package scanserver.released.rdpi;

/**
 * A release destination plug-in. The release handler configures it once, starts it, calls
 * {@link #release(ReleaseContext)} from up to {@link #getMaxConcurrentThreads()} threads and stops
 * it when the destination changes or the daemon shuts down.
 */
public interface ReleaseDestination {

	void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException;

	int getMaxConcurrentThreads();

	void start() throws LifecycleException;

	void release(ReleaseContext context) throws ReleaseException;

	void stop() throws LifecycleException;
}
