/*
 * Releases the document trees of workflow processes to configured destinations. A singleton daemon
 * polls the database for processes waiting at the release activity and claims each one through the
 * workflow engine. For each claimed node it persists a NodeReleaseRun and one ItemReleaseRun per
 * releasable item, then passes every item to the ReleaseHandler of its next destination. Handlers
 * call back into processItemRun or processItemRunError, which either move the item on to its next
 * destination or, after the node's last item, finish or fail the process. The nodeRuns map of
 * in-flight nodes is shared by the polling thread and the handler callbacks, and it limits how
 * many nodes run at once. Call initialize first, then setReleaseInstanceInfo, then
 * startPollingForBatches.
 */
package scanserver.released;

import com.miriria.workflow.InvokingActor;
import com.miriria.workflow.Process.StepState;
import com.miriria.workflow.WorkflowEngine;

import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.function.BiFunction;

import javax.persistence.OptimisticLockException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.ScrollMode;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.model.index.IndexClass;
import scanclient.model.index.IndexClassReleaseConf;

import daltetec.classloader.CustomClassLoader;
import daltetec.classloader.CustomClassLoaderUtils;
import daltetec.model.release.ItemReleaseRun;
import daltetec.model.release.NodeReleaseRun;
import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.workflow.ExportStepConfiguration;
import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.SystemSecurityContext;
import daltetec.util.Errors;
import daltetec.util.SafeMethods;

import scanserver.model.ReleaseInstance;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseException;
import scanserver.stats.StatsDelegate;
import scanserver.util.PersistenceUtil;
import scanserver.util.hibernate.DbType;
import scanserver.util.hibernate.HbHelpers;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.util.hibernate.Interceptors;
import scanserver.workflow.WorkflowEngineImpl;

/**
 * Holds the only daemon instance, the per-destination handler registry and the table of nodes
 * being released; the polling thread and the handler callback threads use all three at once.
 */
public class ReleaseDaemon {
    private static final Logger LOG = LogManager.getLogger(ReleaseDaemon.class);

    /**
     * Assigned once, under the class lock, in initialize; instance() and isInitialized() read it
     * without that lock.
     */
    private static ReleaseDaemon instance = null;

    /**
     * Only INITED allows new release work: findAndReleaseBatches, resumeLockedBatches,
     * startNodeRelease and the next-destination step of processItemRun throw
     * ReleaseDaemonStoppingException in any other state.
     */
    private enum State { INITED, STOPPING, STOPPED }

    /**
     * Checked for existence, directory type and readability in the constructor, handed to the
     * workflow engine, and set on every item context before it is dispatched.
     */
    private final File imageDir;
    /**
     * One entry per destination; lookups rely on ReleaseDestination's equals and hashCode. Guarded
     * by synchronizing on the map itself, while each entry's handler is guarded by the entry's own
     * monitor.
     */
    private final Map<ReleaseDestination, ReleaseHandlerEntry> handlers;
    /**
     * Maps a release node id to the entry for the release in progress; its size is compared with
     * maxBatchCount and lowBatchCount. Guarded by synchronizing on the map; entries are removed
     * only through discardNodeRun or the ghost cleanup.
     */
    private final Map<Long, NodeRunEntry> nodeRuns;
    /**
     * A positive value caps retries of a failed node; a configured value of zero or less is stored
     * as -1, which leaves attempts unlimited.
     */
    private final int maxAttempts;
    /**
     * Upper bound on concurrently released nodes; 100 when the configured value is not positive.
     */
    private final int maxBatchCount;
    /**
     * Polling only runs its query while the in-flight count is at or below this value, so that
     * nodes are loaded in bursts rather than one at a time.
     */
    private final int lowBatchCount;
    /**
     * Seconds between polls; the constructor rejects values below 10.
     */
    private final int batchPollingInterval;
    /**
     * Monitor for batchPollingThread, keepBatchPolling and shouldPollEarly, and the object the
     * polling thread and stopPolling wait on.
     */
    private final Object pollingMutex = new Object();
    private final WorkflowEngineImpl wflowEngine;
    /**
     * Only assigned in ReleaseDActor.register; used as the actor identity in every workflow engine
     * call and in the query for processes this instance had already locked.
     */
    private String actorId;
    private Thread batchPollingThread = null;
    /**
     * Cleared by stopPolling; the polling thread checks it after each wait and exits once it is
     * false.
     */
    private boolean keepBatchPolling = false;
    /**
     * Set by notifyPollingThread so that the polling thread's wait ends before the interval runs
     * out; the polling thread clears it after waking.
     */
    private boolean shouldPollEarly = false;
    private ReleaseInstance relInfo;
    /**
     * Volatile because it is written by the thread calling shutdown and read by the polling and
     * handler threads.
     */
    private volatile State state;
    /**
     * Optional observer; every call to it is wrapped so that a failing listener never affects a
     * release.
     */
    private ReleaseListener lsnr = null;
    /**
     * When true, processItemRun persists each item's audit records before clearing them; otherwise
     * they are only cleared.
     */
    private boolean statsEnabled = false;
    /**
     * Replaced in the constructor by the configured list; when the list is empty, the polling
     * query does not filter on job name.
     */
    private List<String> jobWhiteList = new ArrayList<>();

    /**
     * Returns the live list of extlib class loaders, not a copy.
     */
    public List<CustomClassLoader> getDestClassLoaders() {
        return dstsCLs;
    }
    /**
     * Built in the constructor from the extlib directory; every destination plugin class is loaded
     * through these loaders.
     */
    private List<CustomClassLoader> dstsCLs = new ArrayList<>();

    /**
     * Validates the configuration, registers the release actor with a new workflow engine and
     * prepares the plugin class loaders; any invalid setting aborts construction, so no instance
     * is published.
     */
    private ReleaseDaemon(File batchStoragePath) throws ReleaseException {
        Main.IReleaseConfig appConfig = Main.getConfig();

        // The directory must exist, be a directory and be readable, or a ReleaseException is
        // thrown.
        this.imageDir = batchStoragePath;
        if (!imageDir.exists() || !imageDir.isDirectory() || !imageDir.canRead())
            throw new ReleaseException("Specified Page Image directory is not accessible: " +
                                           imageDir.getAbsolutePath());

        // For example, a configured 0 or -5 becomes -1 (no limit), while 3 allows three attempts.
        int value = appConfig.getReleasedBatchReleaseMaxAttempts();
        if (value <= 0) value = -1;
        this.maxAttempts = value;

        this.batchPollingInterval = appConfig.getReleasedBatchPollingInterval();

        if (this.batchPollingInterval <= 0)
            throw new ReleaseException("Invalid value for property " +
                "released.batch.polling.interval: " + this.batchPollingInterval);

        // Passes the positive check above but still fails here for values 1 to 9.
        if (this.batchPollingInterval < 10)
            throw new ReleaseException("Property " +
                "released.batch.polling.interval cannot be less than 10 sec");

        LOG.info("Using polling interval {} sec", this.batchPollingInterval);

        int bmc = appConfig.getReleasedBatchMaxCount();
        // For example, a configured 0 gives 100, and 250 gives 250.
        this.maxBatchCount = (bmc > 0 ? bmc : 100);
        LOG.info("Maximum number of processes being exported is {}", this.maxBatchCount);

        // When unset it defaults to half the maximum (100 gives 50, integer division); a value
        // equal to or above the maximum is rejected with IllegalArgumentException rather than
        // ReleaseException.
        int queuelowCount = appConfig.getReleasedQueueLowCount();
        if (queuelowCount <= 0)
            queuelowCount = (this.maxBatchCount / 2);
        else if (queuelowCount >= this.maxBatchCount)
            throw new IllegalArgumentException(String.format(
                "Value must be less than %s=%s",
                "released.batch.max.count", this.maxBatchCount));
        this.lowBatchCount = queuelowCount;
        LOG.info("Low threshold for loading processes from DB is {}", this.lowBatchCount);

        this.jobWhiteList = appConfig.getReleasedJobWhitelist();
        if (this.jobWhiteList != null && !this.jobWhiteList.isEmpty()) {
            LOG.debug("Job whitelist contains {} jobs. We will accept only the following jobs: {}",
                      this.jobWhiteList.size(), this.jobWhiteList);
        } else {
            LOG.debug("Job whitelist is empty. We will accept any job.");
        }

        this.wflowEngine = new WorkflowEngineImpl(imageDir, 0);

        // Create and register the Release Daemon Actor.
        //
        ReleaseDActor relActor = new ReleaseDActor();
        // The instance UUID makes the actor id differ between daemon instances, so the PROCESSING
        // processes this instance claimed can be found again by resumeLockedBatches.
        String actorId = "ExportActor-" + Main.getInstUuid();
        wflowEngine.registerActorIntern(relActor, relActor.getClass().getName(), actorId);

        this.handlers = new HashMap<ReleaseDestination, ReleaseHandlerEntry>();
        this.nodeRuns = new HashMap<Long, NodeRunEntry>();

        // Initializing dispatcher with config settings
        ReleaseDispatcher.initialize(Main.getConfigurationBuilder());

        // Init list of custom classLoaders.
        Path extlibPath = Paths.get(appConfig.getExtlibDir().trim());
        List<String> noDelegateDsts = appConfig.getExtlibNoparentclassloaderList();
        // Each extlib sub-directory gets its own loader. The callback sets setSystemFirst(false)
        // on every loader, and additionally turns off parent searching for directories whose path
        // string appears exactly in the no-parent list.
        this.dstsCLs = CustomClassLoaderUtils.initFromDir(
                extlibPath,
                CustomClassLoaderUtils.DEFAULT_EXTLIB_CLASSPATH,
                (path,loader) -> {
                    loader.setSystemFirst(false);
                    // We check if loading of class from this dir should be delegated to its parent classloader.
                    if (noDelegateDsts.contains(path.toString())) {
                        LOG.debug("Disabling delegation to parent classloader for '{}'", path);
                        loader.setSearchParentIfChildFirst(false);
                    }
                });

        // Reached only when every check above passed, which enables release work.
        this.state = State.INITED;
    }

    /**
     * Creates the singleton at most once: a second call throws IllegalStateException, and a
     * constructor failure leaves instance null so that initialize can be retried.
     */
    public static void initialize(File batchStoragePath) throws ReleaseException {
        synchronized (ReleaseDaemon.class) {
            if (instance != null) {
                throw new IllegalStateException("ReleaseDaemon already initialized");
            }

            instance = new ReleaseDaemon(batchStoragePath);
        }
    }

    /**
     * Throws until initialize has succeeded; callers that might run before startup can check
     * isInitialized instead.
     */
    public static ReleaseDaemon instance() {
        if (instance == null) {
            throw new IllegalStateException("ReleaseDaemon not initialized");
        }

        return instance;
    }

    public static boolean isInitialized() {
        return (instance != null);
    }

    /**
     * Must be called before polling starts: the polling query binds relInfo.getId(), and the
     * instance name is derived from relInfo.
     */
    public void setReleaseInstanceInfo(ReleaseInstance relInfo) {
        this.relInfo = relInfo;
        wflowEngine.setInstanceName(getReleaseInstanceName());
    }

    public ReleaseInstance getReleaseInstanceInfo() {
        return this.relInfo;
    }

    /**
     * Reads relInfo through the singleton, so it fails with a NullPointerException if
     * setReleaseInstanceInfo has not been called yet.
     */
    public String getReleaseInstanceName() {
        return "released:" + ReleaseDaemon.instance().relInfo.getName();
    }

    public void setReleaseListener(ReleaseListener lsnr) {
        this.lsnr = lsnr;
    }

    public void setStatsEnabled(boolean enable) {
        this.statsEnabled = enable;
        LOG.info(String.format("Statistics for release destinations: enabled=%s", this.statsEnabled));
    }

    /**
     * Returns a running handler for an active destination and creates, reconfigures or restarts it
     * as needed; for an inactive destination it removes the entry and stops its handler, returning
     * null. The map lock is held only to find, create or remove the entry, and the entry's own
     * monitor then serializes handler lifecycle changes, so slow starts on one destination do not
     * block others. Example: a handler configured at version 3, given version 4, is stopped,
     * reconfigured and started again.
     */
    private ReleaseHandler releaseHandlerForDestination(final ReleaseDestination relDest)
        throws ReleaseException {

        ReleaseHandlerEntry handlerEntry;
        synchronized (this.handlers) {
            if (relDest.isActive()) {
                // An active destination gets an entry on its first lookup; its handler is still
                // null until the block below creates it.
                handlerEntry = this.handlers.get(relDest);
                if (handlerEntry == null) {
                    handlerEntry = new ReleaseHandlerEntry();
                    this.handlers.put(relDest, handlerEntry);
                }
            } else {
                // An inactive destination is taken out of the map at once, so later lookups no
                // longer find its handler.
                handlerEntry = this.handlers.remove(relDest);
            }
        }

        // Null when the destination is inactive and had no entry, meaning it never ran or was
        // already removed.
        if (handlerEntry == null) return null;

        synchronized (handlerEntry) {
            // Wrap loadClass() in function with unified exception
            BiFunction<String,String,Class> classLoaderFunc = (pluginName, className) -> {
                return Errors.rethrow().get(() -> {
                                return CustomClassLoaderUtils.loadClass(dstsCLs, pluginName, className);
                            });
            };

            ReleaseHandler handler = handlerEntry.handler;

            if (relDest.isActive()) {
                try {
                    if (handler == null) {
                        LOG.info("Creating Release Destination " + relDest.getName());
                        handler = new ReleaseHandler();
                        handler.configure(relDest, classLoaderFunc);
                        // The handler is stored before start(), so if start throws, the next
                        // lookup finds it and the not-STARTED branch below retries the
                        // configuration and start.
                        handlerEntry.handler = handler;
                        handler.start();
                        LOG.info("Successfully started Release Destination name=[{}], id={}, version={}",
                                 relDest.getName(), relDest.getId(), relDest.getVersion());
                    } else {
                        // Only a strictly newer destination version triggers reconfiguration; an
                        // equal or older version keeps the running handler as it is.
                        if (handler.getConfiguration().getVersion() < relDest.getVersion()) {
                            LOG.info("Reconfiguring Release Destination name=[{}], id={}, version={}",
                                     relDest.getName(), relDest.getId(), relDest.getVersion());
                            if (handler.getState() == ReleaseHandlerState.STARTED) {
                                LOG.info("Stopping Release Destination name=[{}]", relDest.getName());
                                // A failed stop is logged and ignored so that the reconfiguration
                                // can still go ahead.
                                try {
                                    handler.stop();
                                } catch (LifecycleException ex) {
                                    LOG.warn("Exception while stopping Release Destination " +
                                                 relDest.getName() + ", ignoring.", ex);
                                }
                            }

                            handler.configure(relDest, classLoaderFunc);
                            LOG.info("Successfully reconfigured Release Destination name=[{}], id={}, version={}",
                                     relDest.getName(), relDest.getId(), relDest.getVersion());
                            handler.start();
                            LOG.info("Successfully restarted Release Destination name=[{}], id={}, version={}",
                                     relDest.getName(), relDest.getId(), relDest.getVersion());
                        }
                    }

                    // Covers a handler whose earlier start failed or that was stopped elsewhere:
                    // the current configuration is applied again and the handler started.
                    if (handler.getState() != ReleaseHandlerState.STARTED) {
                        LOG.warn("Release Destination " + relDest.getName() +
                                     " not started, will attempt to reconfigure and start...");
                        handler.configure(relDest, classLoaderFunc);
                        LOG.warn("Successfully reconfigured Release Destination name=[{}], id={}, version={}",
                                 relDest.getName(), relDest.getId(), relDest.getVersion());
                        handler.start();
                        LOG.warn("Successfully started Release Destination name=[{}], id={}, version={}",
                                 relDest.getName(), relDest.getId(), relDest.getVersion());
                    }
                } catch (ConfigurationException ex) {
                    LOG.error("Error while configuring Release Destination " + relDest.getName(), ex);
                    throw ex;
                } catch (LifecycleException ex) {
                    LOG.error("Error while starting Release Destination " + relDest.getName(), ex);
                    throw ex;
                }

                return handler;
            } else {
                // The entry is already out of the map; the handler is stopped unless it is already
                // STOPPED, and the reference is cleared so that snapshots of this entry no longer
                // see the handler.
                if (handler != null) {
                    LOG.info("Terminating Release Destination " + relDest.getName());
                    if (handler.getState() != ReleaseHandlerState.STOPPED) {
                        LOG.info("Stopping Release Destination " + relDest.getName());
                        handler.stop();
                    }

                    handlerEntry.handler = null;
                    LOG.info("Terminated Release Destination " + relDest.getName());
                }

                return null;
            }
        }
    }

    /**
     * Starts the single polling thread; a second call while the thread exists throws
     * IllegalStateException. keepBatchPolling is set under the mutex before the thread starts, so
     * the thread cannot see a stale false.
     */
    public void startPollingForBatches() {
        synchronized (this.pollingMutex) {
            if (this.batchPollingThread != null) {
                throw new IllegalStateException("Already polling for Batches to Release!");
            }

            this.keepBatchPolling = true;
            this.batchPollingThread = new Thread("BatchPollingThread") {
                @Override
                public void run() {
                    LOG.info("Release polling thread started");
                    // Counts consecutive failed polls. On every third consecutive failure the wait
                    // doubles up to 60 seconds: with a 10 s interval, 3 errors give 20 s, 6 give
                    // 40 s, 9 give 60 s, and 12 leave it at 60 s.
                    int errorCount = 0;
                    int waitSecs = batchPollingInterval;

                    while (true) {
                        try {
                            // On success after failures, both the error count and the interval go
                            // back to normal.
                            findAndReleaseBatches();
                            if (errorCount > 0) {
                                LOG.debug("Resetting error count");
                                errorCount = 0;
                                if (waitSecs > batchPollingInterval) {
                                    LOG.info("Resetting polling interval to " +
                                                 batchPollingInterval + " seconds");
                                    waitSecs = batchPollingInterval;
                                }
                            }
                        } catch (Throwable ex) {
                            // A stopping daemon is not counted as an error, so shutdown does not
                            // lengthen the interval.
                            if (!(ex instanceof ReleaseDaemonStoppingException)) {
                                LOG.error("Error while looking for items to Release", ex);
                                ++errorCount;
                            }
                        }

                        try {
                            if (errorCount > 0 && (errorCount % 3 == 0)) {
                                if (waitSecs < 60) {
                                    waitSecs = Math.min(waitSecs * 2, 60);
                                    LOG.warn(String.format(
                                        "%d consecutive errors, increasing polling interval to %d seconds.",
                                        errorCount, waitSecs));
                                } else {
                                    LOG.warn(errorCount + " consecutive errors");
                                }
                            }

                            synchronized (pollingMutex) {
                                // The deadline is fixed once, so interrupts, spurious wake-ups and
                                // notifications that do not end the wait resume waiting for only
                                // the remaining time.
                                long now, waitUntil = (System.currentTimeMillis() + (waitSecs * 1000));
                                while (keepBatchPolling && (now = System.currentTimeMillis()) < waitUntil &&
                                           !shouldPollEarly) {

                                    try {
                                        // We only wait until the end-time decided above in order to limit
                                        // possible issues introduced by JVM time changes!
                                        pollingMutex.wait(waitUntil - now);
                                    } catch(InterruptedException ex) {
                                        // Ignore...
                                    }
                                }

                                // An early-poll request is consumed here, so the next
                                // notifyPollingThread call can signal again.
                                if (keepBatchPolling) {
                                    if (shouldPollEarly)
                                        shouldPollEarly = false;
                                } else {
                                    // Clearing field while we are holding the pollingMutex
                                    batchPollingThread = null;
                                    pollingMutex.notifyAll();
                                    LOG.info("Release polling thread stopping");
                                    break;
                                }
                            }
                        } catch (Throwable t) {
                            LOG.error("Unexpected error in batch polling thread", t);
                        }
                    }

                    LOG.info("Thread exits");
                }
            };

            this.batchPollingThread.setUncaughtExceptionHandler(
                (t, e) -> LOG.error("UNCAUGHT EXCEPTION in batch polling thread", e));
            // A daemon thread, so it does not keep the JVM running on exit.
            this.batchPollingThread.setDaemon(true);
            this.batchPollingThread.start();
        }
    }

    /**
     * Asks the polling thread to exit and waits, holding the mutex between waits, until it clears
     * batchPollingThread. While the thread is still inside findAndReleaseBatches, notifications
     * have no effect, so stopPolling keeps waiting until the thread reaches its wait block and
     * sees keepBatchPolling cleared.
     */
    public void stopPolling() {
        LOG.debug("Stopping polling thread...");

        synchronized (this.pollingMutex) {
            this.keepBatchPolling = false;
            if (this.batchPollingThread == null) {
                // Already stopped
                LOG.debug("No polling thread exists, returning.");
                return;
            }

            while (!this.keepBatchPolling && this.batchPollingThread != null) {
                LOG.debug("Notifying polling thread...");
                this.pollingMutex.notifyAll();

                LOG.debug("Will wait to be notified back by exiting polling thread...");

                try {
                    long tsWait = System.currentTimeMillis();
                    // Each wait lasts at most one polling interval; waking earlier is taken as a
                    // reply from the exiting thread, after which the loop condition is checked
                    // again.
                    this.pollingMutex.wait(this.batchPollingInterval * 1000);
                    if (tsWait + (this.batchPollingInterval * 1000) > System.currentTimeMillis()) {
                        LOG.debug("Notified back by exiting polling thread...");
                    } else {
                        // A full interval without a reply ends the wait loop even though
                        // batchPollingThread may still be non-null.
                        LOG.info("Not notified back by polling thread, assuming it has stopped.");
                        break;
                    }
                } catch (InterruptedException ex) {
                    LOG.debug("Was interrupted, will repeat notification.");
                }
            }

            LOG.debug("Polling thread stopped.");
        }
    }

    /**
     * Runs only from INITED. Setting STOPPING first makes new release work and handler callbacks
     * that reach a next destination throw ReleaseDaemonStoppingException while the handlers, the
     * dispatcher and the workflow engine are stopped. The polling thread is not stopped here.
     */
    public void shutdown() {
        if (this.state != State.INITED)
            return;

        LOG.info("Release Daemon shutting down...");

        // TODO: should we stop polling?
        this.state = State.STOPPING;

        // Iterates a snapshot, so the handlers lock is not held while each handler stops; a
        // failure to stop one handler is logged and the rest are still stopped.
        List<ReleaseHandlerEntry> handlerEntries = snapshotHandlers();
        for (ReleaseHandlerEntry rhentry : handlerEntries) {
            ReleaseHandler handler = rhentry.handler;
            if (handler != null) {
                LOG.debug("Stopping Release Destination " + handler.getConfiguration().getName());
                try {
                    handler.stop();
                } catch (LifecycleException ex) {
                    LOG.error("Error while stopping Release Destination " +
                        handler.getConfiguration().getName(), ex);
                }
            }
        }

        // Stopping dispatcher.
        ReleaseDispatcher.stop();

        try {
            if (this.wflowEngine != null) {
                LOG.debug("Shutting down the workflow engine");
                this.wflowEngine.shutdown();
            }
        } catch (Exception ex) {
            LOG.warn("Error while shutting down the workflow engine", ex);
        }

        // Set even if the workflow engine failed to shut down, so a second shutdown call does
        // nothing.
        this.state = State.STOPPED;
        LOG.info("Release Daemon shutdown complete");
    }

    /**
     * Runs one poll: after cleaning up ghost entries, it either returns because enough nodes are
     * in flight or streams eligible nodes from the database and starts each one until
     * maxBatchCount is reached. Only reads happen in this method's transaction; each
     * startNodeRelease call opens its own thread session.
     */
    public void findAndReleaseBatches() throws ReleaseDaemonStoppingException {
        // MIGHT throw RuntimeException on error (hibernate)

        if (this.state != State.INITED)
            throw new ReleaseDaemonStoppingException();

        LOG.trace("Will look for items to Release..");
        int currentNodeCount = 0;
        // With max 100 and low 50: 100 in flight returns at once, 60 is above the low mark and
        // skips the query, and 50 or fewer runs the query.
        synchronized (this.nodeRuns) {
            ghostNodeRunsBulldozer();
            currentNodeCount = this.nodeRuns.size();
            if (this.maxBatchCount <= currentNodeCount) {
                LOG.info(String.format("Maximum number of items reached (%d), will not load any more at this time.", this.maxBatchCount));
                return;
            }
            if (currentNodeCount > this.lowBatchCount) {
                LOG.debug("Currently exporting {} items, which is above the low threshold of {} items. No need to execute polling query yet.",
                    currentNodeCount, this.lowBatchCount);
                return;
            }
        }

        org.hibernate.Session hSession;
        hSession = HibernateUtil.getSession();
        ScrollableResults resIter = null;
        try {
            hSession.beginTransaction();

            DbType dbType = PersistenceUtil.getDataBaseType();

            String mssqlHint = "";
            String oracleHint = "";
            String postgresqlHint = "";

            // Only SQL Server and Oracle get optimizer hints favouring the first rows;
            // postgresqlHint stays empty, so other databases run the plain query.
            switch (dbType) {
                case SqlServer:
                    mssqlHint = " OPTION(FAST 100, FORCE ORDER)";
                    break;
                case Oracle:
                    oracleHint = "/*+ FIRST_ROWS(100) */";
                    break;
                default:
                    break;
            }

            // Selects nodes whose process is at the release activity and is either top-level or a
            // forked child whose parent (and grandparent, if any) sits at the fork step in
            // PROCESSING. The node must be READY, or in ERROR with no release run or an unfinished
            // one below the attempt limit. Its job must be unassigned or assigned to this
            // instance, and optionally be on the whitelist. Results are highest priority first,
            // then oldest.
            String sql =
                "select " + oracleHint + " " +
                    " p.nodeId, p.stepState, brr.finished, brr.releaseEndTime, brr.attempts " +
                    "from WFProcesses p " +
                    "    join WFSteps s on p.currentStepId = s.id " +
                    "    join Jobs j on j.workflowId = s.workflowId " +
                    "    left outer join WFProcesses pp on p.parentProcessId = pp.id " +
                    "     left outer join WFProcesses gp on pp.parentProcessId = gp.id " +
                    "     left outer join BatchReleaseRuns brr on p.nodeId = brr.nodeId " +
                    "where " +
                    "  s.activity = :actRelease " +
                    "  and (" +
                    "   p.parentProcessId is null or (" +
                    "     pp.currentStepId = p.forkStepId and " +
                    "     pp.stepState = :ssProcessing and (" +
                    "       pp.parentProcessId is null or (" +
                    "         gp.currentStepId = pp.forkStepId and " +
                    "         gp.stepState = :ssProcessing " +
                    "        )" +
                    "      )" +
                    "   )" +
                    " )" +
                    "  and (" +
                    "   p.stepState = :ssReady or (" +
                    "     p.stepState = :ssError and (" +
                    "       brr.id is null or (" +
                    "         brr.finished = 'N' " +
                    (this.maxAttempts > 0 ? "          and brr.attempts < :maxAttempts " : "") +
                    "       )" +
                    "     )" +
                    "   )" +
                    " )" +
                    "  and (" +
                    "   j.releaseInstanceId is null or " +
                    "   j.releaseInstanceId = :relInstanceId" +
                    " ) " +
                    (this.jobWhiteList.isEmpty() ? "" : "  and j.name in ( :jobList ) ") +
                    "order by p.priority desc, p.createDate";

            // The SQL Server OPTION clause must come after ORDER BY, at the very end of the
            // statement.
            sql += (mssqlHint + postgresqlHint);

            NativeQuery query = hSession.createSQLQuery(sql)
                .addScalar("nodeId", LongType.INSTANCE)
                .addScalar("stepState", StringType.INSTANCE)
                .addScalar("finished", StringType.INSTANCE)
                .addScalar("releaseEndTime", TimestampType.INSTANCE)
                .addScalar("attempts", IntegerType.INSTANCE)
                .setParameter("actRelease", RELEASE_ACT_ID, StringType.INSTANCE)
                .setParameter("ssProcessing", StepState.PROCESSING.name(), StringType.INSTANCE)
                .setParameter("ssReady", StepState.READY.name(), StringType.INSTANCE)
                .setParameter("ssError", StepState.ERROR.name(), StringType.INSTANCE)
                .setParameter("relInstanceId", this.relInfo.getId(), LongType.INSTANCE);
            // maxAttempts and jobList are bound only when their placeholders were added to the SQL
            // text above, which keeps the parameters and the text in step.
            if (this.maxAttempts > 0)
                query.setParameter("maxAttempts", this.maxAttempts, IntegerType.INSTANCE);
            if (!this.jobWhiteList.isEmpty())
                query.setParameterList("jobList", this.jobWhiteList, StringType.INSTANCE);

            long start = System.currentTimeMillis();
            // A forward-only scroll streams rows, so the loop can stop after reaching the maximum
            // without fetching the whole result.
            resIter = query.scroll(ScrollMode.FORWARD_ONLY);

            int i = 1;
            while (resIter.next()) {
                if (i == 1) {
                    LOG.debug("Query returned nodes to be released after {} ms, currently releasing {} nodes (max={})",
                        System.currentTimeMillis() - start, currentNodeCount, this.maxBatchCount);
                }
                start = System.currentTimeMillis();

                Object[] row = resIter.get();
                long nodeId = ((Number) row[0]).longValue();
                String stepState = (String) row[1];
                String finished = (String) row[2];
                Date relEndTime = (Date) row[3];
                // attempts and finished are null when the left join found no release run; attempts
                // then counts as 0.
                int attempts = (row[4] != null ? ((Number) row[4]).intValue() : 0);

                LOG.debug("Processing query result {}: nodeId={}, stepState={}, finished={}, releaseEndTime={}, attempts={}",
                    i, nodeId, stepState, finished, relEndTime, attempts);

                // The branches below only choose a log message; every row goes on to
                // startNodeRelease.
                if (stepState.equals(StepState.READY.name())) {
                    if ("Y".equals(finished)) {
                        LOG.info("Node " + nodeId + " was released on " + relEndTime.toString() +
                                     ", will release again.");
                    } else if ("N".equals(finished)) {
                        LOG.info("Node " + nodeId + " failed to release last time, will " +
                                     " start over.");
                    } else {
                        LOG.info("Node " + nodeId + " is ready to be released for the first time.");
                    }
                } else if (stepState.equals(StepState.ERROR.name())) {
                    LOG.info("Node " + nodeId + " has failed " + attempts + " times to release, will retry.");
                }

                // A node that fails to start is logged and skipped, so one bad node does not end
                // the poll; only a stopping daemon aborts the loop.
                try {
                    startNodeRelease(nodeId, false);
                } catch(Exception ex) {
                    if (ex instanceof ReleaseDaemonStoppingException) {
                        LOG.info("Release Daemon is stopping, cannot process anything until restarted.");
                        throw (ReleaseDaemonStoppingException) ex;
                    }

                    LOG.error("Failed to release node " + nodeId, ex);
                }

                // NOTE: exit gracefully if we reached the maximum number of batches!
                synchronized(this.nodeRuns) {
                    currentNodeCount = this.nodeRuns.size();
                    LOG.trace("currentNodeCount={}", currentNodeCount);
                    if (currentNodeCount >= this.maxBatchCount) {
                        LOG.debug(String.format("Reached %d nodes (max=%d). " +
                                     "Cannot release more nodes at this time.",
                                 currentNodeCount, this.maxBatchCount));
                        return;
                    }
                }

                LOG.debug("Query result processed in {} ms", System.currentTimeMillis() - start);
                ++i;
            }
        } catch(Exception ex) {
            // Checked exceptions are wrapped in RuntimeException; runtime exceptions are rethrown
            // as they are.
            throw (ex instanceof RuntimeException
                ? (RuntimeException) ex
                : new RuntimeException(ex));
        } finally {
            // The results are closed before the session, and the transaction, never committed
            // here, is rolled back whether the loop ended normally or not.
            HibernateUtil.closeResultSet(resIter, hSession);

            // MUST rollback if something was not explicitly committed
            SafeMethods.rollback(hSession.getTransaction());

            HibernateUtil.closeSession(hSession);
        }
    }

    /**
     * Picks up processes at the release step that are still PROCESSING and assigned to this actor
     * id, such as ones left after a restart, and restarts them in resume mode. The lookup runs and
     * its session closes before any node starts, so no database session is held open during the
     * releases. The maxBatchCount limit is not checked here.
     */
    public void resumeLockedBatches() throws ReleaseDaemonStoppingException {
        // MIGHT throw RuntimeException on error (hibernate)

        if (this.state != State.INITED)
            throw new ReleaseDaemonStoppingException();

        List<Long> lockedNodeIds = new ArrayList<Long>();

        org.hibernate.Session hSession;
        hSession = HibernateUtil.getSession();
        try {
            hSession.beginTransaction();

            // Resume any Processes at Release step which were assigned to this instance.
            //
            lockedNodeIds = hSession.createSQLQuery(
                "select p.nodeId" +
                " from " +
                "       WFProcesses p" +
                "       join WFSteps s on p.currentStepId = s.id" +
                "       left outer join WFProcesses pp on p.parentProcessId = pp.id" +
                "       left outer join WFProcesses gp on pp.parentProcessId = gp.id" +
                " where" +
                "  s.activity = :actRelease" +
                "  and (" +
                "   p.parentProcessId is null or (" +
                "     pp.currentStepId = p.forkStepId and" +
                "     pp.stepState = :ssProcessing and (" +
                "       pp.parentProcessId is null or (" +
                "         gp.currentStepId = pp.forkStepId and" +
                "         gp.stepState = :ssProcessing" +
                "        )" +
                "      )" +
                "   )" +
                " )" +
                "  and p.stepState = :ssProcessing" +
                "  and p.assignedActor = :actorId")
                .addScalar("nodeId", LongType.INSTANCE)
                .setParameter("actRelease", RELEASE_ACT_ID, StringType.INSTANCE)
                .setParameter("ssProcessing", StepState.PROCESSING.name(), StringType.INSTANCE)
                .setParameter("actorId", this.actorId, StringType.INSTANCE)
                .list();

            LOG.debug("Items locked by instance: {}", lockedNodeIds.size());

            // The transaction only read data, so it is rolled back rather than committed.
            hSession.getTransaction().rollback();
        } catch (Exception ex) {
            // MUST rollback if something was not explicitly committed
            SafeMethods.rollback(hSession.getTransaction());

            throw (ex instanceof RuntimeException
                ? (RuntimeException) ex
                : new RuntimeException(ex));
        } finally {
            HibernateUtil.closeSession(hSession);
        }

        if (!lockedNodeIds.isEmpty()) {
            LOG.info("Resuming release of " + lockedNodeIds.size() + " locked items");
            // Failures are handled as in findAndReleaseBatches: logged per node, except that a
            // stopping daemon aborts the loop.
            for (long nodeId : lockedNodeIds) {
                try {
                    startNodeRelease(nodeId, true);
                } catch(Exception ex) {
                    if (ex instanceof ReleaseDaemonStoppingException) {
                        LOG.info("Release Daemon is stopping, cannot process anything until restart.");
                        throw (ReleaseDaemonStoppingException) ex;
                    }

                    LOG.error("Failed to release node " + nodeId, ex);
                }
            }
        }
    }

    /**
     * This method will create an instance of NodeReleaseRun and persist it. Then it will create an
     * ItemReleaseRun for each individual item which needs to be released. Failures to persist
     * metadata will bubble up and handleProcessTerminalError will be called with them and needs to
     * be handled by the caller. After creating everything (or finding existing stuff if it was a
     * continuation of previous failed run) the method will hand over the items to the
     * ReleaseHandler corresponding to its configuration.
     */

    public void startNodeRelease(long nodeId, boolean resume)
        throws Exception {

        // Checked before a slot in nodeRuns is reserved, so a stopping daemon never adds entries.
        if (this.state != State.INITED)
            throw new ReleaseDaemonStoppingException();

        NodeRunEntry nodeRunEntry;
        // The slot is reserved under the map lock, so a second call for the same node returns at
        // once, and the node counts toward maxBatchCount during setup. The entry's process and
        // nodeRun are filled in later, outside the lock.
        synchronized(this.nodeRuns) {
            // Double check, (we may have lost the lock!).
            if (this.nodeRuns.containsKey(nodeId)) {
                LOG.error("Got node " + nodeId +
                              " to release, but it is already being released, ignoring.");
                return;
            }

            // Fast add an empty NodeRunEntry here, so we don't hold the nodeRuns lock for the duration of
            // the method...
            nodeRunEntry = new NodeRunEntry();
            this.nodeRuns.put(nodeId, nodeRunEntry);
            LOG.debug("Added node {} to NodeReleaseRun map, nodeRuns.size={}",
                nodeId, this.nodeRuns.size());
        }

        // Called before any database checks, so a node later skipped as concurrently modified
        // still produced a startRelease call.
        if (this.lsnr != null) {
            try {
                this.lsnr.startRelease(nodeId);
            } catch(Exception ex) {
                LOG.error("Error while notifying listener", ex);
            }
        }

        try {
            Session session;
            // A thread-bound session with the LoadBatch interceptor; the three transactions below
            // all use it, and closeThreadSession in the finally block ends it.
            session = HibernateUtil.openThreadSession(Interceptors.get(Interceptors.Kind.LoadBatch));
            Set<ReleaseContextImpl> itemContexts;
            try {
                session.beginTransaction();

                ProcessImpl process = session.createQuery(
                    "from ProcessImpl where nodeId = :nodeId", ProcessImpl.class)
                    .setParameter("nodeId", nodeId, LongType.INSTANCE)
                    .uniqueResult();

                // Each ConcurrencyException below ends in the outer catch, which discards the
                // reserved entry and logs at info level without marking the process as failed.
                if (process == null)
                    throw new ConcurrencyException("No process exists for node " + nodeId);

                if (process.getStepCurrent() == null)
                    throw new ConcurrencyException("Process has finished for node " + nodeId);

                if (!process.getStepCurrent().getActivity().equals(RELEASE_ACT_ID))
                    throw new ConcurrencyException("Node " + nodeId +
                                                       " was removed from the RELEASE queue");

                // A READY or ERROR node found PROCESSING outside resume mode has been claimed by
                // another instance since it was queried.
                if (!resume && process.getStepState() == StepState.PROCESSING)
                    throw new ConcurrencyException("Node " + nodeId +
                                                       " is being processed by another instance");

                // Stored early so that the error paths can report to the workflow engine even if
                // later setup fails.
                nodeRunEntry.process = process;

                NodeReleaseRun nodeRun = null;
                // A failed node or a resumed one continues its most recent run (highest id); a
                // READY node always starts a new run, and every older run is deleted below.
                if (process.getStepState() == StepState.ERROR ||
                    (resume && process.getStepState() == StepState.PROCESSING)) {
                    // we query for existing NodeRun entry which will be continued.
                    Iterator<NodeReleaseRun> brrIter = session.createQuery(
                        "from NodeReleaseRun where nodeId = :nodeId order by id desc")
                        .setParameter("nodeId", nodeId, LongType.INSTANCE)
                        .iterate();
                    if (brrIter.hasNext()) {
                        nodeRun = brrIter.next();
                        LOG.debug(String.format("Using existing NodeReleaseRun #%d, attempts=%d, " +
                                     "itemsToRelease=%d, " + "successItems=%s, " + "failedItems=%s, " +
                                     "remainingItems=%d", nodeRun.getId(), nodeRun.getAttempts(),
                                 nodeRun.getItemsToRelease(),
                                 (nodeRun.getBatchReleasedItems() != null
                                     ? nodeRun.getBatchReleasedItems().size()
                                     : null),
                                 (nodeRun.getBatchFailedItems() != null
                                     ? nodeRun.getBatchFailedItems().size()
                                     : null),
                                 nodeRun.getRemainingItemsToRelease()));

                        if (nodeRun.isFinished()) {
                            // "If there is an existing NodeRun which is flagged as FINISHED, then
                            // either a concurrent instance has finished the it in between our
                            // quering the Process object and getting here (RACE CONDITION),
                            // or we have a possible DATA INTEGRITY problem (ERROR). We handle both
                            // cases the same way, so we assume a RACE CONDITION at this point..."

                            throw new ConcurrencyException(String.format(
                                "Node %d has already been released", nodeId));
                        }

                        // Only fresh retries count as an attempt; resuming an interrupted run does
                        // not. With maxAttempts 3, a run already at 3 attempts is skipped as a
                        // concurrency case.
                        if (!resume) {
                            if (this.maxAttempts > 0 && nodeRun.getAttempts() >= this.maxAttempts)
                                throw new ConcurrencyException(String.format(
                                    "Too many attempts (%d) to release Node %d",
                                    nodeRun.getAttempts(), nodeId));

                            nodeRun.increaseAttemptCount();
                        }
                    }
                }

                // Removes every other run for the node. When no run is continued, 0 is used as the
                // excluded id, so every run for the node is matched unless one has id 0.
                List<Number> staleNodeRuns = (List<Number>)session.createQuery(
                    "select id from NodeReleaseRun where nodeId = :nodeId and id <> :nodeRunId")
                    .setParameter("nodeId", nodeId, LongType.INSTANCE)
                    .setParameter("nodeRunId", (nodeRun != null ? nodeRun.getId() : 0L), LongType.INSTANCE)
                    .list();
                for (Number staleNodeRunId : staleNodeRuns) {
                    // if we found existing stale NodeRun for the node
                    // then we delete it with its related ItemRuns (if they exist).
                    LOG.debug("Deleting existing NodeReleaseRun #{} for node {}", staleNodeRunId, nodeId);
                    deleteNodeReleaseRun(session, staleNodeRunId.longValue());
                }

                // Notify the workflow engine that we began processing the Process.
                //
                if (resume) {
                    // The claim on the process is made in the same transaction as the stale-run
                    // deletion and the attempt count, and the commit below persists all of them
                    // together.
                    this.wflowEngine.actorResumingWithProcess(this.actorId, SystemSecurityContext.INSTANCE, process);
                } else {
                    this.wflowEngine.actorStartingWithProcess(this.actorId, SystemSecurityContext.INSTANCE, process);
                }

                session.getTransaction().commit();

                LOG.debug(
                    "Loading node with id={} of batch with id={}", nodeId, process.getBatchId());
                // The work node is loaded in a separate read-only transaction that is rolled back.
                // A missing node raises ReleaseException, which the outer catch treats as a
                // terminal error rather than a concurrency case.
                session.beginTransaction();
                    WNode releaseNode = HbHelpers.loadWorkNode(session, nodeId);
                    if (releaseNode == null)
                        throw new ReleaseException(String.format("Could not find node %d in batch %d", nodeId,
                            process.getBatchId()));
                session.getTransaction().rollback();

                LOG.debug("Loaded Node with id={}", releaseNode.getId());

                session.beginTransaction();

                String nodeType = (releaseNode instanceof Document ? "Document" : (releaseNode instanceof Folder ? "Folder" : "Batch"));
                // Computed for both new and resumed runs: a new run creates one item run per
                // entry, and a resumed run uses it to match stored item runs to their nodes by id.
                Map<Long,WNode> releasables = getReleasableItems(releaseNode, process);

                if (nodeRun == null) {
                    // A new run records how many items must be released, starts its attempt count
                    // at 1, and is saved first so that its id exists for the item runs.
                    nodeRun = new NodeReleaseRun(releaseNode, releasables.size(), this.relInfo.getId());
                    nodeRunEntry.nodeRun = nodeRun;
                    nodeRun.increaseAttemptCount();

                    // Record the very fact that we are processing the node
                    session.save(nodeRun);

                    LOG.debug("Created NodeReleaseRun #{} for {} id={}, itemsToRelease={}",
                        nodeRun.getId(), nodeType, nodeId, releasables.size());

                    LOG.info(String.format("Starting release: nodeType=%s, nodeId=%d, processId=%d",
                        nodeType, nodeId, process.getId()));

                    // Sized so the set does not rehash: 6 items give ceil(6 / 0.75) = 8.
                    itemContexts = new HashSet<ReleaseContextImpl>((int)Math.ceil(releasables.size() / 0.75));
                    for (WNode item : releasables.values()) {
                        String itemType = (item instanceof Document ? "Document" : (item instanceof Folder ? "Folder" : "Batch"));

                        // Create the ItemReleaseRun object and its related ReleaseContext.
                        ItemReleaseRun itemRun = new ItemReleaseRun(item, nodeRun.getId(), process);
                        ReleaseContextImpl itemContext = new ReleaseContextImpl(item, nodeRunEntry, itemRun);
                        session.save(itemRun);
                        itemContexts.add(itemContext);
                        LOG.debug("Created ItemReleaseRun #{} for {} id={} in {} id={}",
                            itemRun.getId(), itemType, item.getId(), nodeType, nodeId);
                    }
                } else {
                    LOG.info(
                        String.format("Resuming release: nodeType=%s, nodeId=%d, processId=%d", nodeType, nodeId, process.getId()));

                    // processItemRun deletes an item's run once its last destination succeeds, so
                    // the item runs still stored are the items that have not yet finished.
                    nodeRunEntry.nodeRun = nodeRun;
                    nodeRun.setReleaseNode(releaseNode);

                    Set<ItemReleaseRun> itemRuns = new HashSet<>(session.createQuery(
                        "from ItemReleaseRun where batchReleaseRunId = :batchReleaseRunId")
                        .setParameter("batchReleaseRunId", nodeRun.getId(), LongType.INSTANCE)
                        .list());
                    LOG.debug("Found {} existing ItemReleaseRuns", itemRuns.size());

                    itemContexts = new HashSet<ReleaseContextImpl>((int)Math.ceil(itemRuns.size() / 0.75));
                    for (ItemReleaseRun itemRun : itemRuns) {
                        WNode item = releasables.get(itemRun.getWnodeId());
                        ReleaseContextImpl itemContext = new ReleaseContextImpl(item, nodeRunEntry, itemRun);
                        itemContexts.add(itemContext);
                        LOG.debug("Added existing ItemReleaseRun #{} for {} with id={}",
                            itemRun.getId(), itemContext.getItemType(), itemRun.getWnodeId());
                    }

                    // Failures from the earlier attempt are cleared before the remaining items are
                    // sent again.
                    if (nodeRun.hasFailedItems()) {
                        nodeRun.clearFailedItems();
                    }
                }

                // With nothing to release, the node finishes at once: the run is marked finished,
                // the engine is told, the stats record is written and the entry is removed, all
                // before the commit below.
                if (itemContexts.isEmpty()) {
                    LOG.info(String.format("%s %d has no items to release", nodeType, nodeId));
                    nodeRun.forceFinished(true);
                    String queue = process.getStepCurrent().getName();
                    this.wflowEngine.actorFinishedWithProcess(this.actorId, process);
                    insertStatsBatchRecordAfterRelease(session, nodeRun, queue, process);
                    discardNodeRun(nodeId, nodeRunEntry);
                } else if (LOG.isDebugEnabled()) {
                    LOG.debug("{} attempts to release {} {} in batch {}", nodeRun.getAttempts(),
                        nodeType, releaseNode.getId(), process.getBatchId());
                }

                // Persists the new run's finished flag or the resumed run's attempt count and
                // cleared failures in the same commit as the item runs.
                session.update(nodeRun);

                session.getTransaction().commit();
            } catch (OptimisticLockException ex) {
                SafeMethods.rollback(session.getTransaction());

                Class entityClass = (ex.getEntity() != null ? ex.getEntity().getClass() : null);
                if (entityClass != null && entityClass.equals(ProcessImpl.class))
                    throw new ConcurrencyException("Concurrent process modification");
                throw ex;
            } catch (Exception ex) {
                SafeMethods.rollback(session.getTransaction());
                throw ex;
            } finally {
                HibernateUtil.closeThreadSession();
            }

            // Runs after the commit and after the session is closed. With no items, the listener
            // is told the release ended and the engine advances the process; otherwise each item
            // goes through processItemRun, which asks for its next configuration and enqueues it
            // on that destination's handler.
            if (itemContexts.isEmpty()) {
                if (this.lsnr != null) {
                    try {
                        this.lsnr.endRelease(nodeId);
                    } catch(Exception ex) {
                        LOG.error("Error while notifying listener", ex);
                    }
                }

                try {
                    // PRE: we are not sychronizing on the nodeReleaseRun
                    // here, because NO items are assigned to any
                    // Release Handler, so we are COMPLETE solo now!!!
                    if (LOG.isDebugEnabled()) {
                        LOG.debug(String.format(
                            "Letting workflow engine deal with process %d for node %d in batch %d",
                            nodeRunEntry.process.getId(), nodeRunEntry.nodeRun.getNodeId(),
                            nodeRunEntry.process.getBatchId()));
                    }

                    this.wflowEngine.dealWithProcess(nodeRunEntry.process);
                } catch (Exception ex) {
                    LOG.warn("Error while calling dealWithProcess. Ingoring it.", ex);
                }
            } else {
                for (ReleaseContextImpl itemContext : itemContexts) {
                    itemContext.setPageImageDir(this.imageDir);
                    processItemRun(itemContext);
                }
            }

        } catch (Exception ex) {
            // discardNodeRun returns the entry only if it was still the mapped one; a null result
            // makes handleProcessTerminalError do nothing.
            NodeRunEntry errorNodeRunEntry = discardNodeRun(nodeId, nodeRunEntry);

            if (ex instanceof ConcurrencyException) {
                LOG.info("Node {} was concurrently modified, ignoring it: {}", nodeId,
                    ex.getMessage());
                return;
            }

            // Reuses a ReleaseException already recorded on the run, so that the engine receives
            // the original item-level error instead of a generic wrapper.
            ReleaseException relError = ((errorNodeRunEntry != null &&
                                              errorNodeRunEntry.nodeRun != null &&
                                              errorNodeRunEntry.nodeRun.getError() instanceof
                                                  ReleaseException)
                ? (ReleaseException) errorNodeRunEntry.nodeRun.getError()
                : new ReleaseException(
                    String.format("[%s] Error exporting node %d", this.relInfo.getName(), nodeId),
                    ex));

            // Handlers drop any queued items of this node, the engine is told the process failed
            // unless the run already reported an error, and the original exception still reaches
            // the caller.
            handleProcessTerminalError(errorNodeRunEntry, relError, true);
            throw ex;
        }
    }

    /**
     * Walks the node tree breadth-first and collects, by id, each Batch, Folder and Document whose
     * index class has non-deleted release configurations or has an entry in the current step's
     * export configuration. The first Page ends the walk. For example, a folder with no index
     * class and no step entry is left out, but its documents may still be included.
     */
    private Map<Long,WNode> getReleasableItems(WNode releaseNode, ProcessImpl proc) {
        ExportStepConfiguration stepConf =
            (ExportStepConfiguration)proc.getStepCurrent().getConfiguration();
        Map<IndexClass,IndexClassReleaseConf> stepICconfs;
        if (stepConf != null) {
            // get the step index class configuration
            stepICconfs = stepConf.getIndexClassConfs();
        } else {
            // The empty map returns null for every index class, so only an index class's own
            // release configurations can select an item.
            stepICconfs = Collections.EMPTY_MAP;
        }

        Map<Long,WNode> relItems = new HashMap<Long,WNode>();
        Enumeration enumer = releaseNode.breadthFirstEnumeration();
        while (enumer.hasMoreElements()) {
            WNode node = (WNode) enumer.nextElement();
            if (node instanceof Batch || node instanceof Folder || node instanceof Document) {
                // there is nothing stopping an index class without explicit
                // release configurations from being released, when there is
                // a step configuration with matching index class release
                // configuration
                IndexClass ic = node.getIndexClass();
                if ((ic != null && !ic.getNonDeletedReleaseConfigurations().isEmpty())
                        || stepICconfs.get(ic) != null) {
                    relItems.put(node.getId(), node);
                }
            }
            else if (node instanceof Page) {
                // BEWARE: pages are at the last level of items which
                // may be released, so we can skip next Page siblings.
                break;
            }
        }

        return relItems;
    }

    /**
     * This method is called once an item is sucessfully released to one of the destinations. It gets
     * its ItemReleaseRun and creates the audition records in the database. Afterward, it resolves
     * the next destination for this ItemContext and if there is any, notifies the responsible
     * ReleaseHandler.
     * 
     * @throws ReleaseException if the item cannot be enqueued to next destination.
     */
    void processItemRun(ReleaseContextImpl itemRun)
        throws ReleaseException {

        // The id of the node being released, not of the item; it is the nodeRuns key.
        long nodeId = itemRun.getReleaseNodeId();

        if (itemRun.getCurrentReleaseConfiguration() != null)
            LOG.info(String.format("Released %s %d in node %d (of batch %d) to destination '%s'",
                itemRun.getItemType(), itemRun.getWnodeId(), nodeId, itemRun.getBatchId(),
                itemRun.getCurrentReleaseConfiguration().getDestination().getName()));

        ReleaseConfiguration nextRelConfig = null;

        // pre-locking nodeRunEntry access
        NodeRunEntry nodeRunEntry;
        // The entry is used only if it is the very object this context was created with. If the
        // run was discarded or replaced, nodeRunEntry stays null: the item's own database work
        // still happens, but the shared run is left untouched and no next destination is enqueued.
        synchronized (this.nodeRuns) {
            nodeRunEntry = this.nodeRuns.get(nodeId);
            if (nodeRunEntry != itemRun.getWorkNodeRunEntry()) {
                nodeRunEntry = null;
            }
        }

        Lock nodeRunMutex = null; // will be lock()ed if we enter the block below
        boolean shouldDiscardNodeRun = false;
        boolean finished = false;
        try {
            Session session;
            session = HibernateUtil.openThreadSession();
            try {
                session.beginTransaction();

                // Audit records are written only when statistics are enabled, but they are always
                // cleared so that they do not carry over to the next destination.
                try {
                    // re-attach the ItemReleaseRun
                    session.update(itemRun.getItemReleaseRun());

                    // persist (with detailed finished config prop. audition info) ItemRun
                    if (this.statsEnabled)
                        itemRun.saveAuditRecords(session);
                    itemRun.clearAuditRecords();

                    // A null next configuration means the item has reached its last destination:
                    // its item run is deleted, and the node run counts the item as finished.
                    nextRelConfig = itemRun.nextReleaseConfiguration();
                    if (nextRelConfig == null) {
                        // this is the final destination... Get rid of the ItemReleaseRun
                        LOG.info(String.format(
                            "Finished release of %s %d in node %d (of batch %d)", itemRun.getItemType(),
                            itemRun.getWnodeId(), nodeId, itemRun.getBatchId()));

                        session.delete(itemRun.getItemReleaseRun());

                        // pre-locking nodeRunMutex - MUST occur after creating the stats
                        // record above to avoid deadlock!!!
                        if (nodeRunEntry != null && nodeRunEntry.nodeRun != null) {
                            (nodeRunMutex = nodeRunEntry.mutex).lock();

                            if (LOG.isTraceEnabled())
                                LOG.trace("Acquired mutex for node " + nodeId);

                            // re-attach our NodeReleaseRun instance. NOTE that we should have
                            // been provided with the very same instance as the one we provided
                            // to the ReleaseHandler from the ReleaseContext
                            session.update(nodeRunEntry.nodeRun);
                            // Done under the node's mutex because several handlers can finish
                            // items of the same node at once, and all of them update the same
                            // NodeReleaseRun.
                            nodeRunEntry.nodeRun.itemReleaseFinished(itemRun.getItem());
                            shouldDiscardNodeRun = checkNodeReleaseProgress(nodeRunEntry.nodeRun,
                                nodeRunEntry.process, session, null);
                            // Captured inside the transaction and under the mutex, so the decision
                            // to advance the process after commit uses the state that was
                            // committed.
                            finished = nodeRunEntry.nodeRun.isFinished();
                        }
                    }

                    session.getTransaction().commit();
                } catch(Exception ex) {
                    SafeMethods.rollback(session.getTransaction());
                    throw ex;
                }
            } finally {
                HibernateUtil.closeThreadSession();
            }

            // A stale context stops here, after its own item run has been handled.
            if (nodeRunEntry == null)
                return;

            if (nextRelConfig != null) {
                if (this.state != State.INITED)
                    throw new ReleaseDaemonStoppingException();

                ReleaseDestination relDest = nextRelConfig.getDestination();
                // May create or restart the destination's handler; an inactive destination gives
                // null, which fails the whole node.
                ReleaseHandler handler = releaseHandlerForDestination(relDest);
                if (handler == null)
                    throw new ReleaseException("No ReleaseHandler for ReleaseDestination " +
                        relDest.getName());
                try {
                    // A refused enqueue is reported as stopping if shutdown has begun in the
                    // meantime, otherwise as a ReleaseException for this destination.
                    if (!handler.enqueueItem(itemRun)) {
                        if (this.state != State.INITED)
                            throw new ReleaseDaemonStoppingException();
                        throw new ReleaseException("Unable to add to queue of ReleaseHandler " +
                            relDest.getName());
                    }
                } catch(ReleaseHandlerStateException ex) {
                    throw new ReleaseException(ex);
                }

            } else {
                // now, if this happens, then nodeRunEntry shouldn't be null
                if (nodeRunEntry != null && finished) {
                    LOG.debug(
                        "Export complete for process id={}, nodeId={}, total time {} ms",
                        nodeRunEntry.process.getId(),
                        nodeRunEntry.nodeRun.getNodeId(),
                        (System.currentTimeMillis() - nodeRunEntry.nodeRun.getReleaseStartTime().getTime()));

                    // This is the final destination for this item.
                    try {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug(String.format(
                                "Letting workflow engine deal with process %d for node %d in batch %d",
                                nodeRunEntry.process.getId(), nodeRunEntry.nodeRun.getNodeId(),
                                itemRun.getBatchId()));
                        }
                        this.wflowEngine.dealWithProcess(nodeRunEntry.process);
                    } catch (Exception ex) {
                        LOG.warn("Error while calling dealWithProcess. Ingoring it.", ex);
                    }
                }
            }
        } catch(Throwable t) { // even ::lock throws RuntimeException
            // A null nodeRunEntry (stale context) makes handleProcessTerminalError do nothing, so
            // a late callback cannot fail a newer run of the same node.
            ReleaseException relError = new ReleaseException(
                String.format("[%s] Error while post-processing %s %d in node %d (of batch %d)",
                    this.relInfo.getName(), itemRun.getItemType(), itemRun.getWnodeId(), nodeId,
                    itemRun.getBatchId()), t);

            handleProcessTerminalError(nodeRunEntry, relError, true);
            shouldDiscardNodeRun = true;
            throw (t instanceof ReleaseException
                ? (ReleaseException) t
                : new ReleaseException(t));
        } finally {
            // Releases the mutex on every path that acquired it, including failures after lock().
            if (nodeRunMutex != null) {
                nodeRunMutex.unlock();
                if (LOG.isTraceEnabled())
                    LOG.trace("Released mutex for node " + nodeId);
            }

            // Removing the entry frees a slot, and the polling thread is woken so that it can load
            // more nodes without waiting for the full interval.
            if (shouldDiscardNodeRun) {
                discardNodeRun(nodeId, itemRun.getWorkNodeRunEntry());
                notifyPollingThread();
            }
        }

        // Reached only when no exception is propagating, so the listener hears endRelease only for
        // releases whose post-processing succeeded.
        if (shouldDiscardNodeRun && this.lsnr != null) {
            try {
                this.lsnr.endRelease(nodeId);
            } catch(Exception ex) {
                LOG.error("Error while notifying listener", ex);
            }
        }
    }

    /**
     * This method is called when an item fails to release to one of the destinations. It gets its
     * ItemReleaseRun and adjusts the BatchReleaseRun record for the failed item. When the item
     * processing is finished, checkNodeReleaseProgress will be invoked and handles the
     * deregistration of the item.
     */

    void processItemRunError(ReleaseContextImpl itemRun, Throwable error)
        throws ReleaseException {

        // The same node id used as the nodeRuns key in processItemRun.
        long nodeId = itemRun.getReleaseNodeId();

        LOG.info(String.format("Failed to release %s %d in node %d (of batch %d) to destination " +
                                   "'%s': %s", itemRun.getItemType(), itemRun.getWnodeId(), nodeId,
            itemRun.getBatchId(),
            itemRun.getCurrentReleaseConfiguration().getDestination().getName(), error));

        // pre-locking nodeRunEntry access
        NodeRunEntry nodeRunEntry;
        synchronized(this.nodeRuns) {
            nodeRunEntry = this.nodeRuns.get(nodeId);
            // The same identity check as in processItemRun, so failures of a stale context never
            // change a newer run.
            if (nodeRunEntry != itemRun.getWorkNodeRunEntry())
                nodeRunEntry = null;
        }

        Lock nodeRunMutex = null; // will be lock()ed if we enter the block below
        boolean shouldDiscardNodeRun = false;
        Session session;
        session = HibernateUtil.openThreadSession();
        try {
            session.beginTransaction();

            try {
                // re-attach the ItemReleaseRun
                session.update(itemRun.getItemReleaseRun());

                // clear audit records without persisting them into the database.
                itemRun.clearAuditRecords();

                if (nodeRunEntry != null && nodeRunEntry.nodeRun != null) {
                    (nodeRunMutex = nodeRunEntry.mutex).lock();

                    if (LOG.isTraceEnabled())
                        LOG.trace("Acquired mutex for node " + nodeId);

                    // re-attach our NodeReleaseRun instance.
                    // The nodeRunEntry instance MUST be the same as the one
                    // provided to the ReleaseHandler from the ReleaseContext
                    // !!! and here !!!
                    session.update(nodeRunEntry.nodeRun);

                    // Recording the failure reduces the remaining count; when it reaches zero,
                    // checkNodeReleaseProgress reports the node's first recorded error to the
                    // engine.
                    nodeRunEntry.nodeRun.itemReleaseFailed(itemRun.getItem());
                    shouldDiscardNodeRun = checkNodeReleaseProgress(nodeRunEntry.nodeRun,
                        nodeRunEntry.process, session, error);
                }

                session.getTransaction().commit();
            } catch(Exception ex) {
                SafeMethods.rollback(session.getTransaction());
                throw ex;
            } finally {
                HibernateUtil.closeThreadSession();
            }
        } catch(Throwable t) { // even ::lock throws RuntimeException
            ReleaseException relError = new ReleaseException(
                String.format("[%s] Error while post-processing %s %d in node %d (of batch %d)",
                    this.relInfo.getName(), itemRun.getItemType(), itemRun.getWnodeId(),
                    nodeId, itemRun.getBatchId()), t);

            handleProcessTerminalError(nodeRunEntry, relError, true);
            shouldDiscardNodeRun = true;
            throw (t instanceof ReleaseException
                ? (ReleaseException) t
                : new ReleaseException(t));
        } finally {
            if (nodeRunMutex != null) {
                nodeRunMutex.unlock();
                if (LOG.isTraceEnabled())
                    LOG.trace("Released mutex for node " + nodeId);
            }

            if (shouldDiscardNodeRun) {
                discardNodeRun(nodeId, itemRun.getWorkNodeRunEntry());
                notifyPollingThread();
            }
        }

        // The listener hears errorReleasing when this failure completes the node, and only when no
        // exception is propagating.
        if (shouldDiscardNodeRun && this.lsnr != null) {
            try {
                this.lsnr.errorReleasing(nodeId);
            } catch(Exception ex) {
                LOG.error("Error while notifying listener", ex);
            }
        }
    }

    /**
     * Sets the early-poll flag and wakes one waiter, and only while a polling thread exists and no
     * request is already pending; repeated calls between polls collapse into one.
     */
    private void notifyPollingThread() {
        boolean notified = false;

        synchronized (this.pollingMutex) {
            if (this.batchPollingThread != null && !this.shouldPollEarly) {
                this.shouldPollEarly = true;
                this.pollingMutex.notify();
                notified = true;
            }
        }

        if (notified)
            LOG.trace("Can load more batches, notified polling thread.");
    }

    /**
     * Returns true when the node has no items left, which tells the caller to discard its entry. A
     * finished run advances the process and writes a stats record; otherwise the engine gets the
     * run's first recorded error. Example: 5 items with 4 released and 1 failed leave 0 remaining,
     * and the node is reported as failed.
     */
    private boolean checkNodeReleaseProgress(NodeReleaseRun nodeRun, ProcessImpl process,
                                             Session session, Object error) {
        // Checks the NodeReleaseRun progress and if it has ended (for either
        // reasons), notifies the WorkflowEngine by UNLOCKING the Process.
        //
        // !!!
        // NOTE: we are deliberately allowing RuntimeExceptions (likely hibernate errors) to
        //       bubble up!
        // !!!

        if (error != null && nodeRun.getError() == null)
            nodeRun.setError(error);

        if (nodeRun.getRemainingItemsToRelease() == 0) {
            // there are no remaining items left to be released for the provided
            // batch... so we clean up the BatchReleaseRun instance
            if (nodeRun.isFinished()) {
                // The step name is read before the engine is told the actor has finished, so the
                // stats record names the release step.
                String queue = process.getStepCurrent().getName();
                this.wflowEngine.actorFinishedWithProcess(this.actorId, process);
                insertStatsBatchRecordAfterRelease(session, nodeRun, queue, process);
            } else {
                this.wflowEngine.actorHitErrorWithProcess(this.actorId, process, nodeRun.getError());

                LOG.info(String.format("Failed to release node %d in batch %d, some items failed to release.",
                    nodeRun.getNodeId(), process.getBatchId()));
            }

            return true;
        }

        if (LOG.isDebugEnabled()) {
            LOG.debug("Node " + nodeRun.getNodeId() + " has " + nodeRun.getRemainingItemsToRelease() + " more items to release");
        }

        return false;
    }

    /**
     * Writes the release stats for the batch containing the released node, using the run's start
     * time, this instance's name, the run id and the queue name passed in; it runs in the caller's
     * session and transaction.
     */
    private void insertStatsBatchRecordAfterRelease(Session hSession, NodeReleaseRun nodeRun,
                                                    String queue, ProcessImpl proc) {
        WNode workNode = nodeRun.getReleaseNode();
        // get the batch of the work node
        Batch batch = workNode.getBatch();
        // make sure the audit info in the batch is not populated before
        // persisting or update will fail
        batch.clearAuditInfo();
        StatsDelegate.insertStatsBatchRecordAfterRelease(hSession, batch, workNode,
                nodeRun.getReleaseStartTime(), getReleaseInstanceName(),
                nodeRun.getId(), queue, proc);
    }

    /**
     * Removes nodeRuns entries whose node id is in no handler's queue, then fails each one through
     * the engine without notifying handlers. It is called with the nodeRuns lock held and takes
     * the handlers lock inside it, so the lock order is nodeRuns then handlers. Any failure is
     * logged, so polling goes on.
     */
    private void ghostNodeRunsBulldozer() {
        try {
            long start = System.currentTimeMillis();
            synchronized (this.nodeRuns) {
                int discardCount = 0, totCount = this.nodeRuns.size();
                if (totCount == 0)
                    return;

                List<ReleaseHandlerEntry> handlerEntries = snapshotHandlers();
                int handlersCount = handlerEntries.size();

                Iterator<Long> iter = this.nodeRuns.keySet().iterator();
                while (iter.hasNext()) {
                    // Removal goes through the iterator, which is the only structural change
                    // allowed to the map while iterating its key set.
                    long releaseNodeId = iter.next();
                    NodeRunEntry nodeRunEntry = this.nodeRuns.get(releaseNodeId);
                    NodeReleaseRun nodeRun = nodeRunEntry.nodeRun;

                    boolean doDiscard = true;

                    // Check all queues of all handlers for the Release Node
                    // ID.
                    for (ReleaseHandlerEntry rhentry : handlerEntries) {
                        ReleaseHandler handler = rhentry.handler;
                        if (handler != null && handler.releaseNodeExistsInQueue(releaseNodeId)) {
                            doDiscard = false;
                            break;
                        }
                    }

                    if (doDiscard) {
                        LOG.warn(
                            "Discarding ghost NodeReleaseRun: nodeId={}, itemsToReleaseTotal={}, releasedItems={}, failedItems={}",
                            nodeRun.getNodeId(), nodeRun.getItemsToRelease(), nodeRun
                                .getBatchReleasedItems().size(), nodeRun.getBatchFailedItems());

                        // Discard the Node Release Run, so we will get it
                        // re-processed next time we check...
                        iter.remove();

                        // Handle node run entry for potential post-processing...
                        ReleaseException relError = new ReleaseException(String.format(
                            "Node id=%d has %d remaining items to be exported", nodeRun.getNodeId(),
                            nodeRun.getRemainingItemsToRelease()));

                        // TODO: should we ALWAYS remove node release instance
                        //       from handler queues?
                        handleProcessTerminalError(nodeRunEntry, relError, false);

                        ++discardCount;
                    }
                }

                LOG.debug("Cleanup of NodeReleaseRun entries: totalCount={}, " +
                              "handlersCount={}, discarded={} in {} ms", totCount, handlersCount,
                    discardCount, (System.currentTimeMillis() - start));
            }
        } catch(Throwable t) {
            LOG.error("Error while trying to cleanup ghost NodeReleaseRun entries", t);
        }
    }

    /**
     * Removes the entry only if the mapped entry is the same object the caller holds, and returns
     * it; otherwise returns null. Example: if a newer run for node 7 replaced the entry, a late
     * call with the old entry removes nothing and returns null.
     */
    private NodeRunEntry discardNodeRun(long releaseNodeId, NodeRunEntry workNodeRunEntry) {
        synchronized (this.nodeRuns) {
            NodeRunEntry cachedEntry = nodeRuns.get(releaseNodeId);
            if (cachedEntry != null) {
                if (workNodeRunEntry == cachedEntry) {
                    nodeRuns.remove(releaseNodeId);
                    LOG.debug("Removed node {} from NodeRunEntry map, nodeRuns.size={}",
                              releaseNodeId, nodeRuns.size());
                    return workNodeRunEntry;
                } else {
                    LOG.debug("The given NodeRunEntry for node {} is not the one in the NodeRunEntry map, it cannot be removed",
                              releaseNodeId);
                }
            }
        }

        return null;
    }

    /** A copy of the handler entries, taken under the map's lock, to iterate without it. */
    private List<ReleaseHandlerEntry> snapshotHandlers() {
        synchronized (this.handlers) {
            return new ArrayList<>(this.handlers.values());
        }
    }

    /**
     * Uses a snapshot so that no handler call is made while holding the handlers lock; the entry
     * is passed so that a handler can tell which run's queued items to drop.
     */
    private void notifyHandlersToRemoveReleaseNode(long releaseNodeId, NodeRunEntry workNodeRunEntry) {
        List<ReleaseHandlerEntry> handlerEntries = snapshotHandlers();
        for (ReleaseHandlerEntry rhentry : handlerEntries) {
            ReleaseHandler handler = rhentry.handler;
            if (handler != null) {
                handler.removeReleaseNodeFromQueue(releaseNodeId, workNodeRunEntry);
            }
        }
    }

    /**
     * Marks a node's release as failed once. A null entry does nothing, and an entry without a
     * process only logs, since nothing can be reported. The engine is told only if the run has no
     * error recorded yet; otherwise checkNodeReleaseProgress has already reported it. A failure of
     * the engine call is logged rather than thrown.
     */
    private void handleProcessTerminalError(NodeRunEntry nodeRunEntry, ReleaseException relError,
                                            boolean doNotifyHandlers) {
        LOG.error("handleProcessTerminalError: {}", relError.getMessage(), relError.getCause());

        if (nodeRunEntry != null) {
            if (nodeRunEntry.process == null) {
                LOG.warn("NodeRunEntry contains null Process. Ignoring it.");
                return;
            }

            if (doNotifyHandlers)
                notifyHandlersToRemoveReleaseNode(nodeRunEntry.process.getNodeId(), nodeRunEntry);

            try {
                if (nodeRunEntry.nodeRun == null || nodeRunEntry.nodeRun.getError() == null) {
                    // If we are in here, then we either got an exception while setting
                    // up (or no exception at all and we have even not been able to get
                    // the NodeReleaseRun running), or our NodeReleaseRun encountered
                    // problems (like too many exceptions when releasing its items).
                    if (nodeRunEntry.nodeRun != null)
                        nodeRunEntry.nodeRun.setError(relError);

                    // This exception indicates our export was totaly messed up and thus
                    // requires manual resolution! We therefore terminate the Process!
                    this.wflowEngine.actorHitErrorWithProcess(this.actorId, nodeRunEntry.process, relError);
                } // else: we have already notified the workflow engine for the error!

            } catch (Exception ex1) {
                LOG.error("Error while updating process {} for node {} (of batch {})",
                    nodeRunEntry.process.getId(), nodeRunEntry.process.getNodeId(),
                    nodeRunEntry.process.getBatchId(), ex1);
            }
        }
    }

    /**
     * Deletes a run and all its dependent rows with native SQL inside the caller's transaction;
     * nothing is committed here. Each item run's child rows are removed before the item runs
     * themselves, and the run row is removed last.
     */
    private void deleteNodeReleaseRun(Session hSession, long nodeRunId) {
        // delete ItemReleaseRun info for the given BatchReleaseRun...
        // first, delete the RemainingConfigIds table and FinishedConfigurations table
        // then the ItemReleaseRun which references nodeRunId and the relevant BatchReleaseRun
        // then finished & failed items collection tables (FinishedItems & FailedItems)
        // lastly, delete the BatchReleaseRun instance having the id = nodeRunId

        int delCount = 0;
        ScrollableResults irrIds = hSession.createSQLQuery(
            "select id " +
            " from ItemReleaseRuns " +
            " where batchReleaseRunId = :brrId")
            .setParameter("brrId", nodeRunId, LongType.INSTANCE)
            .scroll(ScrollMode.FORWARD_ONLY);
        try {
            // Per-item child tables are cleared while scrolling the item run ids; the item runs
            // themselves are deleted in one statement afterwards.
            while (irrIds.next()) {
                long irrId = ((Number)irrIds.get()[0]).longValue();

                hSession.createSQLQuery("delete from ItemReleaseRunRemConfigs where itemReleaseRunId = :irrId")
                    .setParameter("irrId", irrId, LongType.INSTANCE)
                    .executeUpdate();

                hSession.createSQLQuery("delete from ItemReleaseRunFinConfigs where itemreleaserun_id = :irrId")
                    .setParameter("irrId", irrId, LongType.INSTANCE)
                    .executeUpdate();

                hSession.createSQLQuery("delete from ItemReleaseRunState where itemReleaseRunId = :irrId")
                    .setParameter("irrId", irrId, LongType.INSTANCE)
                    .executeUpdate();
            }
        } finally {
            HibernateUtil.closeResultSet(irrIds, hSession);
        }

        delCount = hSession.createSQLQuery("delete from ItemReleaseRuns where batchReleaseRunId = :brrId")
            .setParameter("brrId", nodeRunId, LongType.INSTANCE)
            .executeUpdate();

        LOG.debug("Deleted {} ItemReleaseRuns for NodeReleaseRun #{}", delCount, nodeRunId);

        hSession.createSQLQuery("delete from BatchReleaseFinishedItems where batchReleaseRunId = :brrId")
            .setParameter("brrId", nodeRunId, LongType.INSTANCE)
            .executeUpdate();

        hSession.createSQLQuery("delete from BatchReleaseFailedItems where batchReleaseRunId = :brrId")
            .setParameter("brrId", nodeRunId, LongType.INSTANCE)
            .executeUpdate();

        delCount = hSession.createSQLQuery("delete from BatchReleaseRuns where id = :brrId")
            .setParameter("brrId", nodeRunId, LongType.INSTANCE)
            .executeUpdate();

        // Exactly one row is expected; any other count is only logged.
        if (delCount == 1) {
            LOG.debug("Deleted NodeReleaseRun #{}", nodeRunId);
        } else {
            LOG.warn("Deletion of NodeReleaseRun #{} returned unexpected count={}", nodeRunId, delCount);
        }
    }

    // Workflow activity handled by the Release actor
    static final String RELEASE_ACT_ID = "com.miriria.release";

    /**
     * A mutable holder, so that the map entry for a destination stays the same object to lock on
     * while its handler is created, replaced or cleared.
     */
    private static class ReleaseHandlerEntry {
        private ReleaseHandler handler;
    }

    /**
     * Registers with the engine for the release activity only. It is not notifiable and ignores
     * availability counts, so work is found by polling.
     */
    private class ReleaseDActor implements InvokingActor {
        public void register(WorkflowEngine engine, String actorId) {
            // Records the id the engine registered this actor under; it is the only assignment of
            // the daemon's actorId.
            ReleaseDaemon.this.actorId = actorId;
        }

        public boolean isNotifiable() {
            return false;
        }

        public void processesAvailable(int count) {
        }

        public Set<String> getActivities() {
            return new HashSet<String>(Arrays.asList(
                new String[] {
                    RELEASE_ACT_ID
                }));
        }

        public void shutdown() {
        }
    }

    /**
     * startRelease is called when a node is claimed; endRelease and errorReleasing are called only
     * when the node's release completes without an exception propagating.
     */
    public interface ReleaseListener {
        void startRelease(long nodeId);

        void endRelease(long nodeId);

        void errorReleasing(long nodeId);
    }
}
