/*
 * Runs an import daemon that turns XML configuration files in one directory into running document
 * sources, and keeps them in step with those files and with a server connection. A heartbeat
 * thread logs in and moves the daemon from Disconnected to Started, or back again on errors. While
 * Started, a configuration thread rescans the directory every second to load, reload or drop
 * sources. Each polling source gets a timer thread that shares a per-record mutex with the stop
 * logic, and HTTP-serving sources map servlets into one embedded Tomcat. A scheduled task purges
 * aged items from move-to folders, and startStopMutex guards the state and the thread-exit
 * handshakes.
 */
package scanserver.importd;

import com.miriria.config.MiriRiaConfiguration;
import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.PollingDocumentSource;
import com.miriria.importd.sources.PollingDocumentSourceConfiguration;

import java.io.File;
import java.io.FileFilter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.StreamSupport;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Store;
import javax.servlet.Servlet;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.search.LogicalOperator;
import microsoft.exchange.webservices.data.core.enumeration.service.DeleteMode;
import microsoft.exchange.webservices.data.core.service.folder.Folder;
import microsoft.exchange.webservices.data.core.service.item.EmailMessage;
import microsoft.exchange.webservices.data.core.service.item.Item;
import microsoft.exchange.webservices.data.core.service.schema.ItemSchema;
import microsoft.exchange.webservices.data.search.FindItemsResults;
import microsoft.exchange.webservices.data.search.ItemView;
import microsoft.exchange.webservices.data.search.filter.SearchFilter;

import org.apache.catalina.Container;
import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.LifecycleState;
import org.apache.catalina.Wrapper;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.core.StandardHost;
import org.apache.catalina.startup.Tomcat;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.comm.ConfigConst;
import scanclient.model.auth.User;
import scanclient.model.index.DynaFieldEvaluator;
import scanclient.model.notification.GlobalScriptUpdateNotification;
import scanclient.model.notification.UserNotification;
import scanclient.util.FileUtils;

import daltetec.classloader.CustomClassLoaderUtils;
import daltetec.error.ScanAppErrorCode;
import daltetec.error.ScanClientApiFault;
import daltetec.util.SafeMethods;

import scanserver.config.ApacheConfigurationBridge;
import scanserver.importd.sources.BoxSkillSource;
import scanserver.importd.sources.BoxSkillSourceConfiguration;
import scanserver.importd.sources.EmailSourceConfiguration;
import scanserver.importd.sources.ExchangeEmailSource;
import scanserver.importd.sources.ExtLibLoader;
import scanserver.importd.sources.FileSystemDocumentSourceConfiguration;
import scanserver.importd.sources.HttpSource;
import scanserver.importd.sources.HttpSourceConfiguration;
import scanserver.importd.sources.InfuseSource;
import scanserver.importd.sources.InfuseSourceConfiguration;
import scanserver.importd.sources.JavamailSource;
import scanserver.importd.sources.XmlDocumentSourceConfiguration;
import scanserver.importd.sources.providers.HttpApiSource;
import scanserver.importd.sources.providers.HttpApiSourceConfiguration;

public class ImportDaemon {
    
    private static final Logger LOG = LogManager.getLogger(ImportDaemon.class);
    
    // 10 seconds
    private static final long PERIOD_HEARTBEAT = 10L * 1000L;
    
    // 1 second
    private static final long PERIOD_CONFIG_FILE_CHECK = 1L * 1000L;
    
    // 1 minute
    private static final long PERIOD_PURGE_THREAD_CHECK = 1L * 60L * 1000L;
    
    /**
     * Configuration keys that start with the canonicalized form of this prefix are applied to the
     * Tomcat protocol handler, with the last dot-separated segment naming the attribute; for
     * example, a key ending in ".maxThreads" sets maxThreads.
     */
    static final String CONNECTOR_PROPS_PREFIX = "importd.embedded.http.connector.";
    
    /**
     * Same mechanism as the plain connector prefix, but these keys are applied only when the
     * embedded server uses SSL.
     */
    static final String CONNECTOR_SSL_PROPS_PREFIX = "importd.embedded.http.ssl_connector.";
    
    /**
     * Per-file record that ties a loaded configuration to its source instance and start flag;
     * docSources holds these raw, keyed by configuration file name.
     */
    static abstract class DocSourceRec<C extends DocumentSourceConfiguration,
            D extends DocumentSource<C>> {
        
        /**
         * The file name of this field is the key in docSources, and the uniqueness check uses it
         * to skip the record being replaced on reload.
         */
        File configFile;
        
        /**
         * Timestamp taken at load time; checkConfigurations reloads the record only when the
         * file's lastModified is strictly greater than this.
         */
        long configFileLastMod;
        
        C config;
        
        Class<D> docSourceClass;
        
        D docSource;
        
        /**
         * Set to true only after docSource.start() returns, so a source whose start throws stays
         * false, and stopDocumentSource then skips it.
         */
        boolean started = false;
        
    }
    
    /**
     * The concrete record subtypes add no fields; they fix the generic parameters so that
     * loadDocumentSourceConfiguration can build the record matching the source class.
     */
    static class BoxSkillDocSourceRec
            extends DocSourceRec<BoxSkillSourceConfiguration, BoxSkillSource> {
    }

    static class InfuseDocSourceRec
            extends DocSourceRec<InfuseSourceConfiguration, InfuseSource> {
    }

    static class HttpDocSourceRec
            extends DocSourceRec<HttpSourceConfiguration, HttpSource> {
    }
    
    static class HttpApiDocSourceRec
            extends DocSourceRec<HttpApiSourceConfiguration, HttpApiSource<HttpApiSourceConfiguration>> {
    }
    
    /**
     * Record for polling sources, which adds the state that coordinates the per-source timer
     * thread with startDocumentSource and stopDocumentSource.
     */
    static class PollingDocSourceRec
            extends DocSourceRec<PollingDocumentSourceConfiguration, 
            PollingDocumentSource<PollingDocumentSourceConfiguration>> {
        
        /**
         * Guards shouldRun and pollingTimer, and is the monitor used for wait/notify between the
         * timer thread and the stopping thread.
         */
        final Object mutex = new Object();
        
        /**
         * Cleared to null by the timer thread itself as it exits; stopDocumentSource waits on the
         * mutex until it sees null.
         */
        PollingDocSourceTimer pollingTimer;
        
        /**
         * Set true by startDocumentSource before the timer starts and false by stopDocumentSource;
         * the timer checks it before every poll.
         */
        boolean shouldRun = false;
        
        /**
         * Count of completed poll attempts, failed ones included, incremented by the timer thread
         * after each poll and outside the mutex.
         */
        int pollCount = 0;
        
    }
    
    /**
     * Thread that calls poll() on one polling source, then waits one period measured from the end
     * of that poll, until shouldRun is cleared.
     */
    static class PollingDocSourceTimer extends Thread {
        
        final PollingDocSourceRec pdsRec;
        
        final int periodMs;
        
        public PollingDocSourceTimer(PollingDocSourceRec pdsRec) {
            this.pdsRec = pdsRec;
            // The configured period in seconds is converted to milliseconds here; for example, 30
            // s gives a 30000 ms wait.
            this.periodMs = pdsRec.config.getPollPeriodSec() * 1000;
            setName("Polling Timer (" + pdsRec.config.getName() + ")");
            // A daemon thread, so a timer left running does not keep the JVM alive.
            setDaemon(true);
        }
        
        @Override
        public void run() {
            // Starting from 0 makes pollAt equal to periodMs, a time long past, so the wait loop
            // is skipped and the first poll runs at once.
            long lastPollTs = 0;
            for (; ;) {
                synchronized (pdsRec.mutex) {
                    long now;
                    // Thread.sleep is not used since we want to allow being
                    // interrupted, in the event that the configuration has
                    // requested to stop this timer
                    long pollAt = lastPollTs + periodMs;
                    // Both conditions are re-checked after every wakeup, so timeouts, interrupts,
                    // spurious wakeups and the notify from stopDocumentSource all end up here;
                    // each wait covers only the remaining time.
                    while (pdsRec.shouldRun && (now = System.currentTimeMillis()) < pollAt) {
                        if (LOG.isTraceEnabled()) {
                            LOG.trace("Will wait for " + (pollAt - now) + " ms before polling");
                        }
                        try {
                            pdsRec.mutex.wait(pollAt - now);
                            LOG.trace("Exited wait");
                        } catch (InterruptedException ex) {
                            // ignore and re-check variable
                        }
                    }
                    // Clearing pollingTimer and notifying while holding the mutex is what releases
                    // stopDocumentSource from its wait loop; without the notify it would block
                    // forever.
                    if (!pdsRec.shouldRun) {
                        LOG.trace("Should exit, notifying control thread.");
                        pdsRec.pollingTimer = null;
                        // notify control thread that we're exiting
                        pdsRec.mutex.notify();
                        break;
                    }
                }
                // The poll runs outside the mutex, so stopDocumentSource can take the mutex and
                // clear shouldRun during a long poll; the timer then exits at its next check.
                try {
                    LOG.trace("Polling cycle starting...");
                    pdsRec.docSource.poll();
                } catch (Throwable t) {
                    LOG.error("Error while performing poll on PollingDocumentSource '"
                            + pdsRec.config.getName() + "'", t);
                }
                // The timestamp is taken after the poll, so the period runs from poll end to poll
                // start; a 60 s period with a 10 s poll gives 70 s between starts.
                lastPollTs = System.currentTimeMillis();
                ++(pdsRec.pollCount);
            }
        }
        
    }
    
    /**
     * Stopped means no threads are running; Disconnected means heartbeat and purge run but no
     * sources do; Started means sources and the configuration timer run.
     */
    private enum State {
        Stopped, Disconnected, Started;
    }
    
    /**
     * Supplies the embedded Tomcat base directory, port and SSL flag; setupTomcat obtains it from
     * AppScope.
     */
    public interface IHttpConfig {
        String getImportdEmbeddedHttpServerroot();
        int getImportdEmbeddedHttpPort();
        boolean getImportdEmbeddedHttpUseSSL();
    }
    
    final File confDir;
    
    /**
     * Maps a file name to the lastModified value it had when its load failed;
     * listConfigurationFiles hides the file until that timestamp changes, so editing the file
     * triggers a retry.
     */
    final Map<String, Long> ignoredConfigs = new HashMap<>();
    
    /**
     * Keyed by file name only, not path; read and changed by the constructor, start/stop, the
     * configuration thread and the purge task, the last of which works on a copy of the values.
     */
    final Map<String, DocSourceRec> docSources;
    
    final ServerConnector srvConn;
    
    final ImportEngine engineImpl;
    
    /**
     * Guards state and both timer-running flags, and is the monitor the heartbeat and
     * configuration threads wait on, so stop() can wake them with notifyAll.
     */
    final Object startStopMutex = new Object();
    /**
     * Both directories are created if missing and checked to be readable and writable by the
     * constructor.
     */
    final File ignoreInfoDir;
    final File permanentFailureDir;
    /**
     * Null until some source needs HTTP; reset to null by a full stop or by a failed setupTomcat,
     * so the next start builds a fresh instance.
     */
    private Tomcat tomcat;
    /**
     * Created on each Stopped-to-Disconnected transition and shut down by stop(true).
     */
    private ScheduledExecutorService purgeExecutor;
    /**
     * Set together with tomcatContextPath by setupTomcat, and cleared together with it when setup
     * fails.
     */
    private Context tomcatContext;
    private String tomcatContextPath;
    
    /**
     * Null means no login has succeeded yet; the heartbeat thread calls login() instead of sending
     * a heartbeat while it is null.
     */
    User user = null;
    
    State state = State.Stopped;
    
    /**
     * Set before the heartbeat thread starts and cleared when it exits; stop(true) waits in
     * one-second steps until it reads false.
     */
    boolean heartbeatTimerRunning = false;
    
    /**
     * Cleared when the configuration thread exits; both stop modes wait until it reads false.
     */
    boolean configTimerRunning = false;
    
    /**
     * Validates the three directories, hands the engine to DbServerScript, and loads every
     * configuration file into docSources without starting anything; sources start once start()
     * reaches Started.
     */
    public ImportDaemon(File confDir, File ignoreInfoDir, File permanentFailureDir, 
                        ServerConnector serverConnector, ImportEngine importEngine) {
        if (!confDir.exists() || !confDir.isDirectory()) {
            throw new RuntimeException("Configuration directory "
                    + confDir.getAbsolutePath() + " does not exist or is not a directory");
        }
        if (!confDir.canRead()) {
            throw new RuntimeException(
                    "Cannot read from configuration directory " + confDir.getAbsolutePath());
        }
        this.confDir = confDir;
        LOG.info("Will load DocumentSource configurations from directory "
                + confDir.getAbsolutePath());
        
        // The directory must be given; it is created if missing, then checked again because mkdir
        // can fail and does not create missing parent directories.
        if (ignoreInfoDir == null)
        {
            throw new RuntimeException("Ignore information directory is null");
        }
        LOG.info("Ignore information directory is " + ignoreInfoDir.getAbsolutePath());
        if (!ignoreInfoDir.exists()) {
            // The mkdir result is not checked here; the existence and type check just below
            // reports the failure instead.
            ignoreInfoDir.mkdir();
        }
        if (!ignoreInfoDir.exists() || !ignoreInfoDir.isDirectory()) {
            throw new RuntimeException("Ignore information directory "
                    + ignoreInfoDir.getAbsolutePath() + " does not exist or is not a directory");
        }
        if (!ignoreInfoDir.canRead() || !ignoreInfoDir.canWrite()) {
            throw new RuntimeException("Cannot read/write from Ignore information directory "
                    + ignoreInfoDir.getAbsolutePath());
        }
        this.ignoreInfoDir = ignoreInfoDir;
        
        if (permanentFailureDir == null)
        {
            throw new RuntimeException("Permanent failure directory is null");
        }
        LOG.info("Permanent failure directory is " + permanentFailureDir.getAbsolutePath());
        if (!permanentFailureDir.exists()) {
            // Same create-then-verify sequence as for the ignore information directory.
            permanentFailureDir.mkdir();
        }
        if (!permanentFailureDir.exists() || !permanentFailureDir.isDirectory()) {
            throw new RuntimeException("Permanent failure directory "
                    + permanentFailureDir.getAbsolutePath() + " does not exist or is not a directory");
        }
        if (!permanentFailureDir.canRead() || !permanentFailureDir.canWrite()) {
            throw new RuntimeException("Cannot read/write from permanent failure directory "
                    + permanentFailureDir.getAbsolutePath());
        }
        this.permanentFailureDir = permanentFailureDir;        
        
        srvConn = serverConnector;
        engineImpl = importEngine;
        DbServerScript.initialize(engineImpl);
        
        List<File> confFiles = listConfigurationFiles();
        if (confFiles.isEmpty()) {
            docSources = new HashMap<>();
        } else {
            // Capacity is chosen so all files fit under the default 0.75 load factor without
            // rehashing; for example, 6 files give (int)(6 / 0.75) + 1 = 9.
            docSources = new HashMap<>((int)(confFiles.size() / 0.75) + 1);
        }
        if (confFiles.isEmpty()) {
            LOG.warn("No DocumentSource configurations in configuration directory");
        } else {
            LOG.info("Found " + confFiles.size() + " configurations");
            for (File confFile : confFiles) {
                // A file that fails to load is left out; unlike in checkConfigurations, it is not
                // added to ignoredConfigs, so the first scan after start retries it once. Because
                // the uniqueness check sees only records loaded so far, the first of two files
                // sharing a resource ID in listing order wins.
                DocSourceRec dsRec = loadDocumentSourceConfiguration(confFile);
                if (dsRec != null) {
                    docSources.put(confFile.getName(), dsRec);
                    LOG.info(String.format("Loaded configuration '%s' from file %s",
                            dsRec.config.getName(), confFile.getName()));
                }
            }
            LOG.info("Loaded " + docSources.size() + " configurations");
        }
    }
    
    /**
     * A three-step state machine: from Stopped it only starts the heartbeat and purge threads; the
     * heartbeat thread calls start() again after login to move from Disconnected to Started; in
     * Started it only warns.
     */
    public void start() {
        synchronized (startStopMutex) {
            if (state == State.Started) {
                LOG.warn("Already started");
                
            } else if (state == State.Stopped) {
                LOG.info("Starting...");
                // The daemon stays Disconnected until the heartbeat thread has logged in and calls
                // start() again.
                state = State.Disconnected;
                
                startHeartbeatTimer();
                
                //run purge task thread
                startPostProcessPurgeTask();
                
            } else if (state == State.Disconnected) {
                LOG.info("Connected to server");
                state = State.Started;
                // Scanning first picks up files added, changed or removed while disconnected; the
                // sources it loads are started right there, so the loop below only logs warnings
                // for them.
                checkConfigurations();
                
                // only construct and setup Tomcat if any of the
                // configured DocumentSources needs an HTTP server
                boolean needsAnHttpEmbeddedServer =
                        docSources.values()
                        .stream()
                        .anyMatch(source -> source.docSource instanceof IHttpEmbeddedServer);
                // On a reconnect with Tomcat still running, setupTomcat returns without building a
                // new instance, so the existing servlets and listener stay in place.
                if (needsAnHttpEmbeddedServer) {
                    setupTomcat();
                }
                
                LOG.debug("Starting {} DocumentSources", docSources.size());
                // Each source is started on its own, and a failure is logged without stopping the
                // others; disabled sources return without starting.
                for (DocSourceRec dsRec : docSources.values()) {
                    try {
                        startDocumentSource(dsRec);
                        
                    } catch (Throwable t) {
                        LOG.error("Error while starting DocumentSource '"
                                + dsRec.config.getName() + "'", t);
                    }
                }
                
                try {
                    // On a reconnect Tomcat may still be running from before, since stop(false)
                    // does not stop it.
                    if (needsAnHttpEmbeddedServer && tomcat != null && !isTomcatRunning()) {
                        LOG.info("Starting embedded Tomcat server");
                        tomcat.start();
                        LOG.info("Embedded Tomcat started listening.");
                    }
                } catch (Throwable t) {
                    LOG.error("Could not start embedded Tomcat server. ", t);
                }
                
                // A new configuration thread starts on every transition into Started; stop() waits
                // for the previous one to clear its flag.
                startConfigFileTimer();
                LOG.info("Started");
            } else {
                throw new RuntimeException("Unknown state: " + state);
            }
            LOG.info("Import daemon state={}", state);
        }
    }
    
    /**
     * A full stop: this also ends the heartbeat thread, logs out, shuts down the purge executor
     * and destroys Tomcat.
     */
    public void stop() {
        stop(true);
    }
    
    /**
     * With false, used by the heartbeat thread on errors, it drops to Disconnected and stops the
     * sources and the configuration thread, but keeps the heartbeat and Tomcat running so a later
     * heartbeat can reconnect.
     */
    private void stop(boolean stopHeartbeat) {
        synchronized (startStopMutex) {
            if (state == State.Stopped) {
                LOG.warn("Already stopped");
                return;
            }
            // The state changes before the waits below, so the timer threads woken by notifyAll
            // see it and leave their loops.
            state = stopHeartbeat ? State.Stopped : State.Disconnected;
            LOG.info("State changed to {}", state);
            if (stopHeartbeat) {
                LOG.info("Stopping heartbeat thread");
                // wait releases startStopMutex so the heartbeat thread can enter its synchronized
                // block and see Stopped; notifyAll is repeated every second until the flag clears,
                // since the flag is cleared outside the mutex.
                while (heartbeatTimerRunning) {
                    startStopMutex.notifyAll();
                    try {
                        startStopMutex.wait(1000);
                    } catch (InterruptedException ex) {
                        // ignore, will re-check
                    }
                }
                try {
                    // Logout is attempted only if a login has succeeded, and a failure here is
                    // logged without aborting the stop.
                    if (user != null) {
                        srvConn.logoutClientComponent();
                        LOG.info("Logged out");
                    }
                } catch (Exception ex) {
                    LOG.warn("Error while logging out", ex);
                }
                // purgeExecutor is never null here, because any state other than Stopped was
                // reached through start() from Stopped, which creates it; shutdownNow also
                // interrupts a purge that is running.
                purgeExecutor.shutdownNow();
                if (tomcat != null) {
                    try {
                        tomcat.stop();
                        tomcat.destroy();
                    } catch (Exception ex) {
                        LOG.warn("Error while stopping the embedded Tomcat", ex);
                    }
                    // Nulling the field makes the next start build a new Tomcat rather than reuse
                    // a destroyed one.
                    tomcat = null;
                }
            }
            
            LOG.debug("Stopping configuration checking thread");
            // The same notify-and-wait handshake is used for the configuration thread in both stop
            // modes.
            while (configTimerRunning) {
                startStopMutex.notifyAll();
                try {
                    startStopMutex.wait(1000);
                } catch (InterruptedException ex) {
                    // ignore, will re-check
                }
            }
            
            LOG.debug("Stopping {} DocumentSources", docSources.size());
            // stopDocumentSource returns early for disabled or not-started records, so every
            // record can be passed to it.
            for (DocSourceRec dsRec : docSources.values()) {
                stopDocumentSource(dsRec);
            }
            
            LOG.info(String.format("Daemon stopped at state %s", state));
        }
    }
    
    /**
     * Each iteration logs in or sends a heartbeat, moves Disconnected to Started on success or
     * Started to Disconnected on failure, then waits PERIOD_HEARTBEAT; only the Stopped state ends
     * the loop.
     */
    private void startHeartbeatTimer() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LOG.info("Heartbeat thread [{}] started", Thread.currentThread().getName());
                for (;;) {
                    try {
                        try {
                            // On the first pass user is null, so login runs; if it throws, the
                            // handler below treats it like any other heartbeat error.
                            if (user == null) {
                                login();
                            } else {
                                LOG.trace("Sending heartbeat...");
                                // The server returns pending notifications with each heartbeat; a
                                // global script update clears the global script cached by srvConn,
                                // and other kinds are only logged.
                                List<UserNotification> notifs = srvConn.sendHeartbeat();
                                
                                for (UserNotification notif : notifs) {
                                    if (notif instanceof GlobalScriptUpdateNotification) {
                                        LOG.info("Received Global Script update notification");
                                        srvConn.clearGlobalScript();
                                    } else {
                                        // log notification
                                        LOG.info("Received notification: " + notif.getClass().getName());
                                    }
                                }
                            }
                            // start() takes startStopMutex again, which works because Java
                            // monitors are reentrant; this is the step that moves Disconnected to
                            // Started.
                            synchronized (startStopMutex) {
                                if (state == State.Disconnected) {
                                    start();
                                }
                            }
                            
                        } catch (Throwable ex) {
                            boolean shouldStop = true;
                            // Only an invalid-session error triggers an immediate re-login; any
                            // other error, or a failed re-login, leads to a disconnect.
                            ScanAppErrorCode errorCode = ScanClientApiFault.getErrorCodeFromJAXBExceptionObject(ex);
                            if (errorCode == ScanAppErrorCode.INVALID_SESSION) {
                                LOG.info("Server-side session error: " + ex.getMessage());
                                // Session error. We should perform login again.
                                try {
                                    LOG.info("Attempting to re-login...");
                                    login();
                                    shouldStop = false;
                                    LOG.info("Relogin succesfull");
                                } catch (Exception e) {
                                    LOG.error("Failed to re-login", e);
                                }
                            } else {
                                LOG.error("Error while sending heartbeat", ex);
                            }
                            // After a disconnect, user stays non-null, so the next iteration sends
                            // a heartbeat and, if it succeeds, calls start() to reconnect without
                            // logging in again.
                            synchronized (startStopMutex) {
                                if (shouldStop) {
                                    if (state == State.Started) {
                                        stop(false);
                                    }
                                } else {
                                    if (state == State.Disconnected) {
                                        start();
                                    }
                                }
                            }
                        }
                        
                        // wait for the heartbeat period to elapse before
                        // re-entering the loop
                        synchronized (startStopMutex) {
                            // The wait is measured from now, after the work above, and only a
                            // change to Stopped ends it early.
                            long waitUntil = System.currentTimeMillis() + PERIOD_HEARTBEAT;
                            long now;
                            while (state != State.Stopped && (now = System.currentTimeMillis()) < waitUntil) {
                                try {
                                    startStopMutex.wait(waitUntil - now);
                                } catch (InterruptedException ex) {
                                    // ignore, will waiting again
                                }
                            }
                            // The notifyAll wakes stop(true), which is waiting for this thread to
                            // exit.
                            if (state == State.Stopped) {
                                // notify the stop() method that we're not running
                                startStopMutex.notifyAll();
                                break;
                            }
                            heartbeatTimerRunning = true;
                        }
                        
                    } catch (Throwable t) {
                        LOG.error("Unexpected error in thread [{}]",
                                Thread.currentThread().getName(), t);
                    }
                }
                // This line is reached only through the break on Stopped, after stop(true) has
                // already been notified.
                heartbeatTimerRunning = false;
                LOG.info("Heartbeat Timer thread exits");
            }
        }, "Heartbeat Timer");
        // Setting the flag before the thread starts means a stop(true) issued immediately after
        // still waits for the thread.
        heartbeatTimerRunning = true;
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOG.error("Uncaught exception in thread [{}]", t.getName(), e);
            }
        });
        thread.start();
    }

    /**
     * Stores the user, registers it with DynaFieldEvaluator, then copies the server's importd
     * properties into system properties; if a later step throws, user is already set, so the next
     * iteration sends heartbeats instead of logging in again.
     */
    private void login() throws Exception {
        user = srvConn.loginClientComponent();
        LOG.info(String.format("Logged in with user %s (ID = %d)",
                user.getUserName(), user.getId()));
        // is this the best place to register the current user?
        DynaFieldEvaluator.registerCurrentUser(user);
        
        Properties props = srvConn.getImportdProperties();
        ConfigConst.copyPropertiesToSystemProperties(props);
        ConfigConst.dumpKnownSystemProperties();
    }

    private void startPostProcessPurgeTask() {
        // A single daemon thread, so purges never overlap and a running purge never blocks JVM
        // exit.
        purgeExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r);
                t.setName("PostProcessPurgeTask Thread");
                t.setDaemon(true); //thread won't prevent process termination
                return t;
            }
        });
        PostProcessPurgeTask pppt = new PostProcessPurgeTask();
        purgeExecutor.scheduleAtFixedRate(pppt, 0L, PERIOD_PURGE_THREAD_CHECK, TimeUnit.MILLISECONDS);
        LOG.info(String.format("Scheduled 'PostProcessPurgeTask' thread to run every %d milliseconds based on %d loaded configurations.",
                PERIOD_PURGE_THREAD_CHECK, docSources.size()));
    }
    
    /**
     * While the state stays Started, this thread rescans the configuration directory every
     * PERIOD_CONFIG_FILE_CHECK, and exits through the same notify handshake as the heartbeat
     * thread.
     */
    private void startConfigFileTimer() {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                LOG.info("Configuration checking thread [{}] started", Thread.currentThread().getName());
                // wait for the configuration period to expire
                for (;;) {
                    try {
                        synchronized (startStopMutex) {
                            long waitUntil = System.currentTimeMillis() + PERIOD_CONFIG_FILE_CHECK;
                            long now;
                            // The loop continues only while Started, so a stop in either mode ends
                            // the wait at the next notifyAll.
                            while (state == State.Started && (now = System.currentTimeMillis()) < waitUntil) {
                                try {
                                    startStopMutex.wait(waitUntil - now);
                                } catch (InterruptedException ex) {
                                    // ignore, will re-check wait timeout
                                }
                            }
                            if (state != State.Started) {
                                // notify the stop() method that we're not running
                                startStopMutex.notifyAll();
                                break;
                            }
                            configTimerRunning = true;
                        }
                        try {
                            // The scan runs after the mutex is released, so start and stop are not
                            // blocked for its duration; a stop issued meanwhile waits in
                            // one-second steps until this thread loops back and exits.
                            checkConfigurations();
                        } catch (Throwable ex) {
                            LOG.error("Error while checking configuration files", ex);
                        }
                    } catch (Throwable t) {
                        LOG.error("Unexpected error in thread [{}]", Thread.currentThread().getName(), t);
                    }
                }
                configTimerRunning = false;
                LOG.info("Configuration checking thread [{}] exits", Thread.currentThread().getName());
            }
        }, "Configuration Timer");
        thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOG.error("Uncaught exception in thread [{}]", t.getName(), e);
            }
        });
        thread.start();
    }
    
    /**
     * Compares the directory with docSources: new files are loaded and started, newer timestamps
     * cause a reload, unchanged files are skipped, and records whose files are no longer listed
     * are stopped and removed.
     */
    private void checkConfigurations() {
        LOG.trace("Checking configuration files...");
        List<File> confFiles = listConfigurationFiles();
        // Sized with the same load-factor formula as docSources, to hold every listed name.
        Set<String> confFileNames = new HashSet<>((int)(confFiles.size() / 0.75) + 1);
        for (File confFile : confFiles) {
            String confFileName = confFile.getName();
            confFileNames.add(confFileName);
            DocSourceRec dsRec = docSources.get(confFileName);
            if (dsRec == null) {
                LOG.info("New configuration file found: " + confFile.getName() + ", loading.");
                dsRec = loadDocumentSourceConfiguration(confFile);
                if (dsRec != null) {
                    LOG.info(String.format("Loaded new configuration '%s' from file %s",
                            dsRec.config.getName(), confFileName));
                    // The file got past the filter, so its timestamp changed; after a successful
                    // load its ignore entry is dropped.
                    ignoredConfigs.remove(confFileName);
                    try {
                        // The record is stored only if start succeeds; a failed start is not added
                        // to ignoredConfigs, so the next scan, about one second later, sees the
                        // file as new and retries.
                        startDocumentSource(dsRec);
                        docSources.put(confFileName, dsRec);
                    } catch (Throwable t) {
                        LOG.error("Error while starting DocumentSource '"
                                + dsRec.config.getName() + "'", t);
                    }
                } else {
                    ignoredConfigs.put(confFileName, confFile.lastModified());
                }
            } else if (confFile.lastModified() > dsRec.configFileLastMod) {
                LOG.info("Configuration file " + confFile.getName()
                        + " was modified, reloading.");
                DocSourceRec newDsRec = loadDocumentSourceConfiguration(confFile);
                if (newDsRec != null) {
                    LOG.info(String.format("Reloaded configuration '%s' from file %s",
                            newDsRec.config.getName(),confFileName));
                    ignoredConfigs.remove(confFileName);
                    // The old source is stopped and removed before the new one starts, which frees
                    // its servlet names; if the new start fails, the file has no record, and the
                    // next scan treats it as new and retries.
                    stopDocumentSource(dsRec);
                    docSources.remove(confFileName);
                    try {
                        startDocumentSource(newDsRec);
                        docSources.put(confFileName, newDsRec);
                    } catch (Throwable t) {
                        LOG.error("Error while starting DocumentSource '"
                                + newDsRec.config.getName() + "'", t);
                    }
                } else {
                    // A modified file that fails to load keeps its old source running for now;
                    // because it is now ignored, the next scan does not list it, so the removal
                    // loop below stops and drops the old source.
                    ignoredConfigs.put(confFileName, confFile.lastModified());
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace(String.format("File %s not modified, not reloading configuration '%s'",
                            confFile.getName(), dsRec.config.getName()));
                }
            }
        }
        // Removing through the iterator deletes entries from the key set while iterating it
        // without a ConcurrentModificationException.
        for (Iterator<String> loadedConfFileNames = docSources.keySet().iterator();
                loadedConfFileNames.hasNext(); ) {
            String loadedConfFileName = loadedConfFileNames.next();
            if (!confFileNames.contains(loadedConfFileName)) {
                DocSourceRec dsRec = docSources.get(loadedConfFileName);
                LOG.info(String.format("Configuration file %s for DocumentSource '%s' has disappeared, will stop and remove DocumentSource."
                        , loadedConfFileName, dsRec.config.getName()));
                stopDocumentSource(dsRec);
                loadedConfFileNames.remove();
                LOG.info("Stopped and removed DocumentSource '" + dsRec.config.getName() + "'");
            }
        }
    }
    
    /**
     * Reads the file, requires a class name and a unique resource ID, loads and constructs the
     * class, and wraps it in the record type matching the source class; every failure is logged
     * and returns null.
     */
    private DocSourceRec loadDocumentSourceConfiguration(File confFile) {
        String confFileName = confFile.getName();
        DocumentSourceConfiguration dsc = null;
        try {
            dsc = ConfigurationReader.readConfiguration(confFile);
            LOG.debug(String.format("Read configuration '%s' from file %s",
                    dsc.getName(), confFileName));
            String docSrcClsName = dsc.getDocumentSourceClassName();
            if (docSrcClsName == null || docSrcClsName.isEmpty()) {
                LOG.warn(String.format("Configuration '%s' in file %s has a null or empty DocumentSource class name, ignoring.",
                        dsc.getName(), confFileName));
                return null;
            }
            String uniqResId = dsc.getUniqueResourceId();
            if (uniqResId == null || uniqResId.isEmpty()) {
                LOG.warn(String.format("Configuration '%s' in file %s has a null or empty unique resource ID, ignoring.",
                        dsc.getName(), confFileName));
                return null;
            }
            LOG.debug(String.format("Configuration '%s' in file %s specifies resource ID %s",
                    dsc.getName(), confFileName, uniqResId));
            // check for other loaded configs with the same unique resource id
            Map<String, Set<String>> uniqResIds = new HashMap<>();
            for (DocSourceRec dsRec : docSources.values()) {
                // The record from the same file is skipped, so a reload does not clash with the
                // version it replaces.
                if (dsRec.configFile.getName().equals(confFileName)) {
                    continue;
                }
                Set<String> docSrcClsUniqResIds = uniqResIds.get(docSrcClsName);
                if (docSrcClsUniqResIds == null) {
                    docSrcClsUniqResIds = new HashSet<>();
                    uniqResIds.put(docSrcClsName, docSrcClsUniqResIds);
                }
                docSrcClsUniqResIds.add(dsRec.config.getUniqueResourceId());
            }
            
            Set<String> docSrcClsUniqResIds = uniqResIds.get(docSrcClsName);
            if (docSrcClsUniqResIds == null || !docSrcClsUniqResIds.contains(uniqResId)) {
                LOG.debug("Configuration '" + dsc.getName()
                        + "' specifies a unique resource ID");
            } else {
                LOG.warn(String.format("Configuration '%s' in file %s specifies a unique resource ID that is used by another configuration and will be ignored",
                        dsc.getName(), confFileName));
                return null;
            }
            Class<?> docSrcClass = CustomClassLoaderUtils.loadClass(
                    ExtLibLoader.getCustomClassLoaders(), null, docSrcClsName);
            LOG.debug(String.format("Loaded DocumentSource class %s for configuration '%s'",
                    docSrcClsName, dsc.getName()));
            if (!(DocumentSource.class.isAssignableFrom(docSrcClass))) {
                LOG.warn(String.format("Configuration '%s' in file %s specifies a DocumentSource class that is not a sub-class of DocumentSource, ignoring.",
                        dsc.getName(), confFileName));
                return null;
            }
            Class<? extends DocumentSource> asDocSourceClass = docSrcClass.asSubclass(DocumentSource.class);
            
            DocumentSource ds;
            // Infuse configurations need a public constructor taking the engine and the
            // configuration, and all others a public one taking only the engine; getConstructor
            // finds only public constructors, and a missing one throws NoSuchMethodException,
            // which is caught below.
            if(dsc instanceof InfuseSourceConfiguration) {
            	Constructor<? extends DocumentSource> cons = asDocSourceClass.getConstructor(ImportEngine.class, InfuseSourceConfiguration.class);
            	ds = cons.newInstance(engineImpl, dsc);
            }else {
            	Constructor<? extends DocumentSource> cons = asDocSourceClass.getConstructor(ImportEngine.class);
            	ds = cons.newInstance(engineImpl);	
            }
            LOG.debug(String.format("Constructed DocumentSource instance for configuration '%s'",
                    dsc.getName()));

            DocSourceRec dsRec;
            // The first matching branch wins, with polling checked first; a class matching none
            // throws, is caught below and logged, and the message names its ancestor that directly
            // extends DocumentSource.
            if (PollingDocumentSource.class.isAssignableFrom(asDocSourceClass)) {
                PollingDocSourceRec pdsr = new PollingDocSourceRec();
                pdsr.config = (PollingDocumentSourceConfiguration)dsc;
                pdsr.docSource = (PollingDocumentSource)ds;
                pdsr.docSourceClass = (Class) asDocSourceClass;
                dsRec = pdsr;
            } else if (BoxSkillSource.class.isAssignableFrom(asDocSourceClass)) {
                BoxSkillDocSourceRec bsdsr = new BoxSkillDocSourceRec();
                bsdsr.config = (BoxSkillSourceConfiguration)dsc;
                bsdsr.docSource = (BoxSkillSource)ds;
                bsdsr.docSourceClass = (Class) asDocSourceClass;
                dsRec = bsdsr;
            } else if (InfuseSource.class.isAssignableFrom(asDocSourceClass)) {
                InfuseDocSourceRec bsdsr = new InfuseDocSourceRec();
                bsdsr.config = (InfuseSourceConfiguration)dsc;
                bsdsr.docSource = (InfuseSource)ds;
                bsdsr.docSourceClass = (Class) asDocSourceClass;
                dsRec = bsdsr;
            } else if (HttpSource.class.isAssignableFrom(asDocSourceClass)) {
                HttpDocSourceRec bsdsr = new HttpDocSourceRec();
                bsdsr.config = (HttpSourceConfiguration)dsc;
                bsdsr.docSource = (HttpSource)ds;
                bsdsr.docSourceClass = (Class) asDocSourceClass;
                dsRec = bsdsr;
            } else {
                throw new RuntimeException("Unknown DocumentSource type: "
                        + getDocumentSourceType(asDocSourceClass).getName());
            }
            
            dsRec.configFile = confFile;
            dsRec.configFileLastMod = confFile.lastModified();
            return dsRec;
            
        } catch (Exception ex) {
            LOG.error(String.format("Error while loading configuration '%s' from file %s",
                    (dsc != null ? dsc.getName() : null), confFileName), ex);
            return null;
        }
    }
    
    /**
     * Skips disabled or already started sources, maps any servlets into Tomcat, then configures
     * and starts the source and, for polling sources, its timer; it throws if the source or Tomcat
     * fails to start.
     */
    void startDocumentSource(DocSourceRec dsRec) throws DocumentSourceException {
        if (!dsRec.config.isEnabled()) {
            LOG.info(String.format("DocumentSource '%s' is disabled, will not start it",
                    dsRec.config.getName()));
            return;
        }
        if (dsRec.started) {
            LOG.warn("DocumentSource '" + dsRec.config.getName() + "' is already started");
            return;
        }
        if (dsRec instanceof PollingDocSourceRec) {
            PollingDocSourceRec pdsRec = (PollingDocSourceRec)dsRec;
            synchronized (pdsRec.mutex) {
                // Guards against starting a second timer thread for the same record.
                if (pdsRec.shouldRun
                        && pdsRec.pollingTimer != null
                        && pdsRec.pollingTimer.isAlive()) {
                    LOG.warn(String.format("Timer for PollingDocumentSource '%s' is already running",
                            pdsRec.config.getName()));
                    return;
                }
            }
        }
        // Add Servlet & ServletMapping to Tomcat if DocumentSource
        // requires an embedded HTTP server
        if (dsRec.docSource instanceof IHttpEmbeddedServer) {
            // Requires setupTomcat to have set tomcat and tomcatContext first. Servlets are mapped
            // before the source starts, and Tomcat itself is started by start() after all sources.
            // A configuration added while the daemon runs may be the first to need Tomcat.
            if (tomcat == null) {
                // The embedded server is set up on demand here, so a source added while running
                // can map its servlets.
                setupTomcat();
            }
            Map<Servlet, String[]> servletMapping =
                    ((IHttpEmbeddedServer) dsRec.docSource).getServletMappings();
            if (dsRec.config instanceof InfuseSourceConfiguration) {
                // HACK:
                // Generate a unique servlet name for Infuse DocumentSource plugins
            	for (Map.Entry<Servlet, String[]> entry : servletMapping.entrySet()) {
            		Servlet servlet = entry.getKey();
            		String[] urlsMappings = entry.getValue();
            		InfuseSourceConfiguration c = (InfuseSourceConfiguration) dsRec.config;
                    String pluginName = c.getPluginNameLowerCaseNoSpaces();
                    // Adding the plugin name keeps servlets apart when two Infuse plugins share
                    // one servlet class; for example, "UploadServlet" with plugin "myplugin"
                    // becomes "UploadServlet.myplugin".
                    String servletName = servlet.getClass().getName() + "." + pluginName;

                    try {
                    	tomcat.addServlet(tomcatContextPath, servletName, servlet);
                    } catch (IllegalArgumentException e) {
                        LOG.warn(e.getMessage() + ". Will ingore!");
                        continue;
                    }
                    for (String url : urlsMappings) {
                    	tomcatContext.addServletMappingDecoded(url, servletName);
                    }
            	}
            	
            } else {
                for (Map.Entry<Servlet, String[]> entry : servletMapping.entrySet()) {
                    Servlet servlet = entry.getKey();
                    String[] urlsMappings = entry.getValue();                	
                    // Here the name is just the class name, so a second source using the same
                    // servlet class collides, and its servlet is skipped by the catch below.
                    String servletName = servlet.getClass().getName();

                    try {
                    	tomcat.addServlet(tomcatContextPath, servletName, servlet);
                    } catch (IllegalArgumentException e) {
                        LOG.warn(e.getMessage() + ". Will ingore!");
                        continue;
                    }
                    for (String url : urlsMappings) {
                        tomcatContext.addServletMappingDecoded(url, servletName);
                    }
                }
            }
            // start() starts Tomcat after its sources; a source started later needs it running.
            if (state == State.Started && tomcat != null && !isTomcatRunning()) {
                try {
                    tomcat.start();
                } catch (LifecycleException e) {
                    throw new DocumentSourceException("Could not start the embedded Tomcat", e);
                }
            }
        }

        LOG.info(String.format("Starting source: configuration name=%s, class=%s",
                dsRec.config.getName(), dsRec.docSource.getClass()));
        
        // The configuration is handed over just before start, and the polling timer is created
        // only after start returns and started is set.
        dsRec.docSource.setConfiguration(dsRec.config);
        dsRec.docSource.start();
        dsRec.started = true;
        if (dsRec instanceof PollingDocSourceRec) {
            PollingDocSourceRec pdsRec = (PollingDocSourceRec)dsRec;
            synchronized (pdsRec.mutex) {
                // shouldRun is set before the thread starts and under the mutex, so the timer's
                // first check sees true and polls at once.
                pdsRec.shouldRun = true;
                pdsRec.pollingTimer = new PollingDocSourceTimer(pdsRec);
                pdsRec.pollingTimer.start();
            }
        }
        LOG.info("Started DocumentSource '" + dsRec.config.getName() + "'");
    }
    
    /**
     * Mirrors startDocumentSource: disabled sources were never started, so they return silently;
     * otherwise it stops the polling timer, removes the source's servlets, then stops the source.
     */
    void stopDocumentSource(DocSourceRec dsRec) {
        if (!dsRec.config.isEnabled()) {
            return;
        }
        if (!dsRec.started) {
            LOG.warn("DocumentSource '" + dsRec.config.getName() + "' is already stopped");
            return;
        }

        LOG.info("Stopping DocumentSource '" + dsRec.config.getName() + "'");
        if (dsRec instanceof PollingDocSourceRec) {
            PollingDocSourceRec pdsRec = (PollingDocSourceRec)dsRec;
            synchronized (pdsRec.mutex) {
                // Clearing shouldRun and notifying wakes the timer from its period wait; wait()
                // then releases the mutex so the timer can take it, clear pollingTimer and notify
                // back. If a poll is running, this blocks until it ends.
                if (pdsRec.shouldRun) {
                    pdsRec.shouldRun = false;
                    if (pdsRec.pollingTimer != null) {
                        LOG.trace("Notifying polling timer to exit");
                        pdsRec.mutex.notify();
                        while (pdsRec.pollingTimer != null) {
                            try {
                                pdsRec.mutex.wait();
                                LOG.trace("Notified by exiting polling timer");
                            } catch (InterruptedException ex) {
                                // ignore, will re-check
                            }
                        }
                    }
                }
            }
        }
        // Its servlets go with it, so that the source of a reloaded configuration can map its own
        // servlets under the same names.
        if (dsRec.docSource instanceof IHttpEmbeddedServer && tomcat != null && tomcatContext != null) {
            // Matching uses the Servlet objects the source reports now, compared against each
            // context child's servlet; every child is cast to Wrapper.
            Set<Servlet> servlets = ((IHttpEmbeddedServer) dsRec.docSource).getServletMappings().keySet();
            for (Container child : tomcatContext.findChildren()) {
                if (servlets.contains(((Wrapper) child).getServlet())) {
                    for (String url : ((Wrapper) child).findMappings()) {
                        tomcatContext.removeServletMapping(url);
                    }
                    tomcatContext.removeChild(child);
                }
            }
        }
        // The source is stopped only after its servlets are unmapped, so no new requests reach it.
        dsRec.docSource.stop();
        dsRec.started = false;
        LOG.info("Stopped DocumentSource '" + dsRec.config.getName() + "'");
    }
    
    /**
     * Walks up the superclasses until it reaches the class whose direct superclass is
     * DocumentSource; for X extends Y extends DocumentSource it returns Y.
     */
    final Class<? extends DocumentSource> getDocumentSourceType(Class<? extends DocumentSource> asDocSourceClass) {
        Class<? extends DocumentSource> c = asDocSourceClass;
        while (!c.getSuperclass().equals(DocumentSource.class)) {
            c = c.getSuperclass().asSubclass(DocumentSource.class);
        }
        return c;
    }
    
    /**
     * Accepts regular files whose name ends in ".xml" in any letter case, such as "Mail.XML", and
     * hides ignored files whose timestamp is unchanged; the info message repeats on every scan
     * while such a file stays untouched.
     */
    final List<File> listConfigurationFiles() {
        File[] confFiles = confDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                String filename = file.getName();
                if (!file.isFile() || !filename.toLowerCase().endsWith(".xml")) {
                    return false;
                }
                Long lastMod = ignoredConfigs.get(filename);
                if (lastMod != null && lastMod == file.lastModified()) {
                    LOG.info("Ignoring configuration file " + filename
                            + " as it caused an error the last time it was loaded");
                    return false;
                }
                return true;
            }
        });
        // The array is copied into an ArrayList, so callers get a mutable list.
        return new ArrayList<>(Arrays.asList(confFiles));
    }
    
    /**
     * Returns early if Tomcat is already running; otherwise it builds a new, unstarted instance
     * with base directory, port, connector settings, error valve and one root context, and nulls
     * all three fields on any failure.
     */
    private void setupTomcat() {
        if (isTomcatRunning()) {
            return;
        }
        try {
            LOG.debug("Creating new embedded Tomcat");
            IHttpConfig tomcatConfig = AppScope.getHttpConfig();
            tomcat = new Tomcat();
            tomcat.setBaseDir(tomcatConfig.getImportdEmbeddedHttpServerroot());
            tomcat.setPort(tomcatConfig.getImportdEmbeddedHttpPort());
            // The connector's "server" property sets a fixed value for the Server response header.
            tomcat.getConnector().setProperty("server", "MiriRia");
            setupConnector(tomcat.getConnector(), tomcatConfig.getImportdEmbeddedHttpUseSSL(),
                    AppScope.getItConfig());
            ((StandardHost) tomcat.getHost()).setErrorReportValveClass(
                    "scanserver.importd.TomcatErrorReportValve");
            //Tomcat always uses '/' as context path (i.e. servlet's will be
            //exposed using only the servlet mapping.
            tomcatContextPath = "";
            // The context's document base is the process working directory at setup time.
            String docBase = new java.io.File(".").getAbsolutePath();
            tomcatContext = tomcat.addContext(tomcatContextPath, docBase);
            
            
        } catch (Throwable t) {
            LOG.error("Failed to create new Tomcat", t);
            tomcat = null;
            tomcatContextPath = null;
            tomcatContext = null;
        }
        
    }
    
    /**
     * True only when a Tomcat exists, its engine exists, and the engine's lifecycle state is
     * STARTED; false for a null or merely built instance.
     */
    public boolean isTomcatRunning() {
        return tomcat != null
                && tomcat.getEngine() != null
                && tomcat.getEngine().getState() != null
                && tomcat.getEngine().getState().equals(LifecycleState.STARTED);
    }
    
    /**
     * Enables HTTPS on the connector when requested, then applies every configuration key carrying
     * a connector prefix; SSL-prefixed keys are applied only when SSL is on.
     */
    private void setupConnector(Connector connector, boolean isSSLEnabled,
                                MiriRiaConfiguration itconfig) {
        LOG.debug("Setting up Connector...");
        connector.setProperty("protocol", "HTTP/1.1");
        connector.setProperty("protocol", "org.apache.coyote.http11.Http11AprProtocol");

        if (isSSLEnabled) {
            connector.setSecure(true);
            connector.setScheme("https");
            connector.setProperty("SSLEnabled", "true");
            connector.setProperty("SSLEngine", "on");
            LOG.debug("Connector uses SSL");
        }

        // The Iterable lambda always returns the same iterator, so it supports only this single
        // stream pass.
        Iterator<String> it = itconfig.getKeys();
        Iterable<String> iterable = () -> it;
        StreamSupport
                .stream(iterable.spliterator(), false)
                .filter(x -> x.startsWith(ApacheConfigurationBridge.canonicalizeKey(CONNECTOR_PROPS_PREFIX)) || (isSSLEnabled &&
                              x.startsWith(ApacheConfigurationBridge.canonicalizeKey(CONNECTOR_SSL_PROPS_PREFIX))))
                .forEach(k -> {
                    // getString yields an Optional, and a missing value becomes null; null values
                    // are logged and then ignored by setPropertyToConnector.
                    String value = itconfig.getString(k).orElse(null);
                    if (value == null) {
                        LOG.warn("Key \"{}\" has null value", k);
                    } else {
                        LOG.debug("\"{}\" = \"{}\"", k, value);
                    }
                    setPropertyToConnector(connector, k, value);
                });
    }
    
    /**
     * Takes the last dot-separated segment of the key as the attribute name and sets it on the
     * protocol handler through TomcatUtils; for example, a key ending in ".keystoreFile" sets
     * keystoreFile. Reflection errors count as a failure and are logged only at debug level.
     */
    private void setPropertyToConnector(Connector connector, String key, String value) {
        if (value == null) {
            return;
        }
        String[] split = key.split("\\.");
        String attribute = split[split.length - 1];
        boolean success = false;
        try {
            success = TomcatUtils.setProtocolHandlerPropertyCI(connector.getProtocolHandler(), attribute, value);
        } catch (InvocationTargetException | IllegalAccessException ex) {
            // reported below as a failure to set the attribute
        }
        if (success) {
            LOG.debug(String.format("Connector attribute \"%s\" set to value \"%s\"", attribute, value));
        } else {
            LOG.debug("Unable to set Connector attribute \"{}\"", attribute);            
        }
    }
    
    /**
     * Scheduled on purgeExecutor; on each run it deletes aged items from the success and failure
     * move-to folders of every enabled configuration.
     */
    private class PostProcessPurgeTask implements Runnable {
        
        @Override
        public void run() {
            // Nothing may escape run(), since that would cancel all later runs of the task.
            try {
                purgeAll();
            } catch (Throwable t) {
                LOG.error("Error while purging post-processed items", t);
            }
        }

        private void purgeAll() {
            // Iterating a copied list means records added or removed by the configuration thread
            // during a purge do not disturb this pass.
            for (DocSourceRec dsRec : new ArrayList<DocSourceRec>(docSources.values())) {
                DocumentSourceConfiguration dsc = dsRec.config;
                if (!dsc.isEnabled()) {
                    continue;
                }
                
                // Purging requires all four conditions together: a move-to-folder action, purge
                // enabled, an interval above zero and a non-empty folder, so an interval of 0
                // disables purging for that folder.
                if (dsc.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory &&
                        dsc.isSuccessMovePurgeEnabled() &&
                        dsc.getSuccessMovePurgeHourInterval() > 0 &&
                        !dsc.getSuccessMoveToFolder().isEmpty()) {
                    LOG.debug(String.format("PostProcessPurgeTask (%s) will check: [config=%s, moveDirectory=%s, purgeIntervalHours=%d]",
                            dsc.getDocumentSourceClassName(), dsc.getName(), dsc.getSuccessMoveToFolder(), dsc.getSuccessMovePurgeHourInterval()));

                    // Only file-based configurations purge directories, and email configurations
                    // their mail folders; other kinds have nothing to purge.
                    if (dsc instanceof FileSystemDocumentSourceConfiguration ||
                            dsc instanceof XmlDocumentSourceConfiguration) {
                        purgeFiles(dsc.getSuccessMoveToFolder(), dsc.getSuccessMovePurgeHourInterval());
                    } else if (dsc instanceof EmailSourceConfiguration) {
                        purgeEmails(dsc, dsc.getSuccessMoveToFolder(), dsc.getSuccessMovePurgeHourInterval());
                    }
                }
                
                // The failure folder is checked under the same rules as the success folder, and
                // independently of it.
                if (dsc.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory &&
                        dsc.isFailureMovePurgeEnabled() &&
                        dsc.getFailureMovePurgeHourInterval() > 0 &&
                        !dsc.getFailureMoveToFolder().isEmpty()) {
                    LOG.debug(String.format("PostProcessPurgeTask (%s) will check: [config=%s, moveDirectory=%s, purgeIntervalHours=%d]",
                            dsc.getDocumentSourceClassName(), dsc.getName(), dsc.getFailureMoveToFolder(), dsc.getFailureMovePurgeHourInterval()));

                    if (dsc instanceof FileSystemDocumentSourceConfiguration ||
                            dsc instanceof XmlDocumentSourceConfiguration) {
                        purgeFiles(dsc.getFailureMoveToFolder(), dsc.getFailureMovePurgeHourInterval());
                    } else if (dsc instanceof EmailSourceConfiguration) {
                        purgeEmails(dsc, dsc.getFailureMoveToFolder(), dsc.getFailureMovePurgeHourInterval());
                    }
                }
            }
        }

        /**
         * Deletes every entry directly inside the folder, file or directory, whose own
         * lastModified is older than the interval; a directory is judged by its own timestamp, not
         * by its contents.
         */
        private void purgeFiles(String moveToFolder, int movePurgeHourInterval) {
            if (moveToFolder == null || moveToFolder.isEmpty()) {
                LOG.warn("Null/empty watch folder name");
                return;
            }
            
            File moveDir = new File(moveToFolder);
            if (!moveDir.exists()) {
                LOG.warn(String.format("Directory %s does not exist!", moveDir.getAbsolutePath()));
                return;
            }
            // The long literals keep the arithmetic in long, so 24 hours gives 24 * 3600000 =
            // 86400000 ms without int overflow.
            long lastModifiedBefore = movePurgeHourInterval * 60L * 60L * 1000L;    //hours to milliseconds
            //subtract number of milliseconds to move back in time
            final long lastModifiedLimit = System.currentTimeMillis() - lastModifiedBefore;
            
            FileFilter filter = new FileFilter() {
                @Override
                public boolean accept(File pathname) {
                    return pathname.lastModified() < lastModifiedLimit;
                }
            };
            
            File[] subDirsWithFilter = moveDir.listFiles(filter);
            for (File file : subDirsWithFilter) {
                boolean actionSuccess = FileUtils.deleteDir(file);
                if (!actionSuccess) {
                    LOG.warn("Failed to delete " + file.getAbsolutePath());
                }
            }
        }

        /**
         * Picks the mail protocol by exact class-name match, so subclasses or other email sources
         * purge nothing; items older than the interval are deleted from the named folder.
         */
        private void purgeEmails(DocumentSourceConfiguration dsc, String moveToFolder, int movePurgeHourInterval) {
            if (moveToFolder == null || moveToFolder.isEmpty()) {
                LOG.warn("Null/empty watch folder name");
                return;
            }
            EmailSourceConfiguration esc = (EmailSourceConfiguration)dsc;
            long lastModifiedBefore = movePurgeHourInterval * 60L * 60L * 1000L;    //hours to milliseconds
            //subtract number of milliseconds to move back in time
            final long lastModifiedLimit = System.currentTimeMillis() - lastModifiedBefore;
            Date lastModifiedLimitDate = new Date(lastModifiedLimit);

            if (dsc.getDocumentSourceClassName().equals("scanserver.importd.sources.ExchangeEmailSource")) {
                ExchangeService service = null;
                try {
                    // Connects with the configuration's URL and credentials; the finally block
                    // closes the service on every path, including the early return.
                    service = ExchangeEmailSource.getExchangeService(
                            new URI(esc.getUrl()), esc.getUsername(), esc.getPassword());

                    Folder watchFolder = ExchangeEmailSource.getFolderByName (service, moveToFolder);
                    // An unknown folder name ends the purge quietly.
                    if (watchFolder == null)
                    {
                        return;
                    }

                    // A page size of Integer.MAX_VALUE requests all matching items in a single
                    // call.
                    ItemView view = new ItemView(Integer.MAX_VALUE);
                    // A single filter wrapped in an AND collection keeps only items last modified
                    // before the limit.
                    List<SearchFilter> searchFilterCollection = new ArrayList<>();
                    //filter all messages that are older than x hours
                    searchFilterCollection.add(new SearchFilter.IsLessThan(
                            ItemSchema.LastModifiedTime, lastModifiedLimitDate));
                    SearchFilter searchFilter = new SearchFilter.SearchFilterCollection(
                            LogicalOperator.And, searchFilterCollection);
                    
                    FindItemsResults<Item> res = service.findItems(watchFolder.getId(), searchFilter, view);
                    
                    for (Item item : res.getItems()) {
                        if (item instanceof EmailMessage)
                        {
                            // Each message is bound, loaded by ID, before deletion, and deletion
                            // moves it to Deleted Items rather than removing it permanently.
                            EmailMessage message = EmailMessage.bind(service, item.getId());
                            //move to deleted items!!
                            message.delete(DeleteMode.MoveToDeletedItems);
                            LOG.debug("Deleted -> " + message.getSubject());
                            LOG.debug("Comparison (date ModifiedTime) -> " + message.getLastModifiedTime() + " < " + lastModifiedLimitDate);
                            LOG.debug("Verification -> " + (message.getLastModifiedTime().getTime() < lastModifiedLimit));
                        }
                    }
                } catch (Exception ex) {
                    LOG.warn(String.format("Failed to find/delete messages from watch folder %s", moveToFolder), ex);
                } finally {
                    if (service != null) {
                        service.close();
                    }
                }
            } 
            else if (dsc.getDocumentSourceClassName().equals("scanserver.importd.sources.JavamailSource")) {
                Store store = null;
                javax.mail.Folder watchFolder = null;
                try {
                    store = JavamailSource.getStore(esc.getUrl(), esc.getUsername(), esc.getPassword());
                    
                    watchFolder = JavamailSource.getFolderByName(store, moveToFolder);
                    if (watchFolder == null) {
                        return;
                    }
                    
                    // The folder must be open read-write for the DELETED flags set below to be
                    // accepted.
                    if (!watchFolder.isOpen()) {
                        LOG.trace("Opening watch folder");
                        watchFolder.open(javax.mail.Folder.READ_WRITE);
                    }
                    
                    Message watchMessages[] = watchFolder.getMessages();
                    if (watchMessages.length > 0) {
                        for (Message message : watchMessages) {
                            // A non-empty "modifiedDateMillis" header overrides the received date
                            // as epoch milliseconds; a non-numeric value throws
                            // NumberFormatException, which ends the pass through the catch below.
                            String[] modifiedDateMillisArray = message.getHeader("modifiedDateMillis");
                            String modifiedDateMillis = null;
                            if (modifiedDateMillisArray != null && modifiedDateMillisArray.length > 0) {
                                modifiedDateMillis = modifiedDateMillisArray[0];
                            }
                            long lastModifiedTime = message.getReceivedDate().getTime();
                            if (modifiedDateMillis != null && !modifiedDateMillis.isEmpty()) {
                                lastModifiedTime = Long.parseLong(modifiedDateMillis);
                            }
                            if (lastModifiedTime < lastModifiedLimit) {
                                // This only flags the message; close(true) in the finally block
                                // expunges it, so messages flagged before an exception are still
                                // removed.
                                message.setFlag(Flags.Flag.DELETED, true);
                                LOG.debug("Deleted -> " + message.getSubject());
                                LOG.debug("Comparison (date ModifiedTime) -> " + new Date(lastModifiedTime) + " < " + new Date(lastModifiedLimit));
                                LOG.debug("Should delete -> " + (lastModifiedTime < lastModifiedLimit));
                            }
                        }
                    }
                    
                } catch(Exception ex) {
                    LOG.warn(String.format("Failed to find/delete messages from watch folder %s", moveToFolder), ex);
                } finally {
                    // close(true) expunges every message flagged DELETED, which is where the purge
                    // actually takes effect.
                    if (watchFolder != null && watchFolder.isOpen()) {
                        try {
                            watchFolder.close(true);
                        } catch (MessagingException ex) {
                            LOG.warn(String.format("Failed to close watch folder %s", moveToFolder), ex);
                        }
                    }
                    SafeMethods.close(store);
                }
            }
        }
    }
}
