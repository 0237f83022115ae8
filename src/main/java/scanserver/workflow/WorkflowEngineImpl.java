/*
 * Coordinates workflow processes stored in the database with the actors that work on them. Actors
 * are kept in actorMap, and each invokable actor also gets an InvokableActorQueue. A timer runs
 * pollDb every 10 seconds. Each poll loads runnable processes, cancels running ones whose row has
 * changed, hands work to queues or to waiting notifiable actors, and advances Fork/Join sections.
 * Actors then call the start, finish, suspend, error and task methods, each inside a Hibernate
 * transaction that startTransaction opens and commitTransaction or rollbackTransaction closes on
 * the same thread. Node and file changes are staged in a per-process data transaction directory
 * under storeDir and moved into the batch directory around the database commit.
 */
package scanserver.workflow;

import com.miriria.tc.model.object.INode;
import com.miriria.tc.model.object.IPage;
import com.miriria.tc.model.object.UnmodifiableException;
import com.miriria.workflow.Actor;
import com.miriria.workflow.DataAccessException;
import com.miriria.workflow.ForkStep;
import com.miriria.workflow.InvokableActor;
import com.miriria.workflow.InvokingActor;
import com.miriria.workflow.Process;
import com.miriria.workflow.SecurityContext;
import com.miriria.workflow.WorkflowEngine;
import com.miriria.workflow.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.management.MBeanServer;
import javax.management.ObjectName;
import javax.persistence.OptimisticLockException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.LockOptions;
import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.hibernate.Transaction;
import org.hibernate.jdbc.Work;
import org.hibernate.query.NativeQuery;
import org.hibernate.query.Query;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Job;
import scanclient.model.NodeMetaData;
import scanclient.model.Page;
import scanclient.model.UuidUtil;
import scanclient.model.WNode;
import scanclient.model.WNodeBase;
import scanclient.model.auth.User;
import scanclient.model.stats.StatsConst;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.tc.model.objectimpl.TCNode;
import scanclient.tc.model.objectimpl.TCPage;
import scanclient.util.FileTransactions;
import scanclient.util.FileUtils;
import scanclient.util.ObjUtils;
import scanclient.util.Pair;
import scanclient.util.StringUtils;

import daltetec.model.RuntimeEnv;
import daltetec.model.extraction.EntityExtractionData;
import daltetec.model.workflow.BranchingStepImpl;
import daltetec.model.workflow.ForkStepImpl;
import daltetec.model.workflow.JoinStepImpl;
import daltetec.model.workflow.LinearStepImpl;
import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.StepImpl;
import daltetec.model.workflow.SubprocessImpl;
import daltetec.model.workflow.SystemSecurityContext;
import daltetec.model.workflow.TaskImpl;
import daltetec.model.workflow.UserSecurityContext;
import daltetec.model.workflow.WorkflowImpl;
import daltetec.util.Errors;
import daltetec.util.SafeMethods;
import daltetec.util.Throwing;

import scanserver.model.StatsBatchSession;
import scanserver.model.StatsNodeSession;
import scanserver.stats.StatsDelegate;
import scanserver.util.PersistenceUtil;
import scanserver.util.hibernate.DbType;
import scanserver.util.hibernate.HbHelpers;
import scanserver.util.hibernate.HibernateUtil;

public class WorkflowEngineImpl implements WorkflowEngine {
    /**
     * Receives the engine's own events; logging here never affects processing, because every call
     * only formats messages.
     */
    private static final Logger LOG = LogManager.getLogger(WorkflowEngineImpl.class);
    /**
     * Named logger that receives only elapsed-time traces, so timing output can be switched on at
     * TRACE without enabling the engine's debug log.
     */
    private static final Logger LOG_T = LogManager.getLogger("timings");

    /**
     * Name of the XML snapshot of a node written into a transaction directory by saveNodeToDisk
     * and read back by prepareToCommitDataTransaction. categorizeFilesInDir never moves this file,
     * and dataTransactionCommitted deletes it.
     */
    private static final String BATCH_FILE = "batch.xml";
    /**
     * Name of the key=value file that trxDir writes once into a newly created transaction
     * directory, holding batchId, batchUuid and jobId. Like BATCH_FILE, it is skipped when files
     * are moved on commit and is deleted afterwards.
     */
    private static final String INFO_FILE = "info.txt";

    /**
     * Matches a thumbnail base name such as thumb-200.page1. The digits may have any length, and
     * group 1 captures everything after the first dot that follows them; thumbnailsForImages
     * compares that capture with image names.
     */
    private static final Pattern THUMBNAIL_REGEX = Pattern.compile("^thumb-\\d+\\.(.+)$");
    /**
     * Extension of deletion markers. deleteFileInDir creates the file name plus a dot plus this
     * text in the transaction directory, and categorizeFilesInDir turns each such marker back into
     * the name of a batch file to delete on commit.
     */
    private static final String DELETION_EXT = "_delete_";

    //WE maintains the actors in a map for quick lookups. LinkedHashMap is used to
    //guarantee an ordering for iterating when needed.
    private final Map<String, Actor> actorMap = Collections.synchronizedMap(new LinkedHashMap<>());

    //WE keeps a queue to submit InvokableActors a "Process" that should be performed
    private final Map<String, InvokableActorQueue> invokableActorQueues = new HashMap<>();

    /**
     * Monitor shared by pollDb and getProcesses. Its flag says a poll cycle is running, and its
     * map holds, for each waiting notifiable actor, the list that pollDb fills before calling
     * notifyAll.
     */
    private final DbPollMutex dbPollMutex = new DbPollMutex();
    /**
     * Null in production. When the test constructor sets it, database loads and the transaction
     * calls are delegated to it instead of Hibernate.
     */
    private final WorkflowEngineImpl.MockObject mockObject;
    /**
     * Set to true by startTransaction when the thread already had an open Hibernate session.
     * commitTransaction and rollbackTransaction then leave that caller's transaction alone and
     * clear the flag again.
     */
    private final ThreadLocal<Boolean> foreignTrxUsed = new ThreadLocal<>();
    /**
     * Root of all file storage: batch directories are named by batch id, transaction directories
     * by txn plus the trxId. It is null with the test constructor.
     */
    private final File storeDir;
    /**
     * Present only when the constructor received maxWriters above zero. saveFileInDir then
     * performs each chunk write through it; otherwise it copies the stream directly.
     */
    private Optional<SemaphoreEx> diskSemaphore;

    /**
     * Pool of 64 KiB byte arrays reused by saveFileInDir for chunked writes, guarded by
     * synchronizing on the list itself.
     */
    private final List<byte[]> primitiveBuffers = new ArrayList<>();
    private final List<ByteBuffer> byteBuffers = new ArrayList<>();

    /**
     * Used as the session id of the statistics records written when a Join completes; it stays
     * null until setInstanceName is called.
     */
    private String instanceName = null;

    private static final Set<String> EMPTY_IMAGES_SET = new HashSet<>();

    /**
     * Production constructor. storeDir is the root of the batch and transaction directories, and
     * maxWriters above zero enables the disk semaphore. The polling timer is scheduled at once,
     * with its first run 10 seconds later, so actors registered before then take part in the first
     * poll.
     */
    public WorkflowEngineImpl(File storeDir, int maxWriters) {
        mockObject = null;
        this.storeDir = storeDir;
        if (maxWriters > 0) {
            diskSemaphore = Optional.of(new SemaphoreEx(maxWriters, true));
        } else {
            diskSemaphore = Optional.empty();
        }
        this.startDbPollTimer();
    }

    /**
     * Test constructor: no store directory and no disk semaphore, and the polling timer starts
     * only when the mock asks for it.
     */
    public WorkflowEngineImpl(MockObject mockObject) {
        this.mockObject = mockObject;
        this.storeDir = null;
        diskSemaphore = Optional.empty();
        if (mockObject.startPollingTimer()) {
            this.startDbPollTimer();
        }
    }

    /**
     * Sets the name stored as the session id of Join statistics records; processes that join
     * before this call record null.
     */
    public void setInstanceName(String name) {
        instanceName = name;
    }

    //Tracks all processes that are running/assigned to an actor. This is compared to processes
    //of the DB poll timer, to check whether they have been canceled.
    private final Map<Long, ProcessImpl> runningProcs = Collections.synchronizedMap(new HashMap<>());

    //Accessed by a single thread
    private ScheduledExecutorService dbPollService = null;
    /**
     * Creates the single-threaded scheduler at most once, as the null check guards it, and runs
     * pollDb 10 seconds after start and then 10 seconds after each run ends. A fixed delay means a
     * slow poll never overlaps the next one, so pollDb is only ever entered by this one thread.
     */
    private void startDbPollTimer() {
        //Polls the database to locate runnable Processes for InvokableActors
        if (dbPollService == null && (mockObject == null || mockObject.startPollingTimer())) {
            // The thread is a daemon, so a JVM exit is not held up by the poller even when
            // shutdown is never called.
            dbPollService = Executors.newSingleThreadScheduledExecutor(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "WorkflowEngineDbPollTimer");
                    t.setDaemon(true);
                    t.setUncaughtExceptionHandler(
                            (th, e) -> LOG.error("Uncaught exception in WorkflowEngineDbPollTimer thread", e)
                    );
                    return t;
                }
            });
            // Every Throwable is caught and logged here, because a task that throws out of
            // scheduleWithFixedDelay has all its later runs cancelled, which would stop polling
            // for good.
            dbPollService.scheduleWithFixedDelay(() -> {
                        try {
                            pollDb();
                        } catch (Throwable t) {
                            LOG.error("Error while polling the database", t);
                        }
                    }, 10, 10, TimeUnit.SECONDS
            );
            LOG.debug("Started database polling thread");
        }
    }

    /**
     * Stops new polls first, then the actor queues, then each actor, all under the actorMap lock
     * so no registration interleaves. An error while shutting down one actor is logged and the
     * others still run; a failure to unregister an MBean is ignored.
     */
    public void shutdown() {
        LOG.debug("Shutting down");
        if (dbPollService != null) {
            LOG.debug("Stopping database polling thread");
            // shutdown lets a poll that is already running finish and does not wait for it.
            dbPollService.shutdown();
        }
        synchronized (actorMap) {
            for (Map.Entry<String, InvokableActorQueue> entry : invokableActorQueues.entrySet()) {
                InvokableActorQueue queue = entry.getValue();
                LOG.debug("Stopping InvokableActorQueue for actor {}", entry.getKey());
                queue.stop();
            }

            // Unregisters under the actor's runtime class name, which is the name used at
            // registration when the actor came through registerActor.
            MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
            for (Actor actor : actorMap.values()) {
                try {
                    LOG.debug("Shutting down actor {}", actor.getClass().getName());
                    actor.shutdown();
                } catch (Exception ex) {
                    LOG.error("Error while shutting down actor {}", actor.getClass().getName(), ex);
                }
                try {
                    mbs.unregisterMBean(new ObjectName("com.miriria.WorkflowEngine:type=actor,name=" + actor.getClass().getName()));
                } catch (Exception ex) {
                    //NOP
                }
            }
        }
        LOG.info("Workflow Engine has shut down");
    }

    /**
     * Loads the class by name, creates it through its no-argument constructor and calls initialize
     * with props before registration, so the actor is configured before the engine calls
     * Actor::register on it. Any loading, construction or initialize failure becomes a
     * WorkflowException, and nothing is registered.
     */
    @Override
    public void registerActor(String actorClassName, String actorId, Map props)
            throws WorkflowException {
        if (actorClassName == null || actorClassName.isEmpty()) {
            throw new WorkflowException("actorClassName empty or null");
        }
        Actor actor;
        try {
            Class<?> actorClass = Class.forName(actorClassName);
            LOG.debug("Loaded actor class {}", actorClassName);
            actor = (Actor) actorClass.getDeclaredConstructor().newInstance();
            actor.initialize(props);
            LOG.debug("Instantiated actor of class {}", actorClassName);
        } catch (Exception ex) {
            LOG.error("registerActor: Error while loading / instantiating actor class {}", actorClassName, ex);
            throw new WorkflowException(ex);
        }
        registerActorIntern(actor, actorClassName, actorId);
    }

    /**
     * Adds the actor under actorId, gives an InvokableActor its own queue, then calls
     * actor.register. If register fails, both map entries are removed and the queue is stopped, so
     * a failed registration leaves nothing behind. A duplicate actorId is rejected before anything
     * changes. JMX registration comes last and only logs a warning when it fails.
     */
    public void registerActorIntern(Actor actor, String actorName, String actorId) throws WorkflowException {
        boolean firstInvokable = false;
        boolean actorAdded = false;
        try {
            // Both maps are changed under the actorMap lock, the lock that pollDb and shutdown
            // also hold when they read invokableActorQueues.
            synchronized (actorMap) {
                if (actorMap.containsKey(actorId)) {
                    LOG.error("Actor with id {} is already registered", actorId);
                    throw new WorkflowException("Actor already registered");
                }
                actorMap.put(actorId, actor);
                actorAdded = true;
                if (actor instanceof InvokableActor) {
                    firstInvokable = invokableActorQueues.isEmpty();
                    invokableActorQueues.put(actorId,
                            new InvokableActorQueue((InvokableActor) actor, actorName, actorId, this));
                }
            }
            LOG.debug("Calling Actor::register on actor {}", actorName);
            try {
                // Called outside the lock, so the engine's maps stay available to other threads
                // while the actor runs its own registration code.
                actor.register(this, actorId);
            } catch (Throwable t) {
                String msg = String.format("Error while calling Actor::register on actor %s", actorName);
                LOG.error("registerActorIntern: " + msg, t);
                throw new WorkflowException(msg, t);
            }
        } catch (Exception ex) {
            // The actor map entry and the actor's queue are undone on failure.
            if (actorAdded) {
                InvokableActorQueue queue;
                synchronized (actorMap) {
                    actorMap.remove(actorId);
                    queue = invokableActorQueues.remove(actorId);
                }
                if (queue != null) {
                    queue.stop();
                }
            }
            // A duplicate-id rejection also reaches this catch, but actorAdded is still false
            // then, so the existing registration under that id stays in place.
            throw ex instanceof WorkflowException ? (WorkflowException) ex : new WorkflowException(ex);
        }
        try {
            // Registered only after the actor is fully in place; a JMX failure is logged as a
            // warning and does not undo the registration.
            ManagementFactory.getPlatformMBeanServer().registerMBean(
                    new ActorMonitor(actorId, actor),
                    new ObjectName("com.miriria.WorkflowEngine:type=actor,name=" + actorName)
            );
        } catch (Exception ex) {
            LOG.warn("Error while registering MBean for actor {} of class {}", actorId, actorName, ex);
        }
        LOG.info("Registered Actor {} with ID {}", actorName, actorId);
    }

    /**
     * Called at the start of the actor-facing methods, so that their later actorMap.get lookups
     * always find an actor.
     */
    private void assertActorIdIsValid(String actorId) {
        if (actorId == null) {
            throw new WorkflowException("Null actorId");
        }
        if (!actorMap.containsKey(actorId)) {
            throw new WorkflowException("Unknown actorId: " + actorId);
        }
    }

    /**
     * Only ProcessImpl instances pass, SubprocessImpl included, because the engine casts the
     * Process to ProcessImpl right after this check.
     */
    private void assertProcessIsValid(Process process) {
        if (process == null) {
            throw new WorkflowException("Null process");
        }
        if (!(process instanceof ProcessImpl)) {
            throw new WorkflowException("Unknown process type: " + process.getClass().getName());
        }
    }

    /**
     * Creates and saves a new top-level process for the job's workflow. The process is placed
     * directly at the start step in PROCESSING and assigned to the calling actor, so the creator
     * can work on it at once without waiting for a poll. Only an actor that offers the
     * batch-create activity may call this. A user context may also require the user to be allowed
     * to create batches at that step. Any failure rolls back and is thrown as a WorkflowException.
     */
    @Override
    public Process newProcess(String actorId, SecurityContext secCtx, long jobId) {
        assertActorIdIsValid(actorId);
        // Only an actor offering com.miriria.batch.create may start processes.
        if (!actorMap.get(actorId).getActivities().contains("com.miriria.batch.create")) {
            throw new WorkflowException("Actor must support activity com.miriria.batch.create to be allowed to start a new process");
        }
        LOG.debug("Actor {} creating new process for Job {}", actorId, jobId);
        if (secCtx == null) {
            throw new WorkflowException("Null secCtx");
        }
        // Exact class comparison: subclasses of the two known contexts are rejected as unknown.
        if (secCtx.getClass() != UserSecurityContext.class &&
                secCtx.getClass() != SystemSecurityContext.class) {
            throw new WorkflowException("Unknown SecurityContext implementation: " + secCtx.getClass().getName());
        }
        User user = null;
        String userSessionId = null;
        boolean checkUserAccess = true;
        if (secCtx.getClass() == UserSecurityContext.class) {
            UserSecurityContext usc = (UserSecurityContext) secCtx;
            user = usc.getUser();
            userSessionId = usc.getUserSessionId();
            // A UserSecurityContext may switch the batch-creation permission check off. A system
            // context never checks user access, because user stays null.
            checkUserAccess = usc.shouldCheckUserAccess();
            LOG.debug(
                    "Actor {} working on behalf of user {} with session {}, checkUserAccess={}",
                    actorId,
                    user.getUserName(),
                    userSessionId,
                    checkUserAccess
            );
        }
        try {
            startTransaction();
            Session hbs = HibernateUtil.getThreadSession();
            // One query returns five columns: the workflow, its start step, and the job's
            // instanceId, name and default batch priority. uniqueResult yields null when no job
            // has that id, which is handled below.
            Object[] objs = (Object[])
                    hbs.createQuery("select wflow, st, j.instanceId, j.name, j.defaultBatchPriority  " +
                            " from JobTpl j join j.workflow wflow join wflow.startStep st where j.id = :jobId")
                            .setParameter("jobId", jobId, LongType.INSTANCE)
                            .uniqueResult();
            if (objs == null) {
                throw new WorkflowException(String.format(
                        "Failed to load workflow and starting step for Job %d", jobId
                ));
            }
            WorkflowImpl wflow = (WorkflowImpl) objs[0];
            if (wflow == null) {
                throw new WorkflowException("Job " + jobId + " not associated with a workflow");
            }
            StepImpl startStep = (StepImpl) objs[1];
            if (startStep == null) {
                throw new WorkflowException(String.format(
                        "Workflow %d of Job %d does not point to a starting step",
                        wflow.getId(), jobId
                ));
            }
            // Reading through Number accepts whichever numeric type the driver returns for these
            // columns.
            long jobInstanceId = ((Number) objs[2]).longValue();
            String jobName = (String) objs[3];
            int defaultPriority = ((Number) objs[4]).intValue();

            if (user != null) {
                // Permission is judged against the start step and the job's instanceId, not
                // against the job id.
                if (checkUserAccess && !user.canCreateBatch(startStep, jobInstanceId)) {
                    String msg = String.format(
                            "User %s (ID = %d) cannot create batch with step %s of Job '%s' (ID = %d)",
                            user.getUserName(),
                            user.getId(),
                            startStep.getName(),
                            jobName,
                            jobId
                    );
                    LOG.error(msg);
                    throw new WorkflowException(msg);
                }
            }

            ProcessImpl process = new ProcessImpl(wflow);
            process.setJobInstanceId(jobInstanceId);
            process.setPriority(defaultPriority);
            process.setNodeCreateDate(new Date());
            process.setStepCurrent(startStep);
            process.setStepState(Process.StepState.PROCESSING); //do not apply the trigger to reduce DB roundtrips
            process.setAssignedActor(actorId); //the actor has already been assigned
            process.setAssignedUser(user); //the actor has already been assigned
            process.setUserSessionId(userSessionId); //the actor has already been assigned
            // assignedAt marks when the actor took the process; actorDoneWithProcess later copies
            // it into the completed-step entry as the start time.
            process.setAssignedAt(new java.sql.Timestamp(new Date().getTime()));
            // save assigns the generated id, so the debug line below already logs the real id.
            hbs.save(process);
            LOG.debug("Process {}: Version={}; Node={}; CurrentStep={}; StepState={}; TrxId={}",
                    process.getId(),
                    process.getVersion(),
                    process.getNodeId(),
                    process.getStepCurrent() != null ? process.getStepCurrent().getName() : "null",
                    process.getStepState() != null ? process.getStepState().name() : "null",
                    process.getTrxId());
            // Unless the caller owns the transaction, the commit also closes the thread session,
            // so the returned process is detached. Later engine calls reattach it through
            // checkProcessIsUpToDate.
            commitTransaction();
            return process;
        } catch (Throwable ex) {
            LOG.error("newProcess: Error while creating new process for job {}", jobId, ex);
            rollbackTransaction();
            throw ex instanceof WorkflowException ?
                    (WorkflowException) ex : new WorkflowException("Error while creating new process", ex);
        }
    }

    //If the WE is in a polling cycle, notifiable Actors wait for the processes found by the cycle
    @Override
    public List<Process> getProcesses(String actorId, int maxProcesses) {
        // Returns up to maxProcesses runnable processes for an InvokingActor, or all of them when
        // maxProcesses is zero or less. A notifiable actor that arrives while pollDb runs
        // registers an empty list in dbPollMutex and waits. pollDb fills that list with the
        // processes it routed to this actor and wakes it, so the actor does not query the database
        // again for the same work. In every other case the processes are loaded directly.
        assertActorIdIsValid(actorId);
        Actor actor = actorMap.get(actorId);
        if (!(actor instanceof InvokingActor)) {
            throw new WorkflowException("Only InvokingActors allowed");
        }
        if (((InvokingActor) actor).isNotifiable()) {
            synchronized (dbPollMutex) {
                if (dbPollMutex.isPollingDb) {
                    List<ProcessImpl> processes;
                    synchronized (dbPollMutex) {
                        LOG.debug("WE in polling cycle, Actor will pause.");
                        // Only the capacity is set here; pollDb fills the list after it decides
                        // which processes go to which actor.
                        processes = new ArrayList<>(Math.max(maxProcesses, 0));
                        dbPollMutex.waitingActors.put(actorId, processes);
                        // The loop guards against spurious wake-ups: the actor leaves only after
                        // pollDb has cleared isPollingDb.
                        while (dbPollMutex.isPollingDb) {
                            try {
                                LOG.trace("Actor will wait for WE notification...");
                                dbPollMutex.wait();
                                LOG.trace("Actor received WE notification");
                            } catch (InterruptedException ex) {
                                //WE does not use interrupt() to notify Actors. It sets the flag and uses notifyAll().
                            }
                        }
                        LOG.debug("Actor received from WE polling cycle {} processes",
                                processes.size());
                        // Trims to maxProcesses. With maxProcesses 5 and 8 processes handed over,
                        // the first 5 in poll order (priority, then creation date) are returned,
                        // and with maxProcesses 0 or less all 8 are. A copy is returned, so the
                        // caller never holds the list shared with pollDb.
                        return new ArrayList<>(maxProcesses > 0 ? (processes.size() < maxProcesses ? processes
                                : processes.subList(0, maxProcesses)) : processes);
                    }
                }
            }
        }
        //If we reach here, there is no polling cycle at the moment.
        try {
            // Reached when no poll is running or the actor is not notifiable; only this actor's
            // activities and id are queried.
            List<ProcessImpl> processes = loadProcessesForActor(actorId, maxProcesses);
            LOG.debug("Loaded {} processes for Actor", processes.size());
            return new ArrayList<>(processes);
        } catch (Exception ex) {
            LOG.error("getProcesses: Error while loading processes for actor {} of class {}",
                    actorId, actor.getClass().getName(), ex);
            throw ex instanceof WorkflowException ? (WorkflowException) ex : new WorkflowException(ex);
        }
    }

    /**
     * Delegates with the actor's own activities and only its id, so PROCESSING processes held by
     * other actors are excluded.
     */
    List<ProcessImpl> loadProcessesForActor(String actorId, int maxProcesses) {
        if (mockObject != null) {
            return mockObject.loadProcessesForActor(actorId, maxProcesses);
        }
        return loadProcessesForActivities(actorMap.get(actorId).getActivities(),
                Arrays.asList(new String[]{actorId}), maxProcesses);
    }

    /**
     * Runs two native queries in one read-only transaction that is rolled back at the end. The
     * first query returns PROCESSING processes assigned to one of actorIds. The second runs only
     * when the limit is not yet reached, and returns READY processes plus SUSPENDED ones whose
     * lockedUntil is null or past. Both queries order by priority descending, then creation date.
     */
    List<ProcessImpl> loadProcessesForActivities(Set<String> activities,
                                                 Collection<String> actorIds,
                                                 int maxProcesses) {
        // The mock receives only the activities; actor ids and the limit are not applied in tests.
        if (mockObject != null) {
            return mockObject.loadProcessesForActivities(activities);
        }
        final long start = System.currentTimeMillis();
        Session hbs = HibernateUtil.getSession();
        try {
            hbs.beginTransaction();

            DbType dbType = PersistenceUtil.getDataBaseType();
            String mssqlHint = "";
            String oracleHint = "";
            // Both hints ask the optimizer to favour returning the first rows quickly, which suits
            // an ordered, limited result. The SQL Server hint goes at the end of the statement,
            // the Oracle hint right after select, and other databases get none.
            switch (dbType) {
                case SqlServer -> mssqlHint = " OPTION(FAST 1)";
                case Oracle -> oracleHint = "/*+ FIRST_ROWS */";
            }

            // The joins to pp and gp let the where clause keep a sub-process only while its parent
            // is at the Fork step that spawned it and in PROCESSING, and, when that parent is
            // itself a sub-process, only while the grandparent satisfies the same test.
            // Sub-processes of a Fork that has moved on are therefore not picked up.
            String sql = "select "+oracleHint+" pr.*" +
                    " from WFProcesses pr " +
                    "  inner join WFSteps step on step.id = pr.currentStepId " +
                    "  left outer join WFProcesses pp on pr.parentProcessId = pp.id " +
                    "  left outer join WFProcesses gp on pp.parentProcessId = gp.id " +
                    "where " +
                    "  pr.stepState = :stateProcessing and " +
                    "  pr.assignedActor in (:actorIds) and" +
                    "  step.activity in (:activities) and" +
                    "  (" +
                    "    pr.parentProcessId is null or (" +
                    "      pp.currentStepId = pr.forkStepId and " +
                    "      pp.stepState = :stateProcessing and (" +
                    "        pp.parentProcessId is null or (" +
                    "          gp.currentStepId = pp.forkStepId and" +
                    "          gp.stepState = :stateProcessing " +
                    "        )" +
                    "      )" +
                    "    )" +
                    "  ) " +
                    "order by " +
                    "  pr.priority desc, pr.createDate "+mssqlHint;
            Query query = hbs.createSQLQuery(sql)
                    .addEntity(ProcessImpl.class)
                    .setParameter("stateProcessing", Process.StepState.PROCESSING.name(), StringType.INSTANCE)
                    .setParameterList("actorIds", actorIds)
                    .setParameterList("activities", activities);
            // The limit is applied only when positive; zero or less means no limit.
            if (maxProcesses > 0) {
                query.setMaxResults(maxProcesses);
            }
            List<ProcessImpl> procs = query.list();
            final int processingCount = procs.size();
            final long start2 = System.currentTimeMillis();
            int readyCount = 0;

            // Example: maxProcesses 100 with 30 PROCESSING rows leaves room for 70 READY or
            // SUSPENDED rows. When the first query already returned 100 rows, the second is
            // skipped.
            if (maxProcesses <= 0 || processingCount < maxProcesses) { //we didn't reach the limit
                // Unlike the first query, this one does not filter by assignedActor:
                // actorDoneWithProcess and unlockProcess clear the assigned actor when they move a
                // process into these states.
                sql = "select "+oracleHint+" pr.*" +
                        " from WFProcesses pr " +
                        "  inner join WFSteps step on step.id = pr.currentStepId " +
                        "  left outer join WFProcesses pp on pr.parentProcessId = pp.id " +
                        "  left outer join WFProcesses gp on pp.parentProcessId = gp.id " +
                        "where " +
                        "  (" +
                        "    (pr.stepState = :stateReady)" +
                        "    or (pr.stepState = :stateSuspended and (pr.lockedUntil is null or pr.lockedUntil < current_timestamp))" +
                        "  ) and" +
                        "  step.activity in (:activities) and" +
                        "  (" +
                        "    pr.parentProcessId is null or (" +
                        "      pp.currentStepId = pr.forkStepId and " +
                        "      pp.stepState = :stateProcessing and (" +
                        "        pp.parentProcessId is null or (" +
                        "          gp.currentStepId = pp.forkStepId and" +
                        "          gp.stepState = :stateProcessing " +
                        "        )" +
                        "      )" +
                        "    )" +
                        "  ) " +
                        "order by " +
                        "  pr.priority desc, pr.createDate "+mssqlHint;
                query = hbs.createSQLQuery(sql)
                        .addEntity(ProcessImpl.class)
                        .setParameter("stateReady", Process.StepState.READY.name(), StringType.INSTANCE)
                        .setParameter("stateSuspended", Process.StepState.SUSPENDED.name(), StringType.INSTANCE)
                        .setParameter("stateProcessing", Process.StepState.PROCESSING.name(), StringType.INSTANCE)
                        .setParameterList("activities", activities);
                if (maxProcesses > 0) {
                    query.setMaxResults(maxProcesses - processingCount);
                }
                List<ProcessImpl> readyProcs = query.list();
                readyCount = readyProcs.size();
                // PROCESSING rows come first in the combined list, and each group keeps its own
                // priority order.
                procs.addAll(readyProcs);
            }
            long now = System.currentTimeMillis();
            // Empty polls are logged at TRACE, so the 10-second timer does not fill the debug log.
            if (processingCount == 0 && readyCount == 0) {
                LOG.trace(
                        "Fetched {} PROCESSING processes in {} msec, {} READY/SUSPENDED processes in {} msec, total={}, maxProcesses={} in {} msec",
                        processingCount, start2-start,
                        readyCount, now-start2,
                        procs.size(), maxProcesses,
                        now-start);
            } else {
                LOG.debug(
                        "Fetched {} PROCESSING processes in {} msec, {} READY/SUSPENDED processes in {} msec, total={}, maxProcesses={} in {} msec",
                        processingCount, start2-start,
                        readyCount, now-start2,
                        procs.size(), maxProcesses,
                        now-start);
            }
            // Nothing was written, so the transaction is rolled back. The returned entities are
            // detached once the session closes in finally.
            hbs.getTransaction().rollback();
            return procs;
        } catch (HibernateException ex) {
            SafeMethods.rollback(hbs.getTransaction());
            throw ex;
        } finally {
            HibernateUtil.closeSession(hbs);
        }
    }

    //Loads the processes at a Fork step that are READY, or PROCESSING with all their
    //sub-processes finished or waiting at the Join.
    List<ProcessImpl> loadProcessesInForkJoin() {
        long start = System.currentTimeMillis();
        Session hbs = HibernateUtil.getSession();
        try {
            hbs.beginTransaction();
            // The inner query groups each process at a Fork step with its child processes.
            // subProcs counts the children, and finSubProcs counts those whose current step is
            // null or a Join step in READY. Example: a PROCESSING parent with 4 children, 2
            // finished and 2 READY at the Join, gives 4 and 4 and is returned; with one child
            // still working it gives 4 and 3 and is left out. A READY parent is always returned,
            // and a PROCESSING parent without children gives 0 and 0 and is returned too.
            List<ProcessImpl> procs = (List<ProcessImpl>)
                    hbs.createSQLQuery(
                            "select procs.* " +
                            " from (" +
                            "select pp.id ppid, pp.stepState ppState," +
                            "       COUNT(cp.id) subProcs," +
                            "       SUM(case when " +
                            "                     cp.id is not null " +
                            "                     and (cp.currentStepId is null " +
                            "                         or (cps.activity = :actJoin" +
                            "                             and cp.stepState = :stateReady))" +
                            "                    then 1" +
                            "                  else 0 end) finSubProcs" +
                            "         from WFProcesses pp" +
                            "                join WFSteps pps on pp.currentStepId = pps.id and" +
                            "                  pps.activity = :actFork" +
                            "                left outer join WFProcesses cp on pp.id = cp.parentProcessId" +
                            "                left outer join WFSteps cps on cp.currentStepId = cps.id" +
                            "        where pp.stepState = :stateReady or " +
                            "              pp.stepState = :stateProcessing " +
                            "         group by pp.id, pp.stepState" +
                            "      ) fp" +
                            "        join WFProcesses procs on fp.ppid = procs.id where fp.ppState = :stateReady or" +
                            "        fp.ppState = :stateProcessing and" +
                            "        fp.finSubProcs = fp.subProcs"
                    )
                            .addEntity(ProcessImpl.class)
                            .setParameter("actFork", "com.miriria.fork", StringType.INSTANCE)
                            .setParameter("actJoin", "com.miriria.join", StringType.INSTANCE)
                            .setParameter("stateReady", Process.StepState.READY.name(), StringType.INSTANCE)
                            .setParameter("stateProcessing", Process.StepState.PROCESSING.name(), StringType.INSTANCE)
                            .list();
            if (procs.size() == 0) {
                LOG.trace("Loaded {} processes in Fork/Join in {} msec", procs.size(),
                        System.currentTimeMillis() - start);
            } else {
                LOG.debug("Loaded {} processes in Fork/Join in {} msec", procs.size(),
                        System.currentTimeMillis() - start);
            }
            // Read-only, so the transaction is rolled back rather than committed.
            hbs.getTransaction().rollback();
            return procs;
        } catch (Exception ex) {
            SafeMethods.rollback(hbs.getTransaction());
            throw ex;
        } finally {
            HibernateUtil.closeSession(hbs);
        }
    }

    //Accessed by a single thread
    void pollDb() {
        // Runs one poll cycle on the timer thread in this order: mark the cycle as started so
        // notifiable actors wait, load runnable processes, cancel stale running ones, route the
        // loaded processes to queues or waiting actors, end the cycle and wake the waiters, notify
        // the remaining notifiable actors, then advance Fork/Join parents. isPollingDb is also
        // reset when the load fails; otherwise actors waiting in getProcesses would stay blocked
        // until a later cycle.
        synchronized (dbPollMutex) {
            LOG.trace("Marking DB polling cycle start");
            dbPollMutex.isPollingDb = true;
        }

        // Both views are taken from actorMap at the start of the cycle; actors registered after
        // this point take part in the next cycle.
        Map<String, List<String>> activityActorMap = getInvokableOrNotifiableActorsByActivity();
        Set<String> actorIds = getInvokableOrNotifiableActors();

        Set<String> activities = new HashSet<>(activityActorMap.keySet());
        LOG.trace("Will fetch processes for activities {}", activities);
        List<ProcessImpl> processes = Collections.EMPTY_LIST;

        if (!activities.isEmpty()) {
            // The load limit is the sum of every queue's depth limit, but never below 100.
            // Example: limits 20 and 30 sum to 50, so 100 is used; three queues with limit 50 give
            // 150.
            int queueCapacity = 0;
            synchronized (actorMap) {
                for (InvokableActorQueue queue : invokableActorQueues.values()) {
                    queueCapacity += queue.getQueueDepthLimit();
                }
            }
            final int maxProcesses = Math.max(queueCapacity, 100);
            final long start = System.currentTimeMillis();
            try {
                processes = loadProcessesForActivities(activities, actorIds, maxProcesses);
            } catch (RuntimeException | Error ex) {
                synchronized (dbPollMutex) {
                    dbPollMutex.isPollingDb = false;
                    dbPollMutex.waitingActors.clear();
                    dbPollMutex.notifyAll();
                }
                throw ex;
            }
        }
        // Indexed by id, so each running process can be matched with its freshly loaded row.
        HashMap<Long, ProcessImpl> loadedProcessMap = new HashMap<>();
        for (ProcessImpl proc : processes) {
            LOG.trace("Fetched process id={}, version={}", proc.getId(), proc.getVersion());
            loadedProcessMap.put(proc.getId(), proc);
        }

        //Check if invokable actors' running processes must be canceled
        synchronized (runningProcs) {
            // Only InvokableActor processes are ever added to runningProcs (see
            // addRunningProcess), and entries whose actor id is no longer registered fail the
            // instanceof check and are skipped. A cancelled process is removed even when
            // terminateWork throws, so it is not checked again.
            Iterator<ProcessImpl> iter = runningProcs.values().iterator();
            while (iter.hasNext()) {
                ProcessImpl runningProc = iter.next();
                Actor actor = actorMap.get(runningProc.getAssignedActor());
                if (actor instanceof InvokableActor) {
                    ProcessImpl loadedProc = loadedProcessMap.get(runningProc.getId());
                    // loadedProc is null when the process was not among this cycle's rows;
                    // checkProcessShouldBeCanceled then settles the case with its own query.
                    if (checkProcessShouldBeCanceled(runningProc, loadedProc)) {
                        try {
                            ((InvokableActor) actor).terminateWork(runningProc);
                        } catch (Exception ex) {
                            LOG.error("Error while notifying actor {} to terminate work on process id={}, version={}",
                                    runningProc.getAssignedActor(),
                                    runningProc.getId(),
                                    runningProc.getVersion(),
                                    ex);
                        }
                        iter.remove();
                    }
                }
            }
        }

        // Processes for InvokingActors are gathered per actor and handed over in one batch;
        // processes for invokable actors go straight to their queues.
        Map<String, List<ProcessImpl>> notifiableActorProcs = new HashMap<>();
        Set<String> invokableActorQueueWasReset = new HashSet<>();
        for (ProcessImpl proc : processes) {
            // Each process's activity is a key of activityActorMap, because the processes were
            // loaded for exactly that key set.
            String actorId = getActorForActivityAndProcess(
                    activityActorMap.get(proc.getCurrentStep().getActivity()),
                    proc
            );
            if (actorId == null) {
                LOG.info("Unable to choose an Actor for process {} at Step {}",
                        proc.getId(), proc.getStepCurrent().getName());
                continue;
            }
            Actor actor = actorMap.get(actorId);
            if (actor instanceof InvokingActor) {
                List<ProcessImpl> actorProcesses = notifiableActorProcs.get(actorId);
                if (actorProcesses == null) {
                    actorProcesses = new ArrayList<>();
                    notifiableActorProcs.put(actorId, actorProcesses);
                }
                actorProcesses.add(proc);
            } else {
                // clearWaitingItems is called once per actor per cycle, before the cycle's first
                // process for that actor is enqueued, so processes enqueued later in the same
                // cycle are not cleared.
                if (!invokableActorQueueWasReset.contains(actorId)) {
                    InvokableActorQueue queue = invokableActorQueues.get(actorId);
                    queue.clearWaitingItems();
                    invokableActorQueueWasReset.add(actorId);
                }
                // onlyIfEmpty is false here: the queue was just reset and the processes arrive in
                // poll order.
                sendProcessToActor(proc, actorId, false);
            }
        }

        synchronized (dbPollMutex) {
            LOG.trace("Marking DB polling cycle end");
            dbPollMutex.isPollingDb = false;
            // Actors blocked in getProcesses receive their processes through the shared list and
            // are removed from notifiableActorProcs, so they are not also sent processesAvailable
            // below.
            Iterator<String> notActorIter = notifiableActorProcs.keySet().iterator();
            while (notActorIter.hasNext()) {
                String actorId = notActorIter.next();
                List<ProcessImpl> waitingActorProcs = dbPollMutex.waitingActors.get(actorId);
                if (waitingActorProcs != null) {
                    List<ProcessImpl> procs = notifiableActorProcs.get(actorId);
                    LOG.debug("Actor {} is waiting for notification, sending {} processes.", actorId, procs.size());
                    waitingActorProcs.addAll(procs);
                    notActorIter.remove();
                }
            }
            // Cleared before notifyAll so the next cycle starts without stale lists; woken actors
            // already hold references to their own lists.
            dbPollMutex.waitingActors.clear();
            LOG.trace("Notifying waiting Actors");
            dbPollMutex.notifyAll();
        }

        // These actors were not waiting, so they are told only the count and fetch the processes
        // themselves. This runs after isPollingDb is cleared, so an actor that calls getProcesses
        // from processesAvailable queries directly instead of waiting on this thread.
        for (String actorId : notifiableActorProcs.keySet()) {
            int procsAvailable = notifiableActorProcs.get(actorId).size();
            LOG.debug("Informing notifiable Actor {} of {} available processes", actorId, procsAvailable);
            ((InvokingActor) actorMap.get(actorId)).processesAvailable(procsAvailable);
        }

        // Fork/Join handling runs last and one parent at a time; a failure for one parent is
        // logged and the others are still handled.
        for (ProcessImpl proc : loadProcessesInForkJoin()) {
            try {
                dealWithForkJoin(proc);
            } catch (Exception ex) {
                LOG.error("Error while handling Fork/Join of process {}", proc.getId(), ex);
            }
        }
    }

    //Determines whether a running process should be canceled, based on whether it has been
    //updated in the database or is no longer found there.
    private boolean checkProcessShouldBeCanceled(ProcessImpl runningProc, ProcessImpl dbPollProc) {
        try {
            // Cheap path, taken when the process was in this poll's rows. Example: a process
            // running at version 5 but loaded at version 6 was changed elsewhere and is cancelled;
            // loaded at version 5 it is left running.
            if (dbPollProc != null) {
                if (dbPollProc.getVersion() <= runningProc.getVersion()) {
                    return false;
                }
                LOG.debug("Process id={} version={} is running with actor {}, but was found at version={}. It must be canceled.",
                        runningProc.getId(),
                        runningProc.getVersion(),
                        runningProc.getAssignedActor(),
                        dbPollProc.getVersion());
                return true;
            }
            LOG.debug("Process id={} version={} is running with actor {}, but was not found in this poll cycle. It is candidate for cancellation.",
                    runningProc.getId(),
                    runningProc.getVersion(),
                    runningProc.getAssignedActor());
            //More costly validation of the process exists.
            Session hbSession = HibernateUtil.getSession();
            try {
                hbSession.beginTransaction();
                // One version lookup decides the rest. No row means the process was deleted, and a
                // higher version means it changed. Both cases throw a WorkflowException so that
                // the catch below returns true; a lower or equal version returns false.
                Integer dbVer = (Integer) hbSession.createSQLQuery("select version from WFProcesses where id = :procId")
                        .addScalar("version", IntegerType.INSTANCE)
                        .setParameter("procId", runningProc.getId(), LongType.INSTANCE)
                        .uniqueResult();
                if (dbVer == null) { //the process has been deleted
                    LOG.debug("Process {} is out of date: Version={}; Node={}; CurrentStep={}; StepState={}; TrxId={}",
                            runningProc.getId(),
                            runningProc.getVersion(),
                            runningProc.getNodeId(),
                            runningProc.getStepCurrent() != null ? runningProc.getStepCurrent().getName() : "null",
                            runningProc.getStepState() != null ? runningProc.getStepState().name() : "null",
                            runningProc.getTrxId());
                    throw new WorkflowException(String.format("No process in DB with id=%d", runningProc.getId()));
                } else if (dbVer > runningProc.getVersion()) { //process is out of date
                    throw new WorkflowException(String.format("Process in the DB has version=%d", dbVer));
                }
                return false;
            } catch (WorkflowException ex) {
                //process is out of date or was not found
                LOG.debug("Process id={} version={} is out-of-date and must be canceled: {}",
                        runningProc.getId(),
                        runningProc.getVersion(),
                        ex.toString());
                return true;
            } finally {
                SafeMethods.rollback(hbSession.getTransaction());
                HibernateUtil.closeSession(hbSession);
            }
        } catch (Exception ex) {
            //Catch here, to be on the safe side
            LOG.warn("Error in checkProcessShouldBeCanceled for process id={}, version={}, nodeId={}",
                    runningProc.getId(),
                    runningProc.getVersion(),
                    runningProc.getNodeId(),
                    ex);
            // Any other failure keeps the process running: an error during the check never cancels
            // work.
            return false;
        }
    }

    /**
     * Collects the ids of the actors the poll works for: every InvokableActor, and every
     * InvokingActor that reports itself as notifiable.
     */
    Set<String> getInvokableOrNotifiableActors() {
        Set<String> actorIds = new HashSet<>();
        synchronized (actorMap) {
            //fetch processes for all activities whose actors are invokable or notifiable
            for (Map.Entry<String, Actor> entry : actorMap.entrySet()) {
                Actor actor = entry.getValue();
                if (actor instanceof InvokableActor ||
                        ((InvokingActor) actor).isNotifiable()) {
                    actorIds.add(entry.getKey());
                }
            }
        }
        return actorIds;
    }

    /**
     * Inverts actorMap for the same actors into activity → actor ids. Ids are appended in
     * actorMap's insertion order, and getActorForActivityAndProcess relies on that order when it
     * picks the first matching actor.
     */
    Map<String, List<String>> getInvokableOrNotifiableActorsByActivity() {
        Map<String, List<String>> activityActorMap = new HashMap<>();
        synchronized (actorMap) {
            for (String actorId : actorMap.keySet()) {
                Actor actor = actorMap.get(actorId);
                if (actor instanceof InvokableActor ||
                        ((InvokingActor) actor).isNotifiable()) {
                    for (String activity : actor.getActivities()) {
                        List<String> activityActors = activityActorMap.get(activity);
                        if (activityActors == null) {
                            activityActors = new ArrayList<>();
                            activityActorMap.put(activity, activityActors);
                        }
                        activityActors.add(actorId);
                    }
                }
            }
        }
        return activityActorMap;
    }

    //Chooses the actor for the process; a PROCESSING process stays with its currently-assigned actor
    String getActorForActivityAndProcess(List<String> actorsForActivity, ProcessImpl process) {
        // A single candidate is returned as it is. With several candidates, a PROCESSING process
        // stays with its assigned actor. Otherwise a non-empty preferred-actor class parameter on
        // the step selects the registered candidate of that class, or yields null when none is
        // registered. Failing that, the first InvokableActor wins, and if there is none the first
        // candidate is used.
        if (actorsForActivity.size() > 1) {
            String prefActorClass = process.getStepCurrent().getParameter("com.miriria.preferredActor");
            if (process.getStepState() == Process.StepState.PROCESSING) {
                //There is already a processing actor
                LOG.debug("Process {} at Step {} is at Processing state, so must be resumed by actor {}",
                        process.getId(),
                        process.getStepCurrent().getName(),
                        process.getAssignedActor());
                return process.getAssignedActor();
            } else if (prefActorClass != null && !prefActorClass.equals("")) {
                LOG.debug("Process {} at Step {} prefers Actor of class {}",
                        process.getId(),
                        process.getStepCurrent().getName(),
                        prefActorClass);
                Map<String, String> actorClassToId = new HashMap<>();
                for (String actorId : actorsForActivity) {
                    // Keyed by class name; when two candidates share a class, the later one in the
                    // list replaces the earlier one.
                    actorClassToId.put(actorMap.get(actorId).getClass().getName(), actorId);
                }
                if (!actorClassToId.keySet().contains(prefActorClass)) {
                    LOG.info("Process {} at Step {} indicates Actor preference ({}), but the Actor is not available.",
                            process.getId(),
                            process.getStepCurrent().getName(),
                            prefActorClass);
                    // Returning null makes the caller skip the process for now instead of handing
                    // it to a different actor.
                    return null;
                }
                String selActorId = actorClassToId.get(prefActorClass);
                LOG.trace("Choosing preferred Actor {} for process {} at Step {}",
                        selActorId,
                        process.getId(),
                        process.getStepCurrent().getName());
                return selActorId;
            } else {
                //Assuming there is only one InvokableActor for the activity
                for (String actorId : actorsForActivity) {
                    if (actorMap.get(actorId) instanceof InvokableActor) {
                        LOG.trace("Choosing Invokable Actor {} for process {} at Step {}",
                                actorId,
                                process.getId(),
                                process.getStepCurrent().getName());
                        return actorId;
                    }
                }
            }
        }
        // Reached for a single candidate, or when several candidates contain no InvokableActor.
        String selActorId = actorsForActivity.get(0);
        LOG.trace("Choosing Actor {} for process {} at Step {}",
                selActorId,
                process.getId(),
                process.getStepCurrent().getName());
        return selActorId;
    }

    /**
     * Enqueues the process on the actor's queue, and does nothing when the id has no queue. With
     * onlyIfEmpty, the process is added only to an empty queue, because otherwise it would sit
     * among entries whose order the last poll set by priority.
     */
    private void sendProcessToActor(ProcessImpl process, String invokableActorId, boolean onlyIfEmpty) {
        InvokableActorQueue queue = invokableActorQueues.get(invokableActorId);
        if (queue != null) {
            if (!onlyIfEmpty || queue.getQueueDepth() == 0) {
                LOG.trace("Adding process {} to queue of actor {}", process.getId(), invokableActorId);
                queue.enqueue(process);
            } else {
                LOG.debug("The queue of actor {} is not empty. We cannot enqueue process {}, because it could violate the priority of other processes.",
                        invokableActorId, process.getId());
            }
        }
    }

    /**
     * Both entry points share actorStarting. Resuming applies to a process already in PROCESSING
     * with this actor; starting applies to one that is not yet in PROCESSING.
     */
    @Override
    public void actorResumingWithProcess(String actorId, SecurityContext secCtx, Process process) throws WorkflowException {
        actorStarting(actorId, secCtx, process, true);
    }

    @Override
    public void actorStartingWithProcess(String actorId, SecurityContext secCtx, Process process) throws WorkflowException {
        actorStarting(actorId, secCtx, process, false);
    }

    /**
     * Validates and claims a process for an actor inside one database transaction. The process
     * must be up to date, its step's activity must be one the actor offers, its state must fit the
     * mode, and a user context needs access to the step. The method then stores the actor, user
     * and session, clears lockedUntil, and moves a process that is not yet PROCESSING to
     * PROCESSING. Tasks are deleted only when the process starts from READY, so a SUSPENDED
     * process keeps its tasks. On success the process is tracked for cancellation checks.
     */
    private void actorStarting(String actorId, SecurityContext secCtx, Process process, boolean resuming)
            throws WorkflowException {
        final long start = System.currentTimeMillis();
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        if (secCtx == null) {
            throw new WorkflowException("Null SecurityContext");
        }
        if (secCtx.getClass() != UserSecurityContext.class &&
                secCtx.getClass() != SystemSecurityContext.class) {
            throw new WorkflowException("Unknown SecurityContext implementation: "
                    + secCtx.getClass().getName());
        }
        ProcessImpl actorProc = (ProcessImpl) process;
        StepImpl curStep = actorProc.getStepCurrent();
        if (curStep == null) {
            throw new WorkflowException(String.format("Process %d has finished", actorProc.getId()));
        }
        LOG.debug("Actor {} {} with process {}",
                actorId,
                resuming ? "resuming" : "starting",
                actorProc.getId());
        User user = null;
        String userSessionId = null;
        if (secCtx.getClass() == UserSecurityContext.class) {
            UserSecurityContext usc = (UserSecurityContext) secCtx;
            user = usc.getUser();
            userSessionId = usc.getUserSessionId();
            LOG.debug("Actor {} working on behalf of user {} with session {}",
                    actorId,
                    user.getUserName(),
                    userSessionId);
        }
        try {
            startTransaction();
            // This check must come first. It reattaches the detached process to this session, so
            // the changes below are written on commit, and it rejects a stale copy.
            checkProcessIsUpToDate(actorProc);
            //Check the Actor can handle the Step
            if (!actorMap.get(actorId).getActivities().contains(curStep.getActivity())) {
                String msg = String.format("Actor %s has not indicated it can perform activity %s",
                        actorId, curStep.getActivity());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            //Check process' state
            if (actorProc.getStepState() == Process.StepState.PROCESSING) {
                // Example: a PROCESSING process can only be resumed, and only by its assigned
                // actor; a READY or SUSPENDED process can only be started.
                if (!resuming) {
                    //The actor is not allowed to re-start work on a process it hasn't finished
                    String msg = String.format("Process %d is already being processed", actorProc.getId());
                    LOG.error(msg);
                    throw new WorkflowException(msg);
                }
                if (!actorId.equals(actorProc.getAssignedActor())) {
                    //The actor is not allowed to resume work on a process if that's not the one assigned.
                    String msg = String.format("Process %d was assigned to actor with ID %s. Actor with ID %s cannot resume.",
                            actorProc.getId(), actorProc.getAssignedActor(), actorId);
                    LOG.error(msg);
                    throw new WorkflowException(msg);
                }
            } else if (resuming) {
                //Process is not in PROCESSING state, actor can't resume work.
                throw new WorkflowException(String.format(
                        "Process %d cannot resume because it is in state %s",
                        actorProc.getId(), actorProc.getStepState())
                );
            }
            //make sure there are processing rights for user
            if (user != null) {
                // The job is reached through the process's batch. A process without a matching
                // batch row yields no result and is refused.
                Object[] objs = (Object[]) HibernateUtil.getThreadSession()
                        .createSQLQuery("select j.instanceId, j.name, j.id " +
                                " from WFProcesses p " +
                                "        join batches b on p.batchId = b.id " +
                                "        join Jobs j on b.jobId = j.id where p.id = :procId")
                        .addScalar("instanceId", LongType.INSTANCE)
                        .addScalar("name", StringType.INSTANCE)
                        .addScalar("id", LongType.INSTANCE)
                        .setParameter("procId", actorProc.getId(), LongType.INSTANCE)
                        .uniqueResult();
                if (objs == null) {
                    String msg = String.format("Cannot find Job for process %s", actorProc.getId());
                    LOG.error(msg);
                    throw new WorkflowException(msg);
                }
                long jobInstanceId = ((Number) objs[0]).longValue();
                if (!user.hasAccessToStep(curStep, jobInstanceId)) {
                    String msg = String.format("User %s (ID = %d) does not have access to step %s for Job '%s' (ID = %d)",
                            user.getUserName(),
                            user.getId(),
                            curStep.getName(),
                            objs[1],
                            objs[2]);
                    LOG.error(msg);
                    throw new WorkflowException(msg);
                }
            }
            actorProc.setAssignedActor(actorId);
            actorProc.setAssignedUser(user);
            actorProc.setUserSessionId(userSessionId);
            actorProc.setLockedUntil(null);
            //Change or not the state to PROCESSING
            if (actorProc.getStepState() == Process.StepState.PROCESSING) {
                // On a resume, only a user session refreshes assignedAt; a system resume keeps the
                // original start time, which the completed-step record will use.
                if (secCtx.getClass() == UserSecurityContext.class) {
                    actorProc.setAssignedAt(new java.sql.Timestamp(new Date().getTime()));
                }
                commitTransaction(); //saves any change of the assigned user or session
            } else {
                if (actorProc.getStepState() == Process.StepState.READY) {
                    LOG.debug("Deleting {} existing tasks", actorProc.getTaskCount());
                    actorProc.clearTasks();
                }
                actorProc.setStepState(Process.StepState.PROCESSING);
                actorProc.setAssignedAt(new java.sql.Timestamp(new Date().getTime()));
                LOG.debug("Setting process {} in state PROCESSING",
                        actorProc.getId());
                commitTransaction();
            }
            // Added only after a successful commit, so pollDb never compares against a claim that
            // was rolled back.
            addRunningProcess(actorProc);
        } catch (Throwable ex) {
            rollbackTransaction();
            if (!(ex instanceof WorkflowException)) {
                LOG.error("actorStarting: Error while preparing process {} for Actor {}",
                        actorProc.getId(), actorId, ex);
                throw new WorkflowException(ex);
            }
            throw (WorkflowException) ex;
        }
        LOG.info("Actor {} {} with process {}",
                actorId,
                resuming ? "resumed" : "started",
                actorProc.getId());
        // Logged at TRACE on the timings logger only; nothing depends on it.
        LOG_T.trace("WorkflowEngineImpl.actorStarting for {} id={}, took {} ms",
                (process instanceof SubprocessImpl ? "Sub-process" : "Process"),
                ((ProcessImpl) process).getId(),
                System.currentTimeMillis() - start);
    }

    /**
     * Checks that the process is not out of date in the database. For a
     * sub-process, its parent process is checked too, and it must be at the
     * proper Fork step. Throws a WorkflowException otherwise.
     *
     * This is a database query, so must be used with caution.
     *
     * @param process
     * @throws WorkflowException
     */
    public void checkProcessIsUpToDate(ProcessImpl process) throws WorkflowException {
        long start = System.currentTimeMillis();
        if (mockObject != null) {
            mockObject.checkProcessIsUpToDate(process);
            if (process instanceof SubprocessImpl) {
                mockObject.checkProcessIsUpToDate(((SubprocessImpl) process).getParentProcessImpl());
            }
        } else {
            Session hbs = HibernateUtil.getThreadSession();
            if (hbs == null) {
                throw new RuntimeException("No session associated with current thread");
            }
            // A process already attached to this session needs no check here. A detached one is
            // reattached with a READ lock, which makes Hibernate compare its version with the
            // database; a stale or deleted row raises a HibernateException that is reported as out
            // of date.
            if (!hbs.contains(process)) {
                try {
                    hbs.buildLockRequest(LockOptions.READ).lock(process);
                } catch (HibernateException ex) {
                    LOG.debug("Process {} is out of date: Version={}; Node={}; CurrentStep={}; StepState={}; TrxId={}: {}",
                            process.getId(),
                            process.getVersion(),
                            process.getNodeId(),
                            process.getStepCurrent() != null ? process.getStepCurrent().getName() : "null",
                            process.getStepState() != null ? process.getStepState().name() : "null",
                            process.getTrxId(),
                            ex.toString());
                    LOG.trace("Error is: {}", ex.toString(), ex);
                    throw new WorkflowException("Process is out of date", ex);
                }
            }
            LOG.debug("Process {} is up-to-date: Version={}; Node={}; Batch={}, CurrentStep={}; StepState={}; TrxId={}",
                    process.getId(),
                    process.getVersion(),
                    process.getNodeId(),
                    process.getBatchId(),
                    process.getStepCurrent() != null ? process.getStepCurrent().getName() : "null",
                    process.getStepState() != null ? process.getStepState().name() : "null",
                    process.getTrxId());
            // For a sub-process, the parent chain is checked recursively. The parent must then
            // still be at this sub-process's Fork step and in PROCESSING.
            if (process instanceof SubprocessImpl subProc) {
                ProcessImpl parentProc = subProc.getParentProcessImpl();
                if (parentProc == null) {
                    throw new WorkflowException(String.format(
                            "No parent process exists for sub-process %d", subProc.getId()
                    ));
                }
                checkProcessIsUpToDate(parentProc);
                assertSubProcessIsValid(subProc);
            }
        }
        LOG_T.trace("WorkflowEngineImpl.checkProcessIsUpToDate for {} id={} took {} ms",
                (process instanceof SubprocessImpl ? "Sub-process" : "Process"),
                process.getId(),
                System.currentTimeMillis() - start);
    }

    /**
     * In-memory check only, with no query: the parent exists, stands at a ForkStepImpl equal to
     * the sub-process's own fork step, and is PROCESSING. It repeats the null-parent test so it
     * can also be called on its own.
     */
    void assertSubProcessIsValid(SubprocessImpl subProc) {
        ProcessImpl parentProc = subProc.getParentProcessImpl();
        if (parentProc == null) {
            throw new WorkflowException(String.format(
                    "No parent process exists for sub-process %d", subProc.getId()
            ));
        }
        StepImpl parentStep = (StepImpl) parentProc.getStepCurrent();
        if (!(parentStep instanceof ForkStepImpl)) {
            throw new WorkflowException(String.format(
                    "Parent process %d for sub-process %d not at a Fork step",
                    parentProc.getId(), subProc.getId())
            );
        }
        // Compares the steps themselves, so a parent that moved on to a different Fork no longer
        // owns this sub-process.
        if (!parentStep.equals(subProc.getForkStepImpl())) {
            throw new WorkflowException(String.format(
                    "Parent process %d for sub-process %d not at the proper Fork step %s",
                    parentProc.getId(), subProc.getId(), parentStep.getName())
            );
        }
        if (parentProc.getStepState() != Process.StepState.PROCESSING) {
            throw new WorkflowException(String.format(
                    "Parent process %d for sub-process %d not in PROCESSING at Fork step %s",
                    parentProc.getId(), subProc.getId(), parentStep.getName())
            );
        }
    }

    /**
     * Applies the same version check to a task: a detached task is reattached with a READ lock,
     * and a stale version becomes a WorkflowException. It needs a thread session, so it must run
     * after startTransaction.
     */
    public void checkTaskIsUpToDate(TaskImpl task) throws WorkflowException {
        Session hbs = HibernateUtil.getThreadSession();
        if (hbs == null) {
            throw new RuntimeException("No session associated with current thread");
        }
        if (!hbs.contains(task)) {
            try {
                hbs.buildLockRequest(LockOptions.READ).lock(task);
            } catch (HibernateException ex) {
                LOG.debug("Task {} is out of date: version={}; key={}; state={}",
                        task.getId(),
                        task.getVersion(),
                        task.getKey(),
                        task.getState());
                throw new WorkflowException("Task is out of date", ex);
            }
        }
        LOG.trace("Task {} is up-to-date: version={}; key={}; state={}",
                task.getId(),
                task.getVersion(),
                task.getKey(),
                task.getState());
    }

    /**
     * Unlike checkProcessIsUpToDate, this returns a fresh copy. An attached process is refreshed
     * in place, and a detached one is replaced by the row with the same id and version. When the
     * version has changed, no row is found and the method throws, so the caller never overwrites
     * newer data. Callers must continue with the returned object.
     */
    ProcessImpl reloadProcess(ProcessImpl process) {
        if (mockObject != null) {
            return mockObject.reloadProcess(process);
        } else {
            Session hbs = HibernateUtil.getThreadSession();
            if (hbs == null) {
                throw new RuntimeException("No session associated with current thread");
            }
            if (hbs.contains(process)) {
                hbs.refresh(process);
            } else {
                ProcessImpl dbProcess = (ProcessImpl)
                        hbs.createQuery("from ProcessImpl where id = :procId and version = :procVer")
                                .setParameter("procId", process.getId(), LongType.INSTANCE)
                                .setParameter("procVer", process.getVersion(), IntegerType.INSTANCE)
                                .uniqueResult();
                if (dbProcess == null) {
                    LOG.debug("Process {} is out of date: Version={}; Node={}; CurrentStep={}; StepState={}; TrxId={}",
                            process.getId(),
                            process.getVersion(),
                            process.getNodeId(),
                            process.getStepCurrent() != null ? process.getStepCurrent().getName() : "null",
                            process.getStepState() != null ? process.getStepState().name() : "null",
                            process.getTrxId());
                    throw new WorkflowException("Process is out of date");
                }
                process = dbProcess;
            }
        }
        return process;
    }

    /**
     * Finishing moves the process to its next step; the work is done in actorDoneWithProcess with
     * suspend false.
     */
    @Override
    public void actorFinishedWithProcess(String actorId, Process process) throws WorkflowException {
        actorDoneWithProcess(actorId, process, false);
    }

    /**
     * Ends an actor's work on a PROCESSING process it owns. Suspending sets SUSPENDED. Finishing
     * advances a linear step to its follower or a branching step to its selected branch, adds a
     * completed-step entry, and sets READY, or a null state when no step follows. A pending data
     * transaction is prepared before the database commit and finalized after it; when the commit
     * fails, the file moves are undone but the staged files are kept. After a real commit of a
     * finished step, dealWithProcess routes the process on.
     */
    private void actorDoneWithProcess(String actorId, Process process, boolean suspend) throws WorkflowException {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        LOG.debug("Actor {} {} process {}", actorId,
                suspend ? "suspending" : "finishing with",
                actorProc.getId());
        boolean committed;
        // Read before the transaction, because trxId is reset to 0 below while the file handling
        // after the commit still needs the old id.
        long trxId = actorProc.getTrxId();
        try {
            startTransaction();
            checkProcessIsUpToDate(actorProc);
            if (actorProc.getStepState() != Process.StepState.PROCESSING) {
                String msg = String.format("Process %d is in other than PROCESSING state: %s",
                        actorProc.getId(), actorProc.getStepState().name());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            if (!actorId.equals(actorProc.getAssignedActor())) {
                String msg = String.format("Actor %s is not the one assigned to process %d",
                        actorId, actorProc.getId());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            if (suspend) {
                actorProc.setStepState(Process.StepState.SUSPENDED);
            } else {
                StepImpl curStep = actorProc.getStepCurrent();
                if (curStep == null) {
                    throw new WorkflowException("Process has already finished");
                }
                StepImpl nextStep;
                // Exact class checks: only these two step types are finished here. Fork and Join
                // steps are moved by dealWithForkJoin, and any other type is an error.
                if (curStep.getClass() == LinearStepImpl.class) {
                    nextStep = ((LinearStepImpl) curStep).getStepFollowing();
                } else if (curStep.getClass() == BranchingStepImpl.class) {
                    BranchingStepImpl.BranchImpl selBranch = actorProc.getSelectedBranch();
                    if (selBranch == null) {
                        throw new WorkflowException("No branch selected for a BranchingStep");
                    }
                    nextStep = selBranch.getBranchStep();
                    // The branch choice is consumed, so it cannot steer the process again at a
                    // later branching step.
                    actorProc.clearSelectedBranch();
                } else {
                    throw new RuntimeException("Unknown Step type: " + curStep.getClass().getName());
                }
                actorProc.setStepCurrent(nextStep);
                // A null state together with a null step marks the process as finished;
                // dealWithProcess recognises this through the null current step.
                actorProc.setStepState(nextStep == null ? null : Process.StepState.READY);
                LOG.debug("Process {} will go to step={}, state={}",
                        actorProc.getId(),
                        nextStep != null ? nextStep.getName() : null,
                        actorProc.getStepState());
                //Add entry to completed steps
                actorProc.getStepsCompleted().add(new ProcessImpl.CompletedStepEntry(
                        curStep,
                        actorProc.getAssignedUser(),
                        actorProc.getAssignedAt(),
                        new java.sql.Timestamp(new Date().getTime())
                ));
            }
            // Moves staged files into the batch directory through reversible handles before the
            // database commit, so a failed commit can still undo them.
            if (trxId != 0) {
                prepareToCommitDataTransaction(actorProc);
            }
            clearAssignmentInfo(actorProc);
            actorProc.setErrorDetail(null);
            actorProc.setErrorSummary(null);
            actorProc.setTrxId(0);
            // false means the transaction belongs to the caller; in that case the file handles are
            // not committed and no routing happens here.
            committed = commitTransaction();
            // Removed only after the commit, so a rollback leaves the process tracked and still
            // subject to cancellation checks.
            removeRunningProcess(actorProc.getId());
        } catch (Throwable ex) {
            LOG.error("actorDoneWithProcess: Error while closing / suspending process {}", actorProc.getId(), ex);
            boolean rolledBack = rollbackTransaction();
            // rolledBack is false for a caller-owned transaction, whose outcome is unknown here,
            // so the files are left untouched. delete false keeps the staged files in the
            // transaction directory.
            if (rolledBack && trxId != 0) {
                try {
                    dataTransactionRolledBack(actorProc, trxId, false);
                } catch (Exception ex1) {
                    LOG.error("actorDoneWithProcess: Error while partially rolling back data transaction {} for process {}",
                            trxId, actorProc.getId(), ex1);
                }
            }
            throw ex instanceof WorkflowException ? (WorkflowException) ex : new WorkflowException(ex);
        }
        try {
            if (committed && trxId != 0) {
                dataTransactionCommitted(actorProc, trxId);
            }
            LOG.info("Actor {} {} process {} {}", actorId,
                    suspend ? "suspended" : "finished with",
                    actorProc.getId(),
                    suspend ? "until " + actorProc.getLockedUntil() : "");
            //A finished step moves on, so let the engine handle the process.
            if (committed && !suspend) {
                dealWithProcess(actorProc);
            }
        } catch (Exception ex) {
            LOG.error("actorDoneWithProcess: Error while post-processing process {}", actorProc.getId(), ex);
            throw new WorkflowException(ex);
        }
    }

    @Override
    public void actorSuspendedProcess(String actorId, Process process) throws WorkflowException {
        actorDoneWithProcess(actorId, process, true);
    }

    /**
     * Decides who handles a process after it has changed. A finished top-level process needs
     * nothing more. A finished sub-process, and any process at a Fork or Join, goes to
     * dealWithForkJoin. Any other process is offered to an actor for its activity: a notifiable
     * actor is told that one process is available, an invokable actor gets it only when its queue
     * is empty, and a non-notifiable invoking actor must fetch it itself. A process not handed
     * over here is found by the next poll.
     */
    public void dealWithProcess(ProcessImpl process) {
        LOG.debug("dealWithProcess: {} id={} for node {}",
                (process instanceof SubprocessImpl ? "Sub-process" : "Process"),
                process.getId(),
                process.getNodeId());
        StepImpl curStep = (StepImpl) process.getStepCurrent();

        if (curStep == null) {
            LOG.info("Process {} has finished", process.getId());
            if (process instanceof SubprocessImpl) {
                dealWithForkJoin(process);
            }
        } else if (curStep instanceof ForkStepImpl || curStep instanceof JoinStepImpl) {
            dealWithForkJoin(process);
        } else {
            // Built fresh on every call; null means no polled actor offers this activity, so the
            // process waits for a later poll.
            List<String> actorsByActivity = getInvokableOrNotifiableActorsByActivity().get(curStep.getActivity());
            if (actorsByActivity == null) {
                LOG.trace("No invokable or notifiable Actor to handle Process {} at Step {}",
                        process.getId(), curStep.getName());
                return;
            }
            String actorId = getActorForActivityAndProcess(actorsByActivity, process);
            if (actorId == null) {
                LOG.info("Unable to choose an Actor for process {} at Step {}",
                        process.getId(), curStep.getName());
                return;
            }
            Actor actor = actorMap.get(actorId);
            if (actor instanceof InvokingActor) {
                if (((InvokingActor) actor).isNotifiable()) {
                    LOG.debug("Informing notifiable Actor {} about process {}", actorId, process.getId());
                    ((InvokingActor) actor).processesAvailable(1);
                } else {
                    LOG.debug("Invoking Actor {} is not notifiable, process {} will have to wait.", actorId, process.getId());
                }
            } else {
                LOG.debug("Invoking Actor {} for process {}", actorId, process.getId());
                sendProcessToActor(process, actorId, true);
            }
        }
    }

    /**
     * Handles both ends of a Fork section inside one database transaction. A process newly at a
     * Fork, not yet PROCESSING, gets one READY sub-process per forked document or folder, reusing
     * existing sub-processes by node id and deleting the rest, and then becomes PROCESSING. A
     * finished sub-process, or a Fork whose section or node is empty, leads to the Join check:
     * when no sub-process remains outside the Join, the parent moves past the Join and statistics
     * are saved. The processes changed here are routed with dealWithProcess after the commit.
     */
    private void dealWithForkJoin(ProcessImpl process) {
        long start = System.currentTimeMillis();
        LOG.debug("Handling Fork/Join for {} id={} for node {}",
                (process instanceof SubprocessImpl ? "Sub-process" : "Process"),
                process.getId(),
                process.getNodeId());

        // Filled during the transaction and routed only after the commit, so actors never receive
        // processes whose changes could still be rolled back.
        Set<ProcessImpl> procsToDealWith = new HashSet<>();

        try {
            startTransaction();
            Session hbs = HibernateUtil.getThreadSession();
            // Reattaches and version-checks the process; a concurrent change surfaces as a
            // stale-state error, which the catch treats as work already done elsewhere.
            checkProcessIsUpToDate(process);

            StepImpl curStep = (StepImpl) process.getStepCurrent();

            //If we are in the Fork of the step and the step state is different
            //than PROCESSING, it is a new fork to worry about.
            boolean isFork = curStep instanceof ForkStepImpl &&
                    process.getStepState() != Process.StepState.PROCESSING;
            LOG.debug("{} {} at step {} / {}, isFork = {}.",
                    (process instanceof SubprocessImpl ? "Sub-process" : "Process"),
                    process.getId(),
                    (curStep != null ? curStep.getName() : "null"),
                    process.getStepState(),
                    isFork);

            // Every case that is not a new Fork is treated as a Join candidate: a finished
            // sub-process, a sub-process at a Join step, or a Fork parent already in PROCESSING
            // whose children the poll found done.
            boolean isJoin = !isFork;
            ProcessImpl joinProc = null;

            if (isFork) {
                ForkStepImpl forkStep = (ForkStepImpl) curStep;
                if (forkStep == null) {
                    //Cannot happen, since isFork implies a Fork step.
                    throw new NullPointerException("Okay, NetBeans is not stupid after all...");
                }
                // afterFork is the first step the sub-processes will run.
                StepImpl afterFork = forkStep.getStepFollowing();
                if (afterFork == null || afterFork instanceof JoinStepImpl) {
                    //the Fork section is empty. Proceed to Join immediately.
                    LOG.info("Process {} at Fork step {}: Fork section is empty, proceeding to Join.",
                            process.getId(), forkStep.getName());
                    isJoin = true;
                    joinProc = process;
                } else {
                    //The Fork is not empty. Transition is needed.
                    WNode node = (WNode) hbs.load(WNodeBase.class, process.getNodeId());
                    List<? extends WNode> forkNodes;
                    // Document level forks over node.getDocuments(); Folder level keeps only the
                    // node's direct children that are Folders.
                    ForkStep.ForkLevel forkLevel = forkStep.getForkLevel();
                    if (forkLevel == ForkStep.ForkLevel.Document) {
                        forkNodes = node.getDocuments();
                    } else if (forkLevel == ForkStep.ForkLevel.Folder) {
                        List<Folder> folders = new ArrayList<>(node.getChildCount());
                        for (Object child : node.getChildren()) {
                            if (child instanceof Folder) {
                                folders.add((Folder) child);
                            }
                        }
                        forkNodes = folders;
                    } else {
                        throw new RuntimeException("Unknown Fork Level: " + forkLevel);
                    }
                    if (forkNodes.isEmpty()) {
                        LOG.info("Process {} at Fork step {}: {} {} does not have any {}, proceeding to Join.",
                                process.getId(),
                                forkStep.getName(),
                                node.getClass().getSimpleName(),
                                node.getId(),
                                forkLevel == ForkStep.ForkLevel.Document ? "documents" : "folders"
                        );
                        isJoin = true;
                        joinProc = process;
                        // The parent is put into PROCESSING here, so the Join check below, which
                        // requires that state, accepts it.
                        joinProc.setStepState(Process.StepState.PROCESSING);
                        joinProc.setAssignedAt(new java.sql.Timestamp(new Date().getTime()));
                    } else {
                        //Create child-processes, one for each fork node
                        LOG.debug("Creating/updating sub-processes for {} {}",
                                forkNodes.size(),
                                forkLevel == ForkStep.ForkLevel.Document ? "documents" : "folders"
                        );
                        // Sub-processes left by an earlier pass through this Fork are matched by
                        // node id and reused instead of being created again.
                        List<SubprocessImpl> subProcesses =
                                hbs.createQuery("  from SubprocessImpl sp where sp.parentProcessImpl.id = :ppid")
                                        .setParameter("ppid", process.getId(), LongType.INSTANCE)
                                        .list();
                        LOG.debug("Found {} existing sub-processes", subProcesses.size());
                        for (WNode n : forkNodes) {
                            //is there a child-process for this node?
                            SubprocessImpl sb = null;
                            for (int i = 0; i < subProcesses.size(); i++) {
                                SubprocessImpl subProcess = subProcesses.get(i);
                                // Each match is removed from the list, so the entries left
                                // afterwards belong to nodes that are no longer forked. Example:
                                // existing children for nodes 7, 8 and 9 with fork nodes 8, 9 and
                                // 10 reuse 8 and 9, create a new one for 10, and leave 7 to be
                                // deleted.
                                if (subProcess.getNodeId() == n.getId()) {
                                    sb = subProcess;
                                    // A reused sub-process is pointed at the Fork it now belongs
                                    // to.
                                    sb.setForkStepImpl(forkStep);
                                    subProcesses.remove(i);
                                    break;
                                }
                            }
                            // A new sub-process copies batch, priority and creation date from the
                            // parent's node, which set its position in the poll ordering.
                            if (sb == null) {
                                sb = new SubprocessImpl(process, forkStep);
                                sb.setNodeId(n.getId());
                                sb.setBatchId(node.getBatch().getId());
                                sb.setPriority(node.getPriority());
                                sb.setNodeCreateDate(node.getCreateDate());
                            }
                            //Move to the step following the Fork step, ready to be picked up.
                            sb.setStepCurrent(afterFork);
                            // Reused sub-processes are also reset to the first step of the
                            // section, so every fork node runs the whole section again.
                            sb.setStepState(Process.StepState.READY);
                            hbs.saveOrUpdate(sb);
                            procsToDealWith.add(sb);
                        }
                        //Any other processes are no longer needed, so delete them.
                        for (int i = 0; i < subProcesses.size(); i++) {
                            SubprocessImpl subProcess = subProcesses.get(i);
                            //remove any children
                            List<SubprocessImpl> subSubProcesses =
                                    hbs.createQuery("  from SubprocessImpl sp where sp.parentProcessImpl.id = :ppid")
                                            .setParameter("ppid", subProcess.getId(), LongType.INSTANCE)
                                            .list();
                            // The removed sub-process's own sub-processes, one level down, are
                            // deleted before it.
                            for (int j = 0; j < subSubProcesses.size(); j++) {
                                SubprocessImpl subSubProcess = subSubProcesses.get(j);
                                LOG.debug("Deleting sub-sub-process {}/{}, id={}, for nodeId={}, parentProcess={}",
                                        j + 1,
                                        subSubProcesses.size(),
                                        subSubProcess.getId(),
                                        subSubProcess.getNodeId(),
                                        subSubProcess.getParentProcessImpl().getId());
                                hbs.delete(subSubProcess);
                            }
                            LOG.debug("Deleting sub-process {}/{}, id={}, for nodeId={}, parentProcess={}",
                                    i + 1,
                                    subProcesses.size(),
                                    subProcess.getId(),
                                    subProcess.getNodeId(),
                                    subProcess.getParentProcessImpl().getId());
                            hbs.delete(subProcess);
                        }
                        //update the priority for child-nodes
                        LOG.debug("Setting priority for {} sub-processes to {}",
                                forkNodes.size(),
                                node.getPriority());
                        // Child nodes take the parent node's priority, the same priority given to
                        // new sub-processes above.
                        for (WNode n : forkNodes) {
                            n.setPriority(node.getPriority());
                        }
                        //Set the parent-process to Processing state.
                        process.setStepState(Process.StepState.PROCESSING);
                        process.setAssignedAt(new java.sql.Timestamp(new Date().getTime()));
                    }
                }
            }
            if (isJoin) {
                if (joinProc == null) {
                    // A process that has finished, or that stands at a Join, can only join through
                    // its parent; a top-level process in that position has no Fork to close.
                    if (curStep == null || curStep instanceof JoinStepImpl) {
                        //We are either at the start of the Join, or after it.
                        if (process instanceof SubprocessImpl) {
                            joinProc = ((SubprocessImpl) process).getParentProcessImpl();
                        } else {
                            throw new WorkflowException(String.format(
                                    "Process %d is not a sub-process, cannot process JOIN.", process.getId()
                            ));
                        }
                    } else if (curStep instanceof ForkStepImpl) {
                        //process must be the parent-process of the Fork section
                        joinProc = process;
                    } else {
                        String msg = String.format("Process %d not in a Fork or Join step", process.getId());
                        LOG.error(msg);
                        throw new RuntimeException(msg);
                    }
                }

                LOG.debug("Join process is {} at {} / {}",
                        joinProc.getId(),
                        joinProc.getStepCurrent().getName(),
                        joinProc.getStepState());

                StepImpl joinProcCurStep = (StepImpl) joinProc.getStepCurrent();

                //Join can only happen from a Fork step, in the Processing state
                if (joinProcCurStep == null ||
                        !(joinProcCurStep instanceof ForkStepImpl)) {
                    throw new WorkflowException(String.format(
                            "Process %d current step '%s' is not a Fork step, cannot process JOIN.",
                            joinProc.getId(), joinProcCurStep == null ? null : joinProcCurStep.getName()
                    ));
                }
                if (joinProc.getStepState() != Process.StepState.PROCESSING) {
                    throw new WorkflowException(String.format(
                            "Process %d is at Fork step '%s', but not in PROCESSING. Cannot process JOIN.",
                            joinProc.getId(), joinProcCurStep.getName()
                    ));
                }

                //Are all sub-processes in the Join?
                Number remProcRes =
                        (Number) hbs.createSQLQuery(
                                        "select count(p.id) - " +
                                        "      sum(case when p.currentStepId is null or s.stepType = 'J' then 1 "+
                                        "               else 0 end) remProcCount " +
                                        " from WFProcesses p " +
                                        "        left outer join WFSteps s on p.currentStepId = s.id" +
                                        " where p.processType = 'S'" +
                                        "       and p.parentProcessId = :parentProcId" +
                                        "       and p.forkStepId = :forkStepId"
                                )
                                        .addScalar("remProcCount", IntegerType.INSTANCE)
                                        .setParameter("parentProcId", joinProc.getId(), LongType.INSTANCE)
                                        .setParameter("forkStepId", joinProcCurStep.getId(), LongType.INSTANCE)
                                        .uniqueResult();
                int remProcCount = remProcRes != null ? remProcRes.intValue() : 0;
                if (remProcCount == 0) {
                    // findJoinForFork may return null; then nextStep is null too and the parent
                    // finishes.
                    JoinStepImpl joinStep = (JoinStepImpl) joinProc.getWorkflowUsed().findJoinForFork((ForkStepImpl) joinProcCurStep);
                    LOG.info("Process {} at Fork step {}: all sub-processes have finished, will transition to Join step {}.",
                            joinProc.getId(),
                            joinProcCurStep.getName(),
                            joinStep == null ? null : joinStep.getName());
                    StepImpl nextStep = joinStep != null ? (StepImpl) joinStep.getStepFollowing() : null;
                    // READY when a step follows the Join, otherwise null, meaning the parent has
                    // completed its workflow.
                    Process.StepState stepState = nextStep != null ? Process.StepState.READY : null;
                    // Read before clearAssignmentInfo wipes it. assignedAt was set when the Fork
                    // began, so the statistics record covers all the time spent in the section.
                    Date forkStart = joinProc.getAssignedAt();
                    joinProc.setStepCurrent(nextStep);
                    joinProc.setStepState(stepState);
                    clearAssignmentInfo(joinProc);

                    //Record stats, so that the time spent in sub-processes is allocated to the Fork.
                    User user = null;
                    // Join statistics are recorded with no user and with instanceName as the
                    // session id.
                    String sessionId = this.instanceName;
                    WNode node = (WNode) hbs.load(WNodeBase.class, joinProc.getNodeId());
                    // With a Join step, a CLOSE record is written for it. Without one the parent
                    // has finished, and a finish record is inserted instead.
                    if (joinStep != null) {
                        StatsDelegate.saveStatsBatchRecord(
                                hbs,
                                user,
                                sessionId,
                                node,
                                joinStep.getName(),
                                (stepState != null ? stepState.toMode().name() : null),
                                StatsConst.StatsBatchReason.CLOSE.name(),
                                forkStart,
                                null,
                                joinProc
                        );
                    } else if (nextStep == null) {
                        StatsDelegate.insertStatsBatchRecordForFinish(
                                hbs, user, sessionId, joinProc, null /*step*/, node
                        );
                    }
                    // The parent is routed after the commit: to the actor of its next step or,
                    // when it has finished and is itself a sub-process, to the next outer Join.
                    procsToDealWith.add(joinProc);
                } else {
                    LOG.debug("For process {}, {} sub-processes remaining in fork section {}.",
                            joinProc.getId(),
                            remProcCount,
                            joinProcCurStep.getName());
                }
            }
            commitTransaction();
        } catch (Throwable ex) {
            rollbackTransaction();
            // A version conflict means another engine instance or thread has already handled this
            // process, so after the rollback it is ignored instead of reported.
            if ((ex instanceof WorkflowException && ex.getCause() instanceof StaleObjectStateException)
                    || ex instanceof OptimisticLockException) {
                LOG.debug("Process {} was modified by another instance. Nothing to do.", process.getId());
                return;
            }
            LOG.error("dealWithForkJoin: Error with process " + process.getId(), ex);
            throw ex instanceof WorkflowException ? (WorkflowException) ex : new WorkflowException(ex);
        }
        // procsToDealWith is a HashSet, so the processes are routed in no particular order.
        for (ProcessImpl proc : procsToDealWith) {
            dealWithProcess(proc);
        }
        LOG_T.trace("WorkflowEngineImpl.dealWithForkJoin for {} id={} of nodeId={}, batchId={} resulted in {} calls to dealWithProcess, total time={} ms",
                (process instanceof SubprocessImpl ? "Sub-process" : "Process"),
                process.getId(),
                process.getNodeId(),
                process.getBatchId(),
                procsToDealWith.size(),
                System.currentTimeMillis() - start);
    }

    /**
     * Moves a PROCESSING process owned by the actor to ERROR, stores the summary and detail text
     * of the error object, clears assignment, lock and trxId, and stops tracking the process. Any
     * pending data transaction is discarded, files included, in the finally block, whether or not
     * the database update succeeded. Neither poll query selects ERROR processes, so the process
     * stays where it is until its state is changed elsewhere.
     */
    @Override
    public void actorHitErrorWithProcess(String actorId, Process process, Object errorDetailObj) {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        LOG.error("Actor {} hit an error with process id={}, version={}, error={}",
                actorId,
                actorProc.getId(),
                actorProc.getVersion(),
                errorDetailObj != null ? errorDetailObj.toString() : null);
        // Taken from the caller's copy before the reload; the finally block uses it to discard the
        // staged files.
        long trxId = actorProc.getTrxId();
        try {
            startTransaction();
            // reloadProcess replaces the process with the database copy, so the state tests below
            // see current data; actorProc refers to that copy from here on.
            actorProc = reloadProcess(actorProc);
            LOG.debug("Process {}: Version={}; Node={}; CurrentStep={}; StepState={}; TrxId={}",
                    actorProc.getId(),
                    actorProc.getVersion(),
                    actorProc.getNodeId(),
                    actorProc.getStepCurrent() != null ? actorProc.getStepCurrent().getName() : "null",
                    actorProc.getStepState() != null ? actorProc.getStepState().name() : "null",
                    actorProc.getTrxId());
            if (actorProc.getStepState() != Process.StepState.PROCESSING) {
                String msg = String.format("Process %d is in invalid state: %s",
                        actorProc.getId(), actorProc.getStepState());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            if (!actorId.equals(actorProc.getAssignedActor())) {
                String msg = String.format("Actor %s is not the one assigned to process %d",
                        actorId, actorProc.getId());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            actorProc.setStepState(Process.StepState.ERROR);
            if (errorDetailObj != null) {
                Pair<String, String> errp = StringUtils.stringifyErrorObject(errorDetailObj, 1000);
                actorProc.setErrorSummary(errp.getA());
                actorProc.setErrorDetail(errp.getB());
            }
            clearAssignmentInfo(actorProc);
            actorProc.setLockedUntil(null); //in case the process came from SUSPENDED
            actorProc.setTrxId(0);
            commitTransaction();
            removeRunningProcess(actorProc.getId());
        } catch (Throwable ex) {
            rollbackTransaction();
            // Unlike the other process methods, RuntimeExceptions pass through unwrapped here.
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new WorkflowException(ex);
        } finally {
            try {
                if (trxId != 0) { //an error here is only logged
                    dataTransactionRolledBack(actorProc, trxId, true);
                }
            } catch (Exception ex) {
                LOG.error("actorHitErrorWithProcess: Error while rolling back data transaction {} for process {}",
                        trxId, actorProc.getId(), ex);
            }
        }
    }

    /**
     * Releases a PROCESSING process that is not at a Fork into READY (the default), SUSPENDED or
     * ERROR, clearing its assignment, lock and trxId in one transaction. Staged data-transaction
     * files are deleted afterwards, but only after a commit that this method performed itself.
     */
    public void unlockProcess(ProcessImpl process, Process.StepState targetStepState) {
        if (process == null) {
            throw new WorkflowException("Null process");
        }
        LOG.debug("Unlocking process {}, targeStepState={}", process.getId(), targetStepState);
        long trxId;
        boolean committed;
        try {
            startTransaction();
            checkProcessIsUpToDate(process);
            if (process.getStepState() != Process.StepState.PROCESSING) {
                String msg = String.format("Process %d is in invalid state: %s",
                        process.getId(), process.getStepState());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            // Fork parents are held in PROCESSING while their sub-processes run, and the Join
            // check requires that state, so a Fork parent cannot be unlocked.
            if (process.getCurrentStep() instanceof ForkStep) {
                String msg = String.format("Process %d is in a Fork step: unlock is not allowed", process.getId());
                throw new WorkflowException(msg);
            }
            if (targetStepState == null) {
                targetStepState = Process.StepState.READY;
            }
            if (targetStepState != Process.StepState.SUSPENDED &&
                    targetStepState != Process.StepState.READY &&
                    targetStepState != Process.StepState.ERROR) {
                throw new WorkflowException("Invalid step state: " + targetStepState);
            }
            LOG.debug("Setting process {} to state {}", process.getId(), targetStepState);
            process.setStepState(targetStepState);

            clearAssignmentInfo(process);
            process.setLockedUntil(null); //in case the process came from SUSPENDED
            trxId = process.getTrxId();
            process.setTrxId(0);
            committed = commitTransaction();
        } catch (Throwable ex) {
            LOG.error("unlockProcess: Error while unlocking process {}", process.getId(), ex);
            rollbackTransaction();
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new WorkflowException(ex);
        }
        try {
            if (trxId != 0 && committed) {
                dataTransactionRolledBack(process, trxId, true);
            }
        } catch (Exception ex) {
            LOG.error("unlockProcess: Error while rolling back data transaction {} for process {}",
                    trxId, process.getId(), ex);
        }
        LOG.info("Process {} successfully unlocked", process.getId());
    }

    /**
     * Resets the four fields that say who holds the process; callers that need it clear
     * lockedUntil and trxId separately.
     */
    private void clearAssignmentInfo(ProcessImpl process) {
        process.setAssignedActor(null);
        process.setAssignedUser(null);
        process.setUserSessionId(null);
        process.setAssignedAt(null);
    }

    /**
     * Loads the process's node and its job in a read-only transaction, builds a copy with
     * HbHelpers.toDTOWorkNode, rolls back, and wraps the copy in a server read-write TCContext.
     * The actor's changes reach the database only through saveNode.
     */
    @Override
    public INode getNode(String actorId, Process process) {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        final long start = System.currentTimeMillis();
        LOG.debug("Actor {} requesting access to node {}", actorId, actorProc.getNodeId());
        try {
            startTransaction();
            Session hbs = HibernateUtil.getThreadSession();
            WNode wnode;
            if (mockObject != null) {
                wnode = mockObject.loadWNode(actorProc.getNodeId());
            } else {
                wnode = (WNode) hbs.load(WNodeBase.class, actorProc.getNodeId());
            }
            if (wnode == null) {
                String msg = String.format("Node with ID %d does not exist for process %d",
                        actorProc.getNodeId(), actorProc.getId());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            // The job is looked up through the node, not through the process.
            long jobId = HbHelpers.getJobIdForNode(hbs, wnode);
            Job job;
            if (mockObject != null) {
                job = mockObject.loadJob(jobId);
            } else {
                job = (Job) hbs
                        .createQuery("from JobTpl where id = :jobId")
                        .setParameter("jobId", jobId, LongType.INSTANCE)
                        .uniqueResult();
            }
            boolean skipDTO = false;
            if (skipDTO) {
                //This does not make a copy of the batch node.
                Batch batch = wnode.getBatch();
                if (batch != null) {
                    batch.setWorkNode(wnode);
                }
                if (job != null) {
                    job.add(wnode);
                }
                LOG.debug("Avoid toDTO and return node class={}", wnode.getClass());
            } else {
                //This is basically a copy of the database nodes + code to set the job/batch.
                wnode = (WNode) HbHelpers.toDTOWorkNode(wnode, job);
            }
            // Nothing was written, so the transaction is rolled back before the node is wrapped.
            rollbackTransaction();
            TCContext tcc = new TCContext.TCRWSrvContext(wnode);
            INode inode = tcc.getTCNode(wnode);
            LOG.debug("{} id={} loaded in {} ms",
                    inode.getTypeName(),
                    wnode.getId(),
                    System.currentTimeMillis() - start);
            return inode;
        } catch (Throwable ex) {
            rollbackTransaction();
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new WorkflowException(ex);
        }
    }

    /**
     * Opens the page image from the batch directory, not from a transaction directory, so files
     * staged in an open data transaction are not visible here. The caller owns the stream and must
     * close it.
     */
    @Override
    public InputStream getImage(String actorId, Process process, IPage page) throws WorkflowException {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        if (page == null) {
            throw new WorkflowException("Null page");
        }
        ProcessImpl actorProc = (ProcessImpl) process;
        LOG.debug("Actor {} requesting access to image {} in node {}",
                actorId, page.getFileName(), actorProc.getNodeId());
        long batchId = page.getBatch().getId();
        File imgFile = new File(batchDir(batchId), page.getFileName());
        if (!imgFile.exists()) {
            String msg = String.format("Image %s for page %d in node %d does not exist",
                    imgFile.getAbsolutePath(),
                    page.getId(),
                    process.getNodeId());
            LOG.error(msg);
            throw new DataAccessException(msg);
        }
        try {
            return new FileInputStream(imgFile);
        } catch (FileNotFoundException ex) {
            String msg = String.format("Error while opening image %s for page %d in node %d",
                    imgFile.getAbsolutePath(),
                    page.getId(),
                    process.getNodeId());
            LOG.error("getImage: " + msg, ex);
            throw new DataAccessException(msg, ex);
        }
    }

    @Override
    public InputStream getNodeMetaDataStream(NodeMetaData data, long batchId) throws IOException {
        // Only file-backed metadata, with a null URI, is supported; its file lives in the batch
        // directory. fixExtractedEntities reads stored extraction data through this method.
        if (data.getUri() == null) {
            File dataFile = new File(batchDir(batchId), data.getFileName());
            return new FileInputStream(dataFile);
        } else {
            throw new RuntimeException(String.format("NodeMetaData URI is not supported: %s", data.getUri()));
        }
    }

    /**
     * Saves the image data as a file named page.fileName in the transaction directory.
     *
     * @param actorId
     * @param process
     * @param page
     * @param imgData
     * @throws WorkflowException
     * @throws DataAccessException
     * @throws UnmodifiableException
     */
    @Override
    public void saveImage(String actorId, Process process, IPage page, InputStream imgData)
            throws WorkflowException, UnmodifiableException {
        // Stores the data under the page's own file name through saveDataOnNode, so the image is
        // staged in the transaction directory and reaches the batch directory only on commit.
        if (page == null) {
            throw new WorkflowException("Null page");
        }
        if (page.getFileName() == null || page.getFileName().isEmpty()) {
            throw new WorkflowException("Page has null or empty filename");
        }
        saveDataOnNode(actorId, process, page, imgData, page.getFileName(), null);
        //Clear the file type of the wrapped page
        ((Page) ((TCPage) page).getWrappedObject()).setFileType(null);
    }

    @Override
    public void saveDataOnNode(String actorId, Process process, INode inode, InputStream inp, String fileName, String knownHash) {
        // Stages a file in the process's transaction directory. The process must be PROCESSING,
        // owned by this actor and inside a data transaction, and the node's context must allow
        // changes. The batch id, uuid and job id are passed on for the info file written when the
        // directory is first created.
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        if (inode == null) {
            throw new WorkflowException("Null INode");
        }
        if (inp == null) {
            throw new WorkflowException("Null input stream");
        }
        ProcessImpl actorProc = (ProcessImpl) process;
        checkDataTransaction(actorId, actorProc);
        WNode wnode = ((TCNode) inode).getWNode();
        ((TCNode) inode).getContext().modifyCheck(wnode, "Not allowed to modify data on node");
        Batch batch = wnode.getBatch();
        saveFileWithTransaction(process, fileName, inp, batch.getId(), batch.getUuid(), batch.getJobId(), knownHash);
    }

    @Override
    public void deleteFile(String actorId, Process process, INode node, String fileName) {
        // Same checks as saveDataOnNode. The file is not removed now: a deletion marker is
        // created, and the batch file is deleted when the data transaction commits.
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        if (node == null) {
            throw new WorkflowException("Null node");
        }
        if (StringUtils.nullOrEmpty(fileName)) {
            throw new WorkflowException("Null fileName");
        }
        ProcessImpl actorProc = (ProcessImpl) process;
        checkDataTransaction(actorId, actorProc);
        WNode wnode = ((TCNode) node).getWNode();
        ((TCNode) node).getContext().modifyCheck(wnode, "Not allowed to modify the given node");
        Batch batch = wnode.getBatch();
        deleteFileWithTransaction(process, fileName, batch.getId(), batch.getUuid(), batch.getJobId());
    }

    private void checkDataTransaction(String actorId, ProcessImpl actorProc) {
        // In-memory checks on the caller's copy with no database query: PROCESSING, assigned to
        // this actor, and a non-zero trxId. Callers that need a version check run
        // checkProcessIsUpToDate as well.
        if (actorProc.getStepState() != Process.StepState.PROCESSING) {
            String msg = String.format("Process %d is in other than PROCESSING state: %s",
                    actorProc.getId(), actorProc.getStepState().name());
            LOG.error(msg);
            throw new WorkflowException(msg);
        }
        if (!actorId.equals(actorProc.getAssignedActor())) {
            String msg = String.format("Actor %s is not the one assigned to process %d",
                    actorId, actorProc.getId());
            LOG.error(msg);
            throw new WorkflowException(msg);
        }
        if (actorProc.getTrxId() == 0) {
            throw new WorkflowException("A data transaction has not been started");
        }
    }

    /**
     * Starts a data transaction for the process. The transaction ID is derived
     * from the process ID and version and is saved in the process.
     *
     * Files of the transaction are saved in a transaction-specific directory,
     * until the transaction is committed or rolled back.
     *
     * @param actorId
     * @param process
     */
    public void startDataTransaction(String actorId, Process process) {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        try {
            startTransaction();
            checkProcessIsUpToDate(actorProc);
            if (actorProc.getStepState() != Process.StepState.PROCESSING) {
                String msg = String.format("Process %d is in other than PROCESSING state: %s",
                        actorProc.getId(), actorProc.getStepState().name());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            if (!actorId.equals(actorProc.getAssignedActor())) {
                String msg = String.format("Actor %s is not the one assigned to process %d",
                        actorId, actorProc.getId());
                LOG.error(msg);
                throw new WorkflowException(msg);
            }
            //Check there is no started transaction
            if (actorProc.getTrxId() != 0) {
                throw new WorkflowException("A data transaction has already been started");
            }
            LOG.debug("Actor {} starting data transaction with process {}",
                    actorProc.getAssignedActor(), actorProc.getId());
            // trxId = id × 10000 + version. Example: process 42 at version 3 gets trxId 420003,
            // and its files go to txn420003 under storeDir.
            actorProc.setTrxId(actorProc.getId() * 10000 + actorProc.getVersion());
            commitTransaction();
        } catch (Throwable ex) {
            rollbackTransaction();
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new WorkflowException(ex);
        }
        // Resets file bookkeeping left on this in-memory object by an earlier data transaction.
        actorProc.setBatchDirDidNotExist(null);
        actorProc.setFileTrxHandles(null);
        LOG.debug("Actor {} started data transaction {} with process {}",
                actorProc.getAssignedActor(), actorProc.getTrxId(), actorProc.getId());
    }

    /**
     * Commits the data transaction of the process. See prepareToCommitDataTransaction
     * for more information.
     *
     * @param actorId
     * @param process
     */
    public void commitDataTransaction(String actorId, Process process) {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        boolean committed;
        long trxId = actorProc.getTrxId();
        try {
            startTransaction();
            checkProcessIsUpToDate(actorProc);
            checkDataTransaction(actorId, actorProc);

            LOG.debug("Actor {} commiting data transaction {} with process {}",
                    actorProc.getAssignedActor(), actorProc.getTrxId(), actorProc.getId());

            // Stages the file moves before the database commit, so a failed commit can still roll
            // them back through the handles.
            prepareToCommitDataTransaction(actorProc);

            actorProc.setTrxId(0);
            committed = commitTransaction();
        } catch (Throwable ex) {
            LOG.error("commitDataTransaction: Error while commiting data transaction {} for process {}",
                    trxId, actorProc.getId(), ex);
            // Files are undone only when this method rolled back itself; delete false keeps the
            // staged files in the transaction directory.
            boolean rolledBack = rollbackTransaction();
            if (rolledBack) {
                try {
                    dataTransactionRolledBack(actorProc, trxId, false);
                } catch (Exception ex1) {
                    LOG.error("commitDataTransaction: Error while partially rolling back data transaction {} for process {}",
                            trxId, actorProc.getId(), ex1);
                }
            }
            throw ex instanceof WorkflowException ? (WorkflowException) ex : new WorkflowException(ex);
        }
        try {
            if (committed) {
                dataTransactionCommitted(actorProc, trxId);
            }
            LOG.debug("Actor {} committed data transaction {} with process {}",
                    actorProc.getAssignedActor(), trxId, actorProc.getId());
        } catch (Exception ex) {
            LOG.error("commitDataTransaction: Error while post-processing process {}", actorProc.getId(), ex);
            throw new WorkflowException(ex);
        }
    }

    /**
     * Clears trxId in the database, then discards the staged files and deletes the transaction
     * directory in finally, so the files are removed even when the database update fails. A
     * failure during the file cleanup is rethrown as a WorkflowException.
     */
    public void rollbackDataTransaction(String actorId, Process process) {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        long trxId = actorProc.getTrxId();
        LOG.debug("Actor {} rolling back data transaction with process {}",
                actorProc.getAssignedActor(), actorProc.getId());
        try {
            startTransaction();
            checkProcessIsUpToDate(actorProc);
            actorProc.setTrxId(0);
            commitTransaction();
        } catch (Throwable ex) {
            rollbackTransaction();
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new WorkflowException(ex);
        } finally {
            try {
                if (trxId != 0) {
                    dataTransactionRolledBack(actorProc, trxId, true);
                }
            } catch (Exception ex) {
                LOG.error("rollbackDataTransaction: Error while rolling back data transaction {} for process {}",
                        trxId, actorProc.getId(), ex);
                throw ex instanceof WorkflowException ? (WorkflowException) ex : new WorkflowException(ex);
            }
        }
        LOG.debug("Actor {} rolled back data transaction {} with process {}",
                actorProc.getAssignedActor(), trxId, actorProc.getId());
    }

    @Override
    public INode saveNode(String actorId, Process process, INode node)
            throws WorkflowException, UnmodifiableException {
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        if (node == null) {
            throw new WorkflowException("Null node");
        }
        ProcessImpl actorProc = (ProcessImpl) process;
        LOG.debug("Actor {} saving changes to node {}", actorId, actorProc.getNodeId());
        // Actor-facing save: it checks the data transaction and the modify permission, saves the
        // wrapped node, and returns a new read-write server context around the saved instance, so
        // the actor's later edits refer to that instance and its ids.
        checkDataTransaction(actorId, actorProc);
        //Throws if the node is not allowed to be saved in its context.
        ((TCNode) node).getContext().modifyCheck(((TCNode) node).getWNode(), "Not allowed to save this node");
        WNode savedNode = saveNode(process, ((TCNode) node).getWNode());
        return new TCContext.TCRWContext(savedNode, RuntimeEnv.server).getTCNode(savedNode);
    }

    /**
     * Saves to the database when the thread has a Hibernate session. Otherwise the node is written
     * as XML into the transaction directory, where prepareToCommitDataTransaction loads and saves
     * it later; that disk path requires a data transaction. After a database save, the statistics
     * node sessions held by the batch are linked to the saved nodes by uuid, because merge returns
     * managed instances that carry the database ids.
     */
    public <T extends WNode> T saveNode(Process process, T node) {
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        long trxId = actorProc.getTrxId();
        Batch batch = node.getBatch();
        LOG.debug("Actor {} saving {} {} in transaction {} with process {}, newBatch={}",
                actorProc.getAssignedActor(), node.getClass().getSimpleName(),
                actorProc.getNodeId(), trxId, actorProc.getId(), batch.isNewBatch());
        Session hbs = HibernateUtil.getThreadSession();
        if (hbs == null) {
            if (trxId != 0) {
                saveNodeToDisk(actorProc, node);
            } else {
                throw new DataAccessException("No transaction started, call startDataTransaction first.");
            }
        } else {
            // Read before saving, because the merged batch is a different object that may not
            // carry the in-memory statistics session.
            StatsBatchSession sbs = batch.hasStatsBatchSession() ? batch.getStatsBatchSession() : null;
            node = saveNodeToDb(actorProc, node, hbs);
            if (sbs != null) {
                LOG.debug("Consolidating stats for batch after save/update");
                Map<String, StatsNodeSession> uuidSNSMap = sbs.getNodeStatsMappedToNodeUuid();
                node.getAllDescendants().stream().forEach((wnode) -> {
                    StatsNodeSession sns = uuidSNSMap.get(wnode.getUuid());
                    if (sns != null) {
                        sns.setNodeId(wnode.getId());
                        sns.setParentNodeId(((WNode) wnode.getParent()).getId());
                        wnode.setStatsNodeSession(sns);
                    }
                });
                node.getBatch().setStatsBatchSession(sbs);

            }
        }
        LOG.debug("Actor {} saved {} {} in transaction {} with process {}",
                actorProc.getAssignedActor(), node.getClass().getSimpleName(),
                actorProc.getNodeId(), trxId, actorProc.getId());
        return node;
    }

    /**
     * Creates the transaction directory if needed and overwrites batch.xml with the node's XML, so
     * only the latest call's snapshot remains.
     */
    private void saveNodeToDisk(ProcessImpl process, WNode node) {
        File trxDir = trxDir(process.getTrxId());
        if (!trxDir.exists() && !trxDir.mkdirs()) {
            throw new DataAccessException("Could not create directory " + trxDir.getAbsolutePath());
        }
        LOG.debug("Saving {} {} to TRX directory {} for actor {} in transaction {} with process {}",
                node.getClass().getSimpleName(), node.getId(), trxDir.getAbsolutePath(),
                process.getAssignedActor(), process.getTrxId(), process.getId());
        File batchFile = new File(trxDir, BATCH_FILE);
        try {
            long t0 = System.currentTimeMillis();
            ObjUtils.objToXml(node, batchFile);
            LOG_T.trace("Saved node to TRX directory in {} ms", (System.currentTimeMillis() - t0));
        } catch (IOException ex) {
            LOG.error("saveBatchToDisk: Error while saving node (ID = {}, UUID = {}) to TRX dir {}",
                    node.getId(), node.getUuid(), batchFile.getAbsolutePath(), ex);
            throw new DataAccessException("Error while saving batch", ex);
        }
    }

    /**
     * Merges the node into the session and keeps derived data in step. Extracted-entity metadata
     * is recalculated for existing nodes, savedVersion is incremented, and the page and document
     * counts of the batch and folder rows are adjusted. The process takes over node id, batch id,
     * priority and creation date, and child and grandchild processes get their priorities from
     * their nodes. The merged instance is stored on the process, so prepareToCommitDataTransaction
     * does not load it from disk.
     */
    public <T extends WNode> T saveNodeToDb(ProcessImpl process, T node, Session hbs) {
        LOG.debug("Saving {} {} to DB for actor {} in transaction {} with process {}",
                node.getClass().getSimpleName(), node.getId(), process.getAssignedActor(),
                process.getTrxId(), process.getId());
        // Id 0 means the node is not yet persisted; only a new Batch may be created this way,
        // never a node on its own.
        if (node.getId() == 0 && !(node instanceof Batch)) {
            throw new DataAccessException("Cannot save a generic node, only batches can be saved.");
        }
        //Detach the batch from its parent before merging.
        node.getBatch().removeFromParent();
        // Skipped for a new batch, which has no stored pages or documents to compare against.
        if (node.getId() != 0) {
            fixExtractedEntities(hbs, node, process);
        }
        node.setSavedVersion(node.getSavedVersion() + 1);
        WNode saved;

        if (node instanceof Batch) {
            //keep the last scanner name across the merge
            Batch batch = (Batch) node;
            String lastScannerName = batch.getLastScannerName();
            // merge returns the managed copy; lastScannerName is set again on that copy right
            // after.
            batch = (Batch) hbs.merge(batch);
            batch.setLastScannerName(lastScannerName);
            saved = batch;
        } else {
            //The page and Document counts should be updated, so that the can be sorted by them easily in the database
            Object[] oldCounts = (Object[]) hbs.createSQLQuery(
                            "select pageCount, docCount from Nodes where id = :nodeId"
                    )
                    .addScalar("pageCount", IntegerType.INSTANCE)
                    .addScalar("docCount", IntegerType.INSTANCE)
                    .setParameter("nodeId", node.getId(), LongType.INSTANCE)
                    .uniqueResult();
            int oldPageCount = ((Number) oldCounts[0]).intValue();
            int oldDocCount = ((Number) oldCounts[1]).intValue();
            int newPageCount = node.getPageCount();
            int newDocCount = node.getDocumentCount();

            // Example: a document went from 10 to 12 pages inside folder 55, so the update adds 2
            // to pageCount on the batch row and on row 55. Only a Document save has a folder;
            // saving another node type adjusts just the batch row.
            long batchId = node.getBatch().getId();
            long folderId = 0;
            if (node instanceof Document) {
                Folder folder = (Folder) node.getParentOfClass(Folder.class);
                folderId = folder != null ? folder.getId() : 0;
            }
            // The counts above were read before this merge, so they still reflect the stored row.
            saved = (WNode) hbs.merge(node);

            if (newPageCount != oldPageCount || newDocCount != oldDocCount) {
                NativeQuery query = hbs
                        .createSQLQuery(
                                "update Nodes set " +
                                        "    pageCount = pageCount + :pageDiff, " +
                                        "    docCount = docCount + :docDiff where " +
                                        "    id = :batchId " +
                                        (folderId != 0 ? " or id = :folderId" : "")
                        )
                        .setParameter("pageDiff", newPageCount - oldPageCount, IntegerType.INSTANCE)
                        .setParameter("docDiff", newDocCount - oldDocCount, IntegerType.INSTANCE)
                        .setParameter("batchId", batchId, LongType.INSTANCE);
                if (folderId != 0) {
                    query.setParameter("folderId", folderId, LongType.INSTANCE);
                }
                query.executeUpdate();
            }
        }
        // A process created without a node, with node id 0, adopts the saved node here; a process
        // from newProcess gets its node this way.
        if (process.getNodeId() == 0) {
            process.setNodeId(saved.getId());
        }
        if (process.getBatchId() == 0) {//must do this for Batches as well
            process.setBatchId(saved.getBatch().getId());
        }
        if (process.getNodeId() == saved.getId()) {
            process.setPriority(saved.getPriority());
            process.setNodeCreateDate(saved.getCreateDate());
        }
        // Flushed before the native query, so the query sees the merged node priorities.
        hbs.flush();
        //Copy any priority changes to the child-processes of the process being saved (if any).
        long t1 = System.currentTimeMillis();
        int mrgCount = 0;
        // Union of the direct children and grandchildren of this process whose stored priority
        // differs from their node's current, non-null priority.
        List rows = hbs.createSQLQuery(
                "select p.id procId, n.priority from " +
                        "  (select cp.id, cp.nodeId, cp.priority " +
                        "   from WFProcesses cp " +
                        "   where cp.parentProcessId = :processId " +
                        " union " +
                        "   select gcp.id, gcp.nodeId, gcp.priority " +
                        "   from WFProcesses cp " +
                        "     join WFProcesses gcp on gcp.parentProcessId = cp.id " +
                        "   where cp.parentProcessId = :processId " +
                        " ) p " +
                        "  inner join Nodes n on (p.nodeId = n.id) " +
                        "where " +
                        "  p.priority <> n.priority " +
                        "  and n.priority is not null"
        )
                .addScalar("procId", LongType.INSTANCE)
                .addScalar("priority", IntegerType.INSTANCE)
                .setParameter("processId", process.getId(), LongType.INSTANCE)
                .list();
        if (rows != null && !rows.isEmpty()) {
            // One update statement is reused for every row. Example: rows (101, 5) and (102, 5)
            // set priority 5 on processes 101 and 102; an update count other than 1 is only
            // logged.
            NativeQuery q = hbs.createSQLQuery("update WFProcesses set priority = :priority where id = :processId");
            for (int i = 0; i < rows.size(); i++) {
                Object[] row = (Object[]) rows.get(i);
                long subProcId = (Long) row[0];
                int pri = (Integer) row[1];
                q.setParameter("processId", subProcId, LongType.INSTANCE);
                q.setParameter("priority", pri, IntegerType.INSTANCE);
                int rc = q.executeUpdate();
                if (rc != 1) {
                    LOG.warn("Updating priority to {} for child-process={} of process={}, resulted in unexpected updateCount={}",
                            pri, subProcId, process.getId(), rc);
                } else {
                    mrgCount++;
                }
            }
        }
        LOG.debug("Updated priority to {} sub-processes of processId={}, nodeId={}, batchId={} in {} msec",
                mrgCount,
                process.getId(),
                process.getNodeId(),
                process.getBatchId(),
                System.currentTimeMillis() - t1
        );
        process.setSavedNode(saved);
        return (T) saved;
    }

    public void saveFileWithTransaction(Process process, String fileName, InputStream dataInp,
                                        long batchId, String batchUuid, long jobId, String fileHash) {
        // Takes the actor, process id and trxId from the process and delegates.
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        saveFileWithTransaction(actorProc.getAssignedActor(), actorProc.getId(), actorProc.getTrxId(),
                fileName, dataInp, batchId, batchUuid, jobId, fileHash);
    }

    public void saveFileWithTransaction(String actorId, long processId, long trxId, String fileName,
                                        InputStream dataInp, long batchId, String batchUuid, long jobId,
                                        String fileHash) {
        // Requires a started data transaction; the file goes to txn plus the trxId, and that
        // directory is created with its info file on first use.
        if (trxId == 0) {
            throw new DataAccessException("No transaction started, call startDataTransaction first.");
        }
        LOG.debug("Actor {} saving file {} in transaction {} with process {}, batchId={}, batchUuid={}, jobId={}",
                actorId, fileName, trxId, processId, batchId, batchUuid, jobId);

        long start = System.currentTimeMillis();
        saveFileInDir(trxId, fileName, dataInp, batchId, batchUuid, jobId, fileHash);

        LOG.debug("Actor {} saved file {} in transaction {} with process {}, batchId={}, batchUuid={}, jobId={}, time={} ms",
                actorId, fileName, trxId, processId, batchId, batchUuid, jobId, System.currentTimeMillis() - start);
    }

    public void saveFileNoTransaction(String actorId, String fileName, InputStream dataInp,
                                      long batchId, String batchUuid, long jobId,
                                      String fileHash) {
        // Writes straight into the existing batch directory without staging, and fails when the
        // batch directory does not exist.
        LOG.debug("Actor {} saving file {} without transaction, batchId={}, batchUuid={}, jobId={}",
                actorId, fileName, batchId, batchUuid, jobId);
        saveFileInDir(0, fileName, dataInp, batchId, batchUuid, jobId, fileHash);
        LOG.debug("Actor {} saved file {} without transaction, batchId={}, batchUuid={}, jobId={}",
                actorId, fileName, batchId, batchUuid, jobId);
    }

    private void saveFileInDir(long trxId, String fileName, InputStream dataInp,
                               long batchId, String batchUuid, long jobId,
                               String fileHash) {
        // Writes a stream to fileName in the transaction or batch directory, and the name must
        // resolve below that directory. The file is created exclusively; when it already exists,
        // the data goes to a uuid-prefixed temporary file that then atomically replaces it. With
        // the disk semaphore, an existing file is deleted first and every chunk of up to 64 KiB is
        // written through the semaphore. The input stream is always closed, a given hash is
        // written as a hash file, and every failure becomes a DataAccessException.
        try {
            try {
                File dir = determineDirectory(trxId, batchId, batchUuid, jobId);
                final File dataFile = new File(dir, fileName);
                // A name that FileUtils.isFileBelowDir does not place below dir is refused before
                // anything is written.
                if (!FileUtils.isFileBelowDir(dataFile, dir)) {
                    LOG.warn("Malicious attempt to save file {}, was blocked", dataFile.getAbsolutePath());
                    throw new DataAccessException("Illegal request to save file "+dataFile.getAbsolutePath());
                }
                long t0 = System.currentTimeMillis();
                Throwing.Specific.Consumer<Throwing.Specific.Consumer<OutputStream, IOException>, IOException> safeWrite = writeAction -> {
                    // created records that this call made the file, so a partial file is removed
                    // after a write error only in that case.
                    boolean created = false;
                    try (OutputStream os =
                                 Files.newOutputStream(dataFile.toPath(), StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                        created = true;
                        writeAction.accept(os);
                    } catch (FileAlreadyExistsException createEx) {
                        File tempDataFile = new File(dir, UuidUtil.generateUuid() + "_" + fileName);
                        try (OutputStream os =
                                     Files.newOutputStream(tempDataFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                            writeAction.accept(os);
                            //Replace, so that concurrent writers of the same file do not fail.
                            Files.move(
                                    tempDataFile.toPath(),
                                    dataFile.toPath(),
                                    StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                        } catch (Exception e) {
                            // The temporary file is removed on any failure, so the target is
                            // either replaced completely or left untouched.
                            tempDataFile.delete();
                            throw e;
                        }
                    } catch (IOException | RuntimeException writeEx) {
                        if (created) {
                            dataFile.delete();
                        }
                        throw writeEx;
                    }
                };
                if (diskSemaphore.isPresent()) {
                    // Deleted up front so the exclusive create normally succeeds; when the
                    // deletion fails, the save is refused.
                    if (dataFile.exists() && !dataFile.delete()) {
                        throw new DataAccessException("Cannot delete existing file " + dataFile.getAbsolutePath());
                    }
                    // Taken from the pool and returned in finally, so each concurrent save holds
                    // its own array.
                    byte[] buffer = takePrimitiveBuffer();
                    Throwing.Specific.Consumer<OutputStream, IOException> writeOp = os -> {
                        int count;
                        while ((count = dataInp.read(buffer)) != -1) {
                            final int byteCount = count;
                            //every write is done under the disk semaphore
                            diskSemaphore.get().doWorkExc(() -> {
                                try {
                                    os.write(buffer, 0, byteCount);
                                } catch (Throwable t) {
                                    // sneakyThrow rethrows the original Throwable without
                                    // wrapping, so an IOException reaches safeWrite's catch and
                                    // the partial file is deleted.
                                    throw sneakyThrow(t);
                                }
                            });
                        }
                    };
                    try {
                        safeWrite.accept(writeOp);
                    } finally {
                        returnPrimitiveBuffer(buffer);
                    }
                } else {
                    safeWrite.accept(os ->
                            FileUtils.copyStream(dataInp, os)
                    );
                }
                if (LOG_T.isTraceEnabled()) {
                    LOG_T.trace("Saved file {} to directory {}, size={} in {} ms",
                            fileName, dir.getAbsolutePath(), dataFile.length(),
                            System.currentTimeMillis() - t0);
                }
                if (fileHash != null) {
                    // A given hash is written beside the file through FileUtils.writeMd5HashFile
                    // after the data is complete.
                    FileUtils.writeMd5HashFile(dataFile, fileHash);
                }
            } finally {
                // The stream is closed even after a failure, and an error while closing is
                // suppressed so it cannot replace the original one.
                Errors.suppress().run(dataInp::close);
            }
        } catch (Exception ex) {
            throw ex instanceof DataAccessException ? (DataAccessException) ex
                    : new DataAccessException("Error while saving file", ex);
        }
    }

    /**
     * Transaction id 0 selects the batch directory, which must already exist; any other id selects
     * its transaction directory, created with its info file when absent.
     */
    private File determineDirectory(long trxId, long batchId, String batchUuid, long jobId) {
        File dir;
        if (trxId != 0) {
            dir = trxDir(trxId, batchId, batchUuid, jobId);
        } else {
            dir = batchDir(batchId);
            if (!dir.exists()) {
                throw new DataAccessException("Could not find directory " + dir.getAbsolutePath());
            }
        }
        return dir;
    }

    private static final int MAX_ALLOWED_BUF_SIZE = 65536;//64K

    /**
     * Hands out the most recently returned array, or a new 64 KiB one when the pool is empty. The
     * pool grows to the highest number of concurrent saves and never shrinks.
     */
    private byte[] takePrimitiveBuffer() {
        synchronized (primitiveBuffers) {
            if (primitiveBuffers.isEmpty()) {
                return new byte[MAX_ALLOWED_BUF_SIZE];
            } else {
                return primitiveBuffers.remove(primitiveBuffers.size() - 1);
            }
        }
    }

    /**
     * Arrays are reused without being cleared; writers only pass on the bytes that read filled.
     */
    private void returnPrimitiveBuffer(byte[] buffer) {
        synchronized (primitiveBuffers) {
            primitiveBuffers.add(buffer);
        }
    }

    private ByteBuffer takeByteBuffer() {
        synchronized (byteBuffers) {
            if (byteBuffers.isEmpty()) {
                return ByteBuffer.allocate(MAX_ALLOWED_BUF_SIZE);
            } else {
                return byteBuffers.remove(byteBuffers.size() - 1);
            }
        }
    }

    private void returnByteBuffer(ByteBuffer buffer) {
        synchronized (byteBuffers) {
            byteBuffers.add(buffer);
        }
    }

    /**
     * 1. Saves the node in the database, loading it from the TRX directory if it was not saved yet.
     * 2. Moves the files of the TRX directory to the batch directory and deletes the files
     *    marked for deletion, either by renaming the TRX directory (new batch directory) or
     *    through file transaction handles that support commit() and rollback().
     *
     * The database transaction is not committed here.
     *
     * @param process
     */
    public void prepareToCommitDataTransaction(ProcessImpl process) {
        if (process == null) {
            throw new DataAccessException("Null process");
        }
        long trxId = process.getTrxId();
        if (trxId == 0) {
            throw new DataAccessException("No transaction started, call startDataTransaction first.");
        }
        LOG.debug("Actor {} preparing to commit data transaction {} on process {}",
                process.getAssignedActor(), trxId, process.getId());
        Session hbs = HibernateUtil.getThreadSession();
        if (hbs == null) {
            throw new RuntimeException("No session associated with current thread");
        }
        File trxDir = trxDir(trxId);
        // A node saved in this transaction is already in the session. Otherwise batch.xml from
        // saveNodeToDisk is loaded and saved now, and when there is neither, the process must at
        // least point at a node.
        WNode node = (WNode) process.getSavedNode();
        if (node == null) {
            File nodeFile = new File(trxDir, BATCH_FILE);
            if (nodeFile.exists()) {
                LOG.debug("Loading node {} in data transaction {} on process {}",
                        process.getNodeId(), trxId, process.getId());
                try {
                    node = (WNode) ObjUtils.objFromXml(nodeFile);
                } catch (IOException ex) {
                    throw new DataAccessException(ex);
                }
                saveNodeToDb(process, node, hbs);
            } else if (process.getNodeId() == 0) {
                throw new DataAccessException(String.format(
                        "Process %d not associated with a node", process.getId()));
            }
        }
        File batchDir = batchDir(process.getBatchId());
        boolean batchDirExists = batchDir.exists();
        Set<String> filesTrxDir = new HashSet<>();
        Set<String> deletionsTrxDir = new HashSet<>();
        categorizeFilesInDir(trxDir, filesTrxDir, deletionsTrxDir);
        // Stored on the process so the steps after the commit or rollback know whether the whole
        // directory was renamed. Example: no batch directory and one staged image give true; an
        // existing batch directory gives false.
        process.setBatchDirDidNotExist(!batchDirExists && !filesTrxDir.isEmpty());
        LOG.debug("File counts in TRX dir: files={}, deletions={}",
                filesTrxDir.size(), deletionsTrxDir.size());
        LOG.trace("Files in TRX dir: {}", filesTrxDir);
        LOG.trace("Deletions in Batch dir: {}", deletionsTrxDir);
        // The moves and deletions below run when the batch dir exists, or when the TRX dir holds
        // at least one file other than batch.xml, info.txt and deletion markers.
        if (!filesTrxDir.isEmpty() || batchDirExists) {
            // A new batch directory is made by renaming the transaction directory, info and batch
            // files included; dataTransactionCommitted removes those two files later.
            if (!batchDirExists) {
                LOG.debug(
                        "New or empty batch, renaming TRX dir {} to batch dir {}.",
                        trxDir.getAbsolutePath(),
                        batchDir.getAbsolutePath()
                );
                boolean moved = false;
                // Up to 10 attempts, with a 200 ms sleep after each failed one, so the method
                // gives up after about 2 seconds.
                for (int i = 0; i < 10; i++) {
                    moved = trxDir.renameTo(batchDir);
                    if (moved) break;
                    try {
                        LOG.warn("Failed to rename {} to {}, attemptCount={}",
                                trxDir.getAbsolutePath(),
                                batchDir.getAbsolutePath(),
                                i + 1
                        );
                        Thread.sleep(200L);
                    } catch (Exception ex) {
                        //NOP
                    }
                }
                if (!moved) {
                    throw new DataAccessException("Cannot rename " + trxDir.getAbsolutePath() + " to " + batchDir.getAbsolutePath());
                }
            } else {
                // Each move and deletion is started now and kept as a handle; the handles are
                // committed or rolled back once the database outcome is known.
                List<FileTransactions.TrxHandle> trxHandles = new ArrayList<>();
                try {
                    LOG.debug(
                            "Existing batch, will move {} files a from TRX dir {} to batch dir {}.",
                            filesTrxDir.size(),
                            trxDir.getAbsolutePath(),
                            batchDir.getAbsolutePath()
                    );
                    for (String trxFile : filesTrxDir) {
                        FileTransactions.MoveFileTrxHandle mvHandle =
                                new FileTransactions.MoveFileTrxHandle(
                                        new File(trxDir, trxFile),
                                        new File(batchDir, trxFile)
                                );
                        mvHandle.start();
                        trxHandles.add(mvHandle);
                    }
                    LOG.debug(
                            "Existing batch, will delete {} files from batch dir {}.",
                            deletionsTrxDir.size(),
                            batchDir.getAbsolutePath()
                    );
                    for (String trxDel : deletionsTrxDir) {
                        FileTransactions.DeleteFileTrxHandle delHandle =
                                new FileTransactions.DeleteFileTrxHandle(
                                        new File(trxDir, trxDel + "." + DELETION_EXT),
                                        new File(batchDir, trxDel)
                                );
                        delHandle.start();
                        trxHandles.add(delHandle);
                    }
                    process.setFileTrxHandles(trxHandles);
                } catch (IOException ex) {
                    String errorMsg = String.format("Error while copying and deleting files from trx directory %s to batch directory %s",
                            trxDir.getAbsolutePath(), batchDir.getAbsolutePath());
                    LOG.error("prepareToCommitDataTransaction: {}", errorMsg, ex);
                    // Handles already started are rolled back, so a partial move does not outlast
                    // the failure.
                    for (FileTransactions.TrxHandle trxHandle : trxHandles) {
                        trxHandle.rollback();
                    }
                    throw new DataAccessException(errorMsg, ex);
                }
            }
        }
    }

    public void dataTransactionCommitted(ProcessImpl process, long trxId) {
        // Finalizes the files after the database commit. It removes batch.xml and info.txt from
        // wherever they now lie, commits the file handles, drops the saved node, and deletes the
        // transaction directory, which File.delete removes only when it is empty.
        File trxDir = trxDir(trxId);
        Boolean batchDirDidNotExist = process.batchDirDidNotExist();
        if (batchDirDidNotExist != null) {
            if (batchDirDidNotExist) {
                //the TRX dir became the batch dir, so its batch and info files are deleted there
                new File(batchDir(process.getBatchId()), BATCH_FILE).delete();
                new File(batchDir(process.getBatchId()), INFO_FILE).delete();
            } else { //delete trxDir/batch.xml AND trxDir/info.txt
                new File(trxDir, BATCH_FILE).delete();
                new File(trxDir, INFO_FILE).delete();
            }
            process.setBatchDirDidNotExist(null);
        }
        if (process.getFileTrxHandles() != null) {
            for (FileTransactions.TrxHandle trxHandle : process.getFileTrxHandles()) {
                trxHandle.commit();
            }
            process.setFileTrxHandles(null);
        }
        process.setSavedNode(null);
        trxDir.delete();
    }

    public void dataTransactionRolledBack(ProcessImpl process, long trxId, boolean delete) {
        // Reverses prepareToCommitDataTransaction: a renamed directory is renamed back to its
        // transaction name, the handles are rolled back, and the saved node is dropped. With
        // delete true, the staged files and the directory are removed as well; with false they
        // stay in place.
        File trxDir = trxDir(trxId);
        Boolean batchDirDidNotExist = process.batchDirDidNotExist();
        LOG.debug("Rollback for data transaction {} of process id={} with delete={}. TRX dir {}, dirDidNotExist={}",
                trxId, process.getId(), delete, trxDir.getAbsolutePath(), batchDirDidNotExist);
        //If the TRX dir was renamed to a new batch dir, rename it back.
        if (batchDirDidNotExist != null && batchDirDidNotExist) {
            File batchDir = batchDir(process.getBatchId());
            LOG.debug("Renaming batch dir {} back to TRX dir {}",
                    batchDir.getAbsolutePath(), trxDir.getAbsolutePath());
            batchDir.renameTo(trxDir);
        }
        process.setBatchDirDidNotExist(null);
        if (process.getFileTrxHandles() != null) {
            for (FileTransactions.TrxHandle trxHandle : process.getFileTrxHandles()) {
                trxHandle.rollback();
            }
            process.setFileTrxHandles(null);
        }
        if (delete) {
            // Only the top level is listed, and File.delete cannot remove a subdirectory that
            // still has content.
            File[] trxFiles = trxDir.listFiles();
            if (trxFiles != null && trxFiles.length > 0) {
                for (File trxFile : trxFiles) {
                    LOG.debug("Deleting TRX file {} from TRX dir", trxFile.getAbsolutePath());
                    trxFile.delete();
                }
            }
            LOG.debug("Deleting TRX dir {}", trxDir.getAbsolutePath());
            trxDir.delete();
        }
        process.setSavedNode(null);
    }

    private Set<String> imagesInBatch(Batch b) {
        List<Page> pages = b.getPages();
        Set<String> images = new HashSet<>((int) (pages.size() / 0.75f) + 1);
        for (Page p : pages) {
            images.add(p.getFileName());
        }
        return images;
    }

    private void categorizeFilesInDir(File dir, Set<String> moves, Set<String> deletions) {
        // Splits a directory's entries into names to move and names to delete, ignoring batch.xml
        // and info.txt. An entry whose extension, as FileUtils.extractFileExtension gives it,
        // equals DELETION_EXT adds its base name to deletions; prepareToCommitDataTransaction
        // appends a dot and DELETION_EXT to that name again to find the marker. A missing or empty
        // directory leaves both sets unchanged.
        File[] files = dir.listFiles();
        if (files == null || files.length == 0) {
            return;
        }
        for (File f : files) {
            String filename = f.getName();
            if (filename.equals(BATCH_FILE) || filename.equals(INFO_FILE)) continue;
            String ext = FileUtils.extractFileExtension(filename);
            if (DELETION_EXT.equals(ext)) {
                deletions.add(FileUtils.extractFileBaseName(filename));
            } else {
                moves.add(filename);
            }
        }
    }

    public Set<String> thumbnailsForImages(File dir, Set<String> imageNames) {
        // Returns the names of files in dir whose base name is thumb-, digits, a dot and then one
        // of imageNames. Example: with imageNames {page1}, a file whose base name is
        // thumb-200.page1 is included. An empty imageNames set returns an empty result without
        // listing the directory.
        Set<String> thumbs = new HashSet<>((int) (imageNames.size() / 0.75) + 1);
        Matcher m = THUMBNAIL_REGEX.matcher("");
        if (!imageNames.isEmpty()) {
            for (File file : dir.listFiles()) {
                String name = FileUtils.extractFileBaseName(file.getName());
                if (m.reset(name).matches() && imageNames.contains(m.group(1))) {
                    thumbs.add(file.getName());
                }
            }
        }
        return thumbs;
    }

    public File getStoreDir() {
        return storeDir;
    }

    public File trxDir(long trxId) {
        // Path only; whether the directory exists is not checked.
        return new File(storeDir, "txn" + trxId);
    }

    public File trxDir(long trxId, long batchId, String batchUuid, long jobId) {
        // Creates the directory on first use and writes info.txt only when this call created it.
        // If another thread created it in between, exists() is true and this call skips the info
        // file. A failure while writing info.txt is only logged, and the save continues.
        File dir = trxDir(trxId);
        if (!dir.exists()) {
            boolean trxDirCreated = dir.mkdirs();
            if (!dir.exists()) {
                throw new DataAccessException("Could not create directory " + dir.getAbsolutePath());
            }
            //Wrap in a try-catch, no matter what.
            try {
                if (trxDirCreated) { //do this only the first time
                    File infoFile = new File(dir, INFO_FILE);
                    StringBuilder sb = new StringBuilder();
                    sb.append("batchId=").append(batchId).append("\n");
                    sb.append("batchUuid=").append(batchUuid).append("\n");
                    sb.append("jobId=").append(jobId).append("\n");
                    FileUtils.writeToFileFast(infoFile, sb.toString().getBytes("utf-8"));
                }
            } catch (Exception ex) {
                LOG.warn("Failed to write info file in transaction dir [{}], batchId={}, batchUuid={}, jobId={}: {}",
                        dir.getAbsolutePath(), batchId, batchUuid, jobId, ex);
            }
        }
        return dir;
    }

    public File batchDir(long batchId) {
        // A batch's directory is storeDir/batchId; for example, batch 17 lives in storeDir/17.
        return new File(storeDir, String.valueOf(batchId));
    }

    public File pageFile(Page page) {
        return new File(batchDir(page.getBatch().getId()), page.getFileName());
    }

    void startTransaction() {
        // Opens a thread session and a transaction when the thread has none. When the thread
        // already has a session, its transaction must be active and is reused, and foreignTrxUsed
        // is set so the next commitTransaction or rollbackTransaction leaves it to its owner. Each
        // call must be followed on the same thread by exactly one of those two calls.
        if (mockObject != null) {
            mockObject.startTransaction();
        } else {
            Session hbs = HibernateUtil.getThreadSession();
            if (hbs == null) {
                LOG.trace("startTransaction");
                HibernateUtil.openThreadSession().beginTransaction();
            } else {
                this.foreignTrxUsed.set(true);
                Transaction trx = hbs.getTransaction();
                if (trx == null || !trx.isActive()) {
                    throw new RuntimeException("Existing Hibernate transaction not active");
                }
                LOG.trace("startTransaction - using foreign transaction");
            }
        }
    }

    void doHibernateWork(Work work) {
        // Runs JDBC work on the thread session that startTransaction opened; with the mock it does
        // nothing.
        if (mockObject != null) {
            //NOP
        } else {
            HibernateUtil.getThreadSession().doWork(work);
        }
    }

    //Commits the transaction on the current thread and closes the thread session.
    //If a foreign transaction was in use, nothing is committed and false is returned.
    boolean commitTransaction() {
        if (mockObject != null) {
            mockObject.commitTransaction();
            return true;
        } else {
            Boolean foreignTrxUsed = this.foreignTrxUsed.get();
            if (foreignTrxUsed != null && foreignTrxUsed) {
                LOG.trace("commitTransaction - not committing foreign transaction");
                this.foreignTrxUsed.remove();
                return false;
            }
            LOG.trace("commitTransaction - start");
            Session hbs = HibernateUtil.getThreadSession();
            if (hbs == null) {
                throw new RuntimeException("No session associated with current thread");
            }
            // Closing the session after the commit detaches every loaded entity; later calls
            // reattach them through the up-to-date checks.
            hbs.getTransaction().commit();
            LOG.trace("commitTransaction - commit successful");
            HibernateUtil.closeThreadSession();
            LOG.trace("commitTransaction - end");
            return true;
        }
    }

    boolean rollbackTransaction() {
        // Mirror of commitTransaction: a caller-owned transaction is left alone and false is
        // returned, so callers skip file rollbacks whose need they cannot know. The session is
        // closed even when the rollback throws.
        if (mockObject != null) {
            mockObject.rollbackTransaction();
            return true;
        } else {
            Boolean foreignTrxUsed = this.foreignTrxUsed.get();
            if (foreignTrxUsed != null && foreignTrxUsed) {
                LOG.trace("rollbackTransaction - not rolling back foreign transaction");
                this.foreignTrxUsed.remove();
                return false;
            }
            LOG.trace("rollbackTransaction - start");
            Session hbs = HibernateUtil.getThreadSession();
            if (hbs == null) {
                throw new RuntimeException("No session associated with current thread");
            }
            try {
                hbs.getTransaction().rollback();
            } finally {
                HibernateUtil.closeThreadSession();
            }
            LOG.trace("rollbackTransaction - end");
            return true;
        }
    }

    @Override
    public void actorStartingTask(String actorId, Process process, TaskImpl task) throws WorkflowException {
        // Marks a task STARTED while its process is PROCESSING and both are up to date. A task
        // already STARTED counts as a resume and keeps its start date, end date and submission
        // key. Otherwise the start date is set to now, and the end date and submission key are
        // cleared.
        assertActorIdIsValid(actorId);
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        StepImpl curStep = actorProc.getStepCurrent();
        if (curStep == null) {
            throw new WorkflowException(String.format("Process %d has finished", actorProc.getId()));
        }
        boolean resuming = (task.getState() == TaskImpl.TaskState.STARTED);
        LOG.debug("Actor {} {} task {} of process {}",
                actorId,
                resuming ? "resuming" : "starting",
                task.getId(),
                actorProc.getId());
        try {
            startTransaction();
            checkProcessIsUpToDate(actorProc);
            if (actorProc.getStepState() != Process.StepState.PROCESSING) {
                throw new WorkflowException(String.format("Process %d is in other than PROCESSING state: %s",
                        actorProc.getId(), actorProc.getStepState().name()));
            }
            checkTaskIsUpToDate(task);
            task.setState(TaskImpl.TaskState.STARTED);
            if (!resuming) {//if resuming keep the start date and submission key
                task.setStartDate(new Date());
                task.setEndDate(null);
                task.setSubmissionKey(null);
            }
            commitTransaction();
        } catch (Throwable ex) {
            rollbackTransaction();
            if (!(ex instanceof WorkflowException)) {
                throw new WorkflowException(String.format("actorStartingTask: Error while starting task %d of process %d for Actor %s",
                        task.getId(), actorProc.getId(), actorId), ex);
            }
            throw (WorkflowException) ex;
        }
        LOG.debug("Actor {} {} task {} of process {}",
                actorId,
                resuming ? "resumed" : "started",
                task.getId(),
                actorProc.getId());
    }

    @Override
    public void actorEndedTask(String actorId, TaskImpl task) throws WorkflowException {
        // Closes a CREATED, STARTED or ERROR task. Without an error object the task becomes
        // SUCCESS and its error texts are cleared; with one it becomes ERROR, its attempts grow by
        // one and the error texts are stored. Example: a task failing for the second time goes
        // from attempts 1 to 2. The process state is not checked here.
        assertActorIdIsValid(actorId);
        if (task == null) {
            throw new WorkflowException("Null task");
        }
        LOG.debug("Actor {} ending task {}", actorId, task.getId());
        try {
            startTransaction();
            checkTaskIsUpToDate(task);
            if (task.getState() != TaskImpl.TaskState.CREATED &&
                    task.getState() != TaskImpl.TaskState.STARTED &&
                    task.getState() != TaskImpl.TaskState.ERROR) {
                throw new WorkflowException(String.format("Task %d is in wrong state: %s",
                        task.getId(), task.getState()));
            }
            if (task.getError() == null) {
                task.setState(TaskImpl.TaskState.SUCCESS);
                task.setErrorSummary(null);
                task.setErrorDetail(null);
            } else {
                task.setState(TaskImpl.TaskState.ERROR);
                task.setAttempts(task.getAttempts() + 1);
                Pair<String, String> errp = StringUtils.stringifyErrorObject(task.getError(), 1000);
                task.setErrorSummary(errp.getA());
                task.setErrorDetail(errp.getB());
            }
            task.setEndDate(new Date());
            commitTransaction();
        } catch (Throwable ex) {
            rollbackTransaction();
            if (!(ex instanceof WorkflowException)) {
                throw new WorkflowException(String.format("actorEndedTask: Error while ending task %d for Actor %s",
                        task.getId(), actorId), ex);
            }
            throw (WorkflowException) ex;
        }
        if (task.getError() != null) {
            LOG.warn("Actor {} ended task id={}, version={}, attempts={}, with error: {}",
                    actorId,
                    task.getId(),
                    task.getVersion(),
                    task.getAttempts(),
                    task.getError()
            );
        } else {
            LOG.debug("Actor {} ended task id={}, version={} successfully",
                    actorId,
                    task.getId(),
                    task.getVersion()
            );
        }
    }

    @Override
    public void actorDoneWithTask(String actorId, TaskImpl task) throws WorkflowException {
        // Only a SUCCESS task may move to FINISHED, so an ERROR task must first be ended without
        // an error.
        assertActorIdIsValid(actorId);
        if (task == null) {
            throw new WorkflowException("Null task");
        }
        LOG.debug("Actor {} is done with task {}", actorId, task.getId());
        try {
            startTransaction();
            checkTaskIsUpToDate(task);
            if (task.getState() != TaskImpl.TaskState.SUCCESS) {
                throw new WorkflowException(String.format("Task %d is in wrong state: %s",
                        task.getId(), task.getState()));
            }
            task.setState(TaskImpl.TaskState.FINISHED);
            commitTransaction();
        } catch (Throwable ex) {
            rollbackTransaction();
            if (!(ex instanceof WorkflowException)) {
                throw new WorkflowException(String.format("actorDoneWithTask: Error with task %d for Actor %s",
                        task.getId(), actorId), ex);
            }
            throw (WorkflowException) ex;
        }
        LOG.debug("Task id={}, class={} was set to state={}",
                task.getId(), task.getClass().getName(), task.getState());
    }

    private void addRunningProcess(ProcessImpl actorProc) {
        // Only processes of InvokableActors are tracked, because pollDb's cancellation path only
        // calls terminateWork on those.
        synchronized (runningProcs) {
            Actor actor = actorMap.get(actorProc.getAssignedActor());
            if (actor instanceof InvokableActor) {
                runningProcs.put(actorProc.getId(), actorProc);
                LOG.debug("Added process id={}, version={} to the running processes. Total running processes are {}",
                        actorProc.getId(),
                        actorProc.getVersion(),
                        runningProcs.size()
                );
            }
        }
    }

    private void removeRunningProcess(long procId) {
        // Processes of InvokingActors are never added, so a miss is logged only at TRACE.
        synchronized (runningProcs) {
            ProcessImpl removedProc = runningProcs.remove(procId);
            if (removedProc != null) {
                LOG.debug("Removed process id={}, version={} from the running processes. Total running processes are {}",
                        removedProc.getId(),
                        removedProc.getVersion(),
                        runningProcs.size()
                );
            } else {
                LOG.trace("Did not find process id={} in the running processes", procId);
            }
        }
    }

    private void deleteFileWithTransaction(Process process, String fileName, long batchId, String batchUuid, long jobId) {
        // Requires a started data transaction; the marker goes into the transaction directory,
        // never directly into the batch directory.
        assertProcessIsValid(process);
        ProcessImpl actorProc = (ProcessImpl) process;
        long trxId = actorProc.getTrxId();
        if (trxId == 0) {
            throw new DataAccessException("No transaction started, call startDataTransaction first.");
        }
        LOG.debug("Actor {} deleting file {} in transaction {} with process {}, batchId={}, batchUuid={}, jobId={}",
                actorProc.getAssignedActor(), fileName, trxId, actorProc.getId(), batchId, batchUuid, jobId);
        deleteFileInDir(trxId, fileName, batchId, batchUuid, jobId);
        LOG.debug("Actor {} deleted file {} in transaction {} with process {}, batchId={}, batchUuid={}, jobId={}",
                actorProc.getAssignedActor(), fileName, trxId, actorProc.getId(), batchId, batchUuid, jobId);
    }

    private void deleteFileInDir(long trxId, String fileName, long batchId, String batchUuid, long jobId) {
        // Marks a file for deletion by creating an empty marker named after it with DELETION_EXT
        // appended; the real deletion happens through the handles built in
        // prepareToCommitDataTransaction. Marking the same file twice only logs a warning.
        try {
            File dir = determineDirectory(trxId, batchId, batchUuid, jobId);
            final File deletionFile = new File(dir, fileName + "." + DELETION_EXT);
            if (!FileUtils.isFileBelowDir(deletionFile, dir)) {
                LOG.warn("Malicious attempt to delete file {} was blocked", fileName);
                throw new DataAccessException("Illegal request to delete file "+ fileName);
            }
            if (deletionFile.exists()) {
                LOG.warn("File {} has already been marked for deletion", fileName);
            } else {
                if (!deletionFile.createNewFile()) {
                    throw new DataAccessException("Cannot create deletion marker file " + deletionFile.getAbsolutePath());
                }
                LOG.trace("Created deletion marker file {} to directory {}", deletionFile.getName(), dir.getAbsolutePath());
            }
        } catch (Exception ex) {
            throw ex instanceof DataAccessException ? (DataAccessException) ex
                    : new DataAccessException("Error while marking file for deletion", ex);
        }
    }

    /**
     * For each document under node and each extracted-entities name, compares the page layout
     * stored in the database with the node's current layout. When pages were added, removed,
     * reordered or moved between documents, the document's entry is rebuilt from the stored entity
     * data of the documents the pages came from and written as a new metadata file; unchanged
     * documents are left alone. saveNodeToDb calls this before the merge, so the query still sees
     * the stored layout.
     */
    private void fixExtractedEntities(Session hbSession, WNode node, ProcessImpl proc) {
        //Recalculates the document-level extracted entities from the extracted entities of the
        //document's pages, when the pages of the document have changed.
        Batch batch = node.getBatch();
        //Cache of the extracted entity data, to avoid reading the same files more than once.
        Map<NodeMetaData, EntityExtractionData> extractionDataCache = new HashMap<>();
        // Reads each metadata file at most once per call and caches it; a null result is not
        // cached and is read again on the next request.
        Throwing.Specific.Function<NodeMetaData, EntityExtractionData, IOException> extractedEntityGetter =
                nodeMetaData -> {
                    EntityExtractionData data = extractionDataCache.get(nodeMetaData);
                    if (data == null) {
                        long start = System.currentTimeMillis();
                        try (InputStream is = getNodeMetaDataStream(nodeMetaData, batch.getId())) {
                            data = (EntityExtractionData) ObjUtils.objFromJson(is);
                            LOG.debug("Read and deserialized EntityExtractionData for NodeMetaData id={}, uuid={}, in {} msec",
                                    nodeMetaData.getId(),
                                    nodeMetaData.getUuid(),
                                    System.currentTimeMillis() - start
                            );
                            if (data != null) {
                                extractionDataCache.put(nodeMetaData, data);
                            }
                        }
                    }
                    return data;
                };
        long start = System.currentTimeMillis();
        // The doc CTE takes the node itself if it is a document, plus its document children and
        // document grandchildren. For each of their pages, imageIdx is the 0-based position by
        // SortOrder, and docImageCount is the ascending plus the descending dense rank minus 1.
        // Example: sort orders 10, 20 and 30 give page 20 ranks 2 and 2, so imageIdx 1 and count 2
        // + 2 − 1 = 3. Each row also carries the document's stored extracted-entities metadata, if
        // any.
        NativeQuery query = hbSession
                .createSQLQuery(
                        "with doc as (" +
                                "  select d.* " +
                                "   from Nodes d " +
                                "  where d.ntype = 'D' " +
                                "    and d.id = :nodeId " +
                                "  UNION ALL " +
                                "  select d.* " +
                                "   from Nodes d " +
                                "  where d.ntype = 'D' " +
                                "    and d.pid = :nodeId " +
                                "  UNION ALL " +
                                "  select d.* " +
                                "   from Nodes d " +
                                "       inner join Nodes dp on dp.id = d.pid" +
                                "  where d.ntype = 'D' " +
                                "    and dp.pid = :nodeId" +
                                ") select  " +
                                "   p.id pageId, " +
                                "   doc.id docId, " +
                                "   dense_rank() over (partition by doc.id order by p.SortOrder asc) - 1 imageIdx, " +
                                "   dense_rank() over (partition by doc.id order by p.SortOrder asc) + " +
                                "     dense_rank() over (partition by doc.id order by p.SortOrder desc) - 1 docImageCount, " +
                                " docData.* " +
                                "from doc " +
                                "  left outer join Nodes p on p.pid = doc.id and p.ntype = 'P' " +
                                "  left outer join NodeMetaData docData " +
                                "     on docData.NodeId = doc.id " +
                                "      and docData.type = :metaDataType"
                )
                .setParameter("nodeId", node.getId(), LongType.INSTANCE)
                .setParameter("metaDataType", NodeMetaData.Type.EXTRACTED_ENTITIES.name());
        // Each row holds the NodeMetaData entity first, then pageId, docId, imageIdx and
        // docImageCount, matching the indexes read below.
        query
                .addEntity("docData", NodeMetaData.class)
                .addScalar("pageId", LongType.INSTANCE)
                .addScalar("docId", LongType.INSTANCE)
                .addScalar("imageIdx", IntegerType.INSTANCE)
                .addScalar("docImageCount", IntegerType.INSTANCE);
        List res = query.list();
        LOG.debug("Page and extracted entities query returned {} results in {} msec",
                res.size(), System.currentTimeMillis() - start
        );
        // pageExtractedEntitiesMap maps page id → name → (stored metadata of the document the page
        // was in, the page's stored index); docPageCountMap maps each document to its stored page
        // count; docExtractedEntitiesMap maps each document to name → stored metadata.
        Map<Long, Map<String, Pair<NodeMetaData, Integer>>> pageExtractedEntitiesMap = new HashMap<>();
        Map<Long, Integer> docPageCountMap = new HashMap<>();
        Map<Long, Map<String, NodeMetaData>> docExtractedEntitiesMap = new HashMap<>();
        for (Object r : res) {
            Object[] row = (Object[]) r;
            NodeMetaData data = (NodeMetaData) row[0];
            // A document without pages comes back with a null pageId, which is read as 0 and then
            // kept out of the page map.
            long pageId = row[1] != null ? ((Number) row[1]).longValue() : 0;
            long docId = ((Number) row[2]).longValue();
            int imgIdx = ((Number) row[3]).intValue();
            int imgCount = ((Number) row[4]).intValue();
            LOG.trace("row: pageId={}, imageIdx={}, docId={}, docImageCount={}, NodeMetaData id={}, name={}, {}",
                    pageId, imgIdx, docId, imgCount, data != null ? data.getId() : null,
                    data != null ? data.getName() : null, data != null ? data.toString() : null
            );
            if (data != null && pageId != 0) {
                Map<String, Pair<NodeMetaData, Integer>> extractedEntitiesMap
                        = pageExtractedEntitiesMap.computeIfAbsent(pageId, key -> new HashMap<>());
                Pair<NodeMetaData, Integer> pair = new Pair<>(data, imgIdx);
                Pair<NodeMetaData, Integer> overwritten = extractedEntitiesMap.put(data.getName(), pair);
                if (overwritten != null) {
                    LOG.warn("Found unexpected NodeMetaData with id={} when trying to insert into map NodeMetaData with id={}, name={}",
                            overwritten.getA().getId(), data.getId(), data.getName());
                }
            }
            docPageCountMap.put(docId, imgCount);
            if (data != null) {
                Map<String, NodeMetaData> extractedEntitiesMap
                        = docExtractedEntitiesMap.computeIfAbsent(docId, key -> new HashMap<>());
                extractedEntitiesMap.putIfAbsent(data.getName(), data);
            }
        }
        //Now, let's merge the documents...
        for (Document doc : node.getDocuments()) {
            //The names to check are those of the document's extracted entities and
            //those of the extracted entities attached to its pages.
            Set<String> metaDataNames = doc.getAllMetaData().stream()
                    .filter(nodeMetaData -> nodeMetaData.getType() == NodeMetaData.Type.EXTRACTED_ENTITIES)
                    .map(nodeMetaData -> nodeMetaData.getName()).collect(Collectors.toSet());
            doc.getPages().stream()
                    .flatMap(page -> {
                        Map<String, Pair<NodeMetaData, Integer>> extractedEntitiesMap = pageExtractedEntitiesMap.get(page.getId());
                        return extractedEntitiesMap != null ? extractedEntitiesMap.keySet().stream() : Stream.empty();
                    })
                    .forEach(name -> metaDataNames.add(name));
            for (String metaDataName : metaDataNames) {
                try {
                    //Skip the name if the metadata in the database and the current one do not match.
                    NodeMetaData oldData = docExtractedEntitiesMap.containsKey(doc.getId()) ?
                            docExtractedEntitiesMap.get(doc.getId()).get(metaDataName) : null;
                    NodeMetaData currentData = doc.getMetaDataByTypeAndName(NodeMetaData.Type.EXTRACTED_ENTITIES, metaDataName);
                    LOG.debug("Examining extracted entities name={} for document id={}, old NodeMetaData id={}, current NodeMetaData id={}",
                            metaDataName,
                            doc.getId(),
                            oldData != null ? oldData.getId() : 0,
                            currentData != null ? currentData.getId() : 0
                    );
                    // Example: stored metadata id 12 but current id 15, or metadata present on
                    // only one side, means the document's entry was replaced in memory, and this
                    // name is left as it is.
                    if (((oldData == null && currentData != null)
                            || (oldData != null && currentData == null))
                            || (oldData != null && currentData != null && oldData.getId() != currentData.getId())) {
                        continue;
                    }
                    //Check if the data is to be kept
                    boolean mustMerge = false;
                    List<Pair<NodeMetaData, Integer>> currentList = new ArrayList<>();
                    // EDoc pages are ignored, both for positions and for the page count.
                    List<Page> pages = doc.getPages().stream().filter(page -> !page.isEDoc()).toList();
                    if (pages.size() == 0) { //Empty document, this will nullify the extracted entities.
                        //May happen too with only EDOC pages.
                        mustMerge = true;
                    } else {
                        int idx = 0;
                        for (Page page : pages) {
                            Map<String, Pair<NodeMetaData, Integer>> extractedEntitiesDataMap =
                                    pageExtractedEntitiesMap.get(page.getId());
                            Pair<NodeMetaData, Integer> pagePair = extractedEntitiesDataMap != null ?
                                    extractedEntitiesDataMap.get(metaDataName) : null;
                            //Regardless of whether the page has extracted entities, collect the null values
                            //to the list, in order to have a better comparison.
                            currentList.add(pagePair);
                            NodeMetaData pageData = pagePair != null ? pagePair.getA() : null;
                            int pageIdx = pagePair != null ? pagePair.getB() : -1;
                            // A page counts as in place only if it points to the same metadata the
                            // document has now and keeps its index. Example: pages stored at 0, 1,
                            // 2 and now ordered 0, 2, 1 mismatch at idx 1 and 2; a page moved in
                            // from another document carries that document's metadata and
                            // mismatches as well.
                            if (!Objects.equals(currentData, pageData) || pageIdx != idx) {
                                LOG.debug("metadataName={}: Document id={}, pageCount={} nodeMetadaId={}, page id={}, fileName={}, idx={}, points to Pair(nodeMetadaId={}, idx={})",
                                        metaDataName,
                                        doc.getId(),
                                        pages.size(),
                                        currentData != null ? currentData.getId() : 0,
                                        page.getId(),
                                        page.getFileName(),
                                        idx,
                                        pageData != null ? pageData.getId() : 0,
                                        pageIdx
                                );
                                mustMerge = true;
                            }
                            idx++;
                        }
                        // Every remaining page can match while the stored count is larger, when
                        // trailing pages were removed. Example: 3 stored pages and 2 kept at
                        // indexes 0 and 1 give 3 against 2, so the entry is rebuilt.
                        if (!mustMerge && currentData != null) { //Check whether the page count changed
                            int oldPageCount = docPageCountMap.get(doc.getId());
                            if (oldPageCount != pages.size()) {
                                LOG.debug("Document id={}, extracted entities name={}. Document had {} pages, but now has {} pages",
                                        doc.getId(),
                                        metaDataName,
                                        oldPageCount,
                                        pages.size()
                                );
                                mustMerge = true;
                            }
                        }
                    }
                    if (mustMerge) {
                        LOG.debug("Extracted entities with name={} must be recalculated for document id={}", metaDataName, doc.getId());
                        //Delete the old entities
                        if (currentData != null) {
                            doc.removeMetaData(currentData);
                            LOG.debug("Removed NodeMetadata with id={}, type={}, name={} from document id={}",
                                    new Object[]{
                                            currentData.getId(),
                                            currentData.getType(),
                                            currentData.getName(),
                                            doc.getId(),
                                    });
                        }
                        // An emptied document ends up with no entry: the old one was removed above
                        // and nothing new is built.
                        if (pages.size() > 0) {
                            List<Pair<EntityExtractionData, Integer>> sources = new ArrayList<>();
                            for (int i = 0; i < currentList.size(); i++) {
                                Pair<NodeMetaData, Integer> pagePair = currentList.get(i);
                                // A null slot keeps the page's position in sources, so
                                // pickAndMergeExtractionData sees which positions have no data.
                                if (pagePair == null) {
                                    sources.add(null);
                                } else {
                                    NodeMetaData pageData = pagePair.getA();
                                    int pageIdx = pagePair.getB();
                                    EntityExtractionData entityData = extractedEntityGetter.apply(pageData);
                                    Pair<EntityExtractionData, Integer> pair = new Pair<>(entityData, pageIdx);
                                    sources.add(pair);
                                }
                            }
                            // sources follows the current page order, and each entry is paired
                            // with the page's index in its old document.
                            EntityExtractionData newEntityData = EntityExtractionData.pickAndMergeExtractionData(sources);
                            if (newEntityData != null) {//i.e., if there are actually entities to deal with.
                                LOG.debug("Merged extracted entities count={}", newEntityData.getExtractedEntityCount());
                                NodeMetaData newData =
                                        new NodeMetaData(NodeMetaData.Type.EXTRACTED_ENTITIES, metaDataName);
                                String newEntityDataJson = ObjUtils.objToJson(newEntityData);
                                // Inside a data transaction the new file is staged in the
                                // transaction directory; otherwise it goes straight into the batch
                                // directory.
                                if (proc.getTrxId() != 0) {
                                    saveFileWithTransaction(proc,
                                            newData.getFileName(),
                                            new ByteArrayInputStream(newEntityDataJson.getBytes(StandardCharsets.UTF_8)),
                                            batch.getId(),
                                            batch.getUuid(),
                                            batch.getJobId(),
                                            null //fileHash
                                    );
                                } else {
                                    saveFileNoTransaction(proc.getAssignedActor(),
                                            newData.getFileName(),
                                            new ByteArrayInputStream(newEntityDataJson.getBytes(StandardCharsets.UTF_8)),
                                            batch.getId(),
                                            batch.getUuid(),
                                            batch.getJobId(),
                                            null //fileHash
                                    );
                                }
                                // The new metadata is attached to the document before the merge,
                                // so it is saved together with the node.
                                doc.addMetaData(newData);
                                LOG.debug("Created NodeMetadata with type={}, name={} and saved as {}, assigned to document id={}",
                                        newData.getType(), newData.getName(), newData.getFileName(), doc.getId());
                            }
                        }
                    }
                } catch (IOException ioe) {
                    // A read or write failure aborts the whole save of this node through a
                    // WorkflowException.
                    throw new WorkflowException(String.format(
                            "Error while fixing extracted entities metadata with name=%s, for document with id=%d",
                            metaDataName,
                            doc.getId()
                    ), ioe);
                }
            }
        }
    }

    @Override
    public Set<String> getRegisteredActorActivities() {
        // Union of every registered actor's activities, taken under the actorMap lock and returned
        // as a new set.
        Set<String> activities = new HashSet<>();
        synchronized (actorMap) {
            for (Actor actor : actorMap.values()) {
                activities.addAll(actor.getActivities());
            }
        }
        return activities;
    }

    //Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original exception, checked or not, is thrown as it is;
        // the RuntimeException return type only lets callers write throw sneakyThrow(t).
        throw (T) thrown;
    }

    /**
     * Serves both as the lock and as the wait/notify monitor; its fields are only read or written
     * while it is held.
     */
    private static class DbPollMutex {
        private boolean isPollingDb = false;
        private final Map<String, List<ProcessImpl>> waitingActors = new HashMap<>();
    }

    public interface WorkflowEngineMonitorMBean {
    }

    /**
     * Its name is ActorMonitor plus MBean, as standard MBean naming requires, so JMX exposes
     * getActorId and getActivities as read-only attributes.
     */
    public interface ActorMonitorMBean {
        String getActorId();
        String[] getActivities();
    }

    /**
     * Takes a copy of the actor's activities at registration; later changes to the actor's set are
     * not reflected.
     */
    private static class ActorMonitor implements ActorMonitorMBean {
        private final String actorId;
        private final String[] activities;

        private ActorMonitor(String actorId, Actor actor) {
            this.actorId = actorId;
            Set<String> acts = actor.getActivities();
            activities = new ArrayList<>(acts).toArray(new String[acts.size()]);
        }

        @Override
        public String getActorId() {
            return actorId;
        }

        @Override
        public String[] getActivities() {
            return activities;
        }
    }

    //For tests only, please.
    public interface MockObject {
        /**
         * Each method replaces the matching database or transaction step.
         * loadProcessesForActivities receives neither actor ids nor a limit, so a mock returns the
         * same list whatever these are.
         */
        boolean startPollingTimer();
        List<ProcessImpl> loadProcessesForActor(String actorId, int maxProcesses);
        List<ProcessImpl> loadProcessesForActivities(Set<String> activities);
        void checkProcessIsUpToDate(ProcessImpl process) throws WorkflowException;
        ProcessImpl reloadProcess(ProcessImpl process);
        void startTransaction();
        void commitTransaction();
        void rollbackTransaction();
        WNode loadWNode(long nodeId);
        Job loadJob(long jobId);
    }
}
