package scanserver.util;

import com.jolbox.bonecp.BoneCPDataSource;

import java.io.Closeable;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.datasource.DelegatingDataSource;

import daltetec.util.SafeMethods;

/**
 * A DataSource decorator that makes initialization jobs wait for the underlying DataSource to go online.
 * The decorator behaves exactly like the underlying DataSource (this class extends DelegatingDataSource) except
 * that it maintains a set of InitJobs that are executed at initialization time once a Connection can be acquired
 * successfully.
 */
public class OfflineDataSource extends DelegatingDataSource implements Closeable {
    private final static Logger LOG = LogManager.getLogger(OfflineDataSource.class);
    private final List<InitJob> initJobs = new ArrayList<>();
    private final int retrySecs;
    private final int retryCount;
    /**
     * Set at the start of goOnline, after which addInitJob and a second goOnline throw. It is
     * cleared only when every connection attempt fails.
     */
    private boolean hasGoneOnline = false;

    public OfflineDataSource(DataSource target) {
        super(target);
        retrySecs = 30;
        // Retry every 30 seconds, practically without bound (Integer.MAX_VALUE attempts).
        retryCount = Integer.MAX_VALUE;
    }

    public OfflineDataSource(DataSource target, int retrySecs) {
        super(target);
        this.retrySecs = retrySecs;
        retryCount = Integer.MAX_VALUE;
    }

    public OfflineDataSource(DataSource target, int retrySecs, int retryCount) {
        super(target);
        this.retrySecs = retrySecs;
        this.retryCount = retryCount;
    }

    /**
     * Adds an InitJob to this OfflineDataSource. This method <strong>MUST</strong> be invoked before method goOnline(boolean).
     */
    public void addInitJob(OfflineDataSource.InitJob initJob) {
        if (hasGoneOnline) throw new RuntimeException("All initJobs MUST be added to the OfflineDataSource BEFORE it goes online!");
        initJobs.add(initJob);
    }

    /**
     * Initializes this OfflineDataSource by attempting to get a Connection from the underlying DataSource: when successful, sequentially runs
     * all the InitJobs registered by addInitJob(InitJob), otherwise it retries periodically according to the configured
     * retrySecs and retryCount. Successful or failed initialization is logged with the appropriate logging level.
     * This method <strong>MUST</strong> be invoked once it's certain that all initJobs have been added to this OfflineDataSource,
     * otherwise an Exception is thrown.
     * @param wait if true, the initialization job is performed in the current thread and execution is blocked until it terminates, either
     *             successfully or with failure. This <strong>MUST</strong> be true if some other initialization job depends upon this
     *             OfflineDataSource being successfully initialized. When false, the initialization job 
     *             is performed in a brand new daemon thread. In this case the only way to check if everything went well should be to query
     *             the log files.
     */
    public void goOnline(boolean wait) {
        if (hasGoneOnline) throw new RuntimeException("Duplicate call to goOnline() check your code!!");
        hasGoneOnline = true;
        // With no jobs, no connection is attempted, and the flag stays set.
        if (initJobs.isEmpty()) {
            LOG.warn("No initJobs to run!!");
            return;
        }
        Runnable task = new Runnable() {
            @Override
            public void run() {
                boolean connected = false;
                SQLException connectionException = null;
                // Each attempt opens and closes a connection only to probe availability. With
                // retryCount <= 0 no attempt is made and the run fails at once.
                for (int i = 0; i < retryCount; i++) {
                    try {
                        Connection conn = getConnection();
                        SafeMethods.close(conn);
                        LOG.info("Underlying DataSource is ONLINE, will run initJobs.");
                        connected = true;
                        break;
                    } catch (SQLException ex) {
                        LOG.warn("Could not acquire a Connection from the underlying DataSource, will defer for " + retrySecs + " seconds. Caught exception is:", ex);
                        connectionException = ex;
                        try {
                            // Seconds to milliseconds, e.g. 30 -> 30000. An interrupt only
                            // shortens the current wait, and attempts continue.
                            Thread.sleep(retrySecs * 1000);
                        } catch(InterruptedException e) {
                            //do nothing
                        }
                    }
                }
                if (!connected) {
                    //no point in continuing
                    LOG.error("Failed to acquire a Connection from the underlying DataSource with exception: ", connectionException);
                    LOG.error("Aborting connection attempts");
                    // Clearing the flag lets jobs be added and goOnline be called again after a
                    // failed run.
                    hasGoneOnline = false;
                    // When wait is false, this ends the background thread and shows only in the
                    // log.
                    throw new RuntimeException(connectionException);
                }

                // Jobs run in registration order. The first failing job stops the rest, and the
                // flag stays set, so goOnline cannot be repeated.
                for(InitJob ij : initJobs) {
                    LOG.debug("Running initJob '" + ij.name + "'");
                    try {
                        ij.runnable.run();
                    } catch(Throwable t) {
                        LOG.error(String.format("Error while running initJob '%s', INITIALIZATION INCOMPLETE!", ij.name), t);
                        // RuntimeExceptions are rethrown unchanged. Checked exceptions and Errors
                        // are wrapped.
                        throw (t instanceof RuntimeException) ? (RuntimeException) t : new RuntimeException(t);
                    }
                }
                LOG.info("Finished running initJobs");
                if (!wait) LOG.info("Asynchronous initialization completed");
            }
        };
        if (wait) {
            task.run();
        } else {
            Thread bgt = new Thread(task, "OfflineDataSource Thread");
            // A daemon thread does not keep the JVM alive, so shutdown can cut initialization
            // short.
            bgt.setDaemon(true);
            bgt.start();
        }
    }

    @Override
    public void close() {
        // Pool types with their own close are matched before the generic Closeable case. Any other
        // target is left open.
        DataSource ds = getTargetDataSource();
        if (ds instanceof BoneCPDataSource) {
            ((BoneCPDataSource) ds).close();
        } else if (ds instanceof BoneCPDelegatingDataSource) {
            ((BoneCPDelegatingDataSource) ds).close();
        } else if (ds instanceof Closeable) {
            try {
                ((Closeable) ds).close();
            } catch (IOException ex) {
                LOG.warn("Error while closing datasource", ex);
            }
        }
    }


    /**
     * Represents an initialization job for which the current OfflineDataSource has to wait before running.
     */
    public static class InitJob {
        private final Runnable runnable;
        private final String name;

        public InitJob(Runnable runnable, String name) {
            this.runnable = runnable;
            this.name = name;
        }
    }
}
