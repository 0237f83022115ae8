/*
 * Runs one worker process: main reads the handler class name, worker id and Dispatcher port,
 * configures log4j, then launch loads the WorkerHandler and initialize registers with the
 * Dispatcher before the main thread parks on the class monitor until terminate releases it. Each
 * conversation the Dispatcher opens on the receive channel reaches dispatcherConversationStarted,
 * which runs, resumes, cancels or suspends operations, or shuts the worker down. runningOps ties
 * each operation UUID to its current conversation, and request threads wait until initialize has
 * set started. A ping timer and per-operation timeout tasks share the same cached daemon pool and
 * may call terminate from their own threads.
 */
package scanserver.dispatcher;

import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.config.Configuration;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.api.AppenderComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.AppenderRefComponentBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder;
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory;
import org.apache.logging.log4j.core.config.builder.api.RootLoggerComponentBuilder;
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration;

import scanclient.model.UuidUtil;
import scanclient.util.StringUtils;

import daltetec.util.SensitiveLogger;

import scanserver.dispatcher.channel.CancelOperationRequest;
import scanserver.dispatcher.channel.ChannelRequest;
import scanserver.dispatcher.channel.ChannelResponse;
import scanserver.dispatcher.channel.Conversation;
import scanserver.dispatcher.channel.OperationSuspendedResponse;
import scanserver.dispatcher.channel.ReceiveChannel;
import scanserver.dispatcher.channel.SendChannel;
import scanserver.dispatcher.channel.SuspendANormalPrioOperationRequest;
import scanserver.dispatcher.channel.WorkerInitializationRequest;
import scanserver.dispatcher.channel.WorkerInitializationResponse;
import scanserver.dispatcher.channel.WorkerOperationRequest;
import scanserver.dispatcher.channel.WorkerOperationResponse;
import scanserver.dispatcher.channel.WorkerPingRequest;
import scanserver.dispatcher.channel.WorkerPingResponse;
import scanserver.dispatcher.channel.WorkerTerminationRequest;
import scanserver.dispatcher.channel.WorkerTerminationResponse;

/**
 * Entry point of a Worker process. The WorkerWrapper communicates with
 * the Dispatcher and runs its own thread pool for executing Operations in
 * parallel. Operations are passed to its WorkerHandler implementation on these
 * thread pool threads.
 *
 */
public class WorkerWrapper
{
    /**
     * Assigned only in launch, after main has chosen the log4j configuration, so nothing may log
     * through it before launch runs.
     */
    private static Logger LOG;

    /**
     * Guarded by the WorkerWrapper.class monitor: terminate clears it and notifies, which lets the
     * main thread blocked in launch return.
     */
    private static boolean keepRunning = true;

    private final String workerId;
    private final WorkerHandler handler;
    private final int dispatcherPort;

    /**
     * Map of operation UUID -> entry, representing an Operation
     * running on the worker.
     */
    private final Map<String, OperationEntry> runningOps = new HashMap<>();

    private ReceiveChannel receiveChannel;
    private ExecutorService executor;
    private Timer pingTimer;
    /**
     * Counts consecutive failed pings and is touched only by pingDispatcher on the timer thread; a
     * successful ping resets it, and reaching 6 terminates the worker.
     */
    private int lostPings = 0;
    /**
     * Guarded by this object's monitor; set at the end of initialize, and request threads wait on
     * it because executor is null until then.
     */
    private boolean started = false;

    private WorkerWrapper(String workerId, WorkerHandler handler, int dispatcherPort)
    {
        this.workerId = workerId;
        this.handler = handler;
        this.dispatcherPort = dispatcherPort;
    }

    /**
     * Initialize the handler and open the receive channel for Dispatcher
     * communication.
     *
     * @throws WorkerInitException
     * @throws IOException
     */
    private void initialize() throws WorkerInitException, IOException
    {
        LOG.debug("Initializing handler");
        // The handler is initialized first, so if it throws, no channel is opened and launch exits
        // with status 1.
        handler.initialize();

        LOG.debug("Opening receive channel");
        // The receive channel must be listening before registration because its port is part of
        // the initialization request.
        receiveChannel = new ReceiveChannel(threadNamePrefix);
        receiveChannel.setOnAccept(this::dispatcherConversationStarted);
        receiveChannel.open();

        // Send an initialization request to the Dispatcher

        LOG.debug("Sending initialization request to Dispatcher");
        // The monitor is held for the whole handshake and setup, so request threads that arrive
        // early block in their wait loop until started is set and notify is called.
        synchronized (this)
        {
            Conversation conv = new SendChannel(dispatcherPort).startConversation();
            try
            {
                // The request carries the worker id, the JVM runtime name and the port the
                // Dispatcher must connect to for sending operations.
                conv.sendRequest(new WorkerInitializationRequest(
                    workerId, ManagementFactory.getRuntimeMXBean().getName(), receiveChannel.getListenPort()));

                LOG.debug("Waiting for initialization response");

                // A missing response, a response of another type or a denial all throw; launch
                // catches this and exits, and the finally block still ends the conversation.
                ChannelResponse resp = conv.receiveResponse();
                if (resp == null || !(resp instanceof WorkerInitializationResponse))
                    throw new RuntimeException("Invalid initialization response from dispatcher");
                if (!((WorkerInitializationResponse) resp).isInitializationOk())
                    throw new RuntimeException("Dispatcher denied initialization");
            }
            finally
            {
                conv.end();
            }

            LOG.info("Received valid initialization response from Dispatcher");

            // Everything was successful, complete worker initialization

            ThreadFactory threadFactory = Executors.defaultThreadFactory();
            // A cached pool adds a thread whenever all are busy, so operations and their timeout
            // watcher tasks never wait for each other; threads are daemons and get the worker
            // prefix prepended to their name when they start.
            executor = Executors.newCachedThreadPool(r ->
            {
                Thread t = threadFactory.newThread(() ->
                {
                    updateThreadName();
                    r.run();
                });
                t.setDaemon(true);
                return t;
            });

            // Daemon timer whose first ping fires after 10 s and then every 10 s, so six failures
            // in a row take about 60 s.
            pingTimer = new Timer(threadNamePrefix + "ping-timer", true);
            pingTimer.schedule(new TimerTask()
            {
                @Override
                public void run()
                {
                    pingDispatcher();
                }
            }, 10 * 1000, 10 * 1000);

            started = true;
            notify();
        }
    }

    /**
     * Returns null when the operation has no hard limit (zero or negative); otherwise submits a
     * pool task that sleeps for the limit and, unless interrupted by the operation finishing
     * first, answers the conversation with an OperationHardTimeoutException.
     */
    private Future setHardTimeout(OperationEntry entry)
    {
        long delayMs = entry.operation.getHardTimeoutMs();
        if (delayMs <= 0)
            return null;

        LOG.trace(String.format("Setting hard timeout to %d ms", delayMs));

        Future f = executor.submit(() ->
        {
            try
            {
                TimeUnit.MILLISECONDS.sleep(delayMs);
                String msg = String.format("Hit hard-timeout after %d ms. Will terminate worker %s", delayMs, workerId);
                LOG.warn(msg);
                // Set before replying so the operation's own task, when it ends later, discards
                // its response instead of answering an ended conversation a second time.
                entry.hitTimeout = true;

                OperationHardTimeoutException err = new OperationHardTimeoutException(msg);

                try
                {
                    entry.conversation.sendResponse(new WorkerOperationResponse(null, err));
                }
                catch (Exception e)
                {
                    // The worker terminates only when the timeout response cannot be sent; after a
                    // successful send it keeps running.
                    terminate();
                }
                finally
                {
                    entry.conversation.end();
                }

            }
            catch (InterruptedException e)
            {
                // The interrupt comes from cancel(true) in the executing task's finally block, so
                // reaching this branch means the operation finished within the limit.
                LOG.trace("Hard-timeout reset for operation {} uuid={}", entry.operation.getId(), entry.operation.getUuid());
            }
        });

        return f;
    }

    /**
     * Each round re-reads the soft timeout and sleeps that long, then calls softTimeoutOccured:
     * false breaks out and fails the operation, true with a timeout now at or below zero stops
     * silently, otherwise another round starts. Example: with 5000 ms and softTimeoutOccured
     * returning true, the task waits 5000 ms more.
     */
    private Future setSoftTimeout(OperationEntry entry)
    {
        if (entry.operation.getSoftTimeoutMs() <= 0)
            return null;

        LOG.trace(String.format("Setting soft timeout to %d ms", entry.operation.getSoftTimeoutMs()));

        Future f = executor.submit(() ->
        {
            while (true)
            {
                long delayMs = entry.operation.getSoftTimeoutMs();

                try
                {
                    TimeUnit.MILLISECONDS.sleep(delayMs);

                    LOG.debug("soft timeout after {} ms", delayMs);
                    if (!entry.operation.softTimeoutOccured())
                    {
                        break;
                    }
                    else if (entry.operation.getSoftTimeoutMs() <= 0)
                    {
                        LOG.trace("Soft timeout is 0, exiting soft timeout timer");
                        return;
                    }
                    LOG.trace("Renewing soft timeout for another {} ms", entry.operation.getSoftTimeoutMs());
                }
                catch (InterruptedException e)
                {
                    LOG.trace("Soft-timeout reset");
                    return;
                }
            }

            String msg = String.format("Operation %s will terminate after soft timeout", entry.operation.getId());
            LOG.warn(msg);
            // Marks the entry so the executing task drops its own response, exactly as for the
            // hard timeout.
            entry.hitTimeout = true;

            OperationSoftTimeoutException err = new OperationSoftTimeoutException(msg, true);

            try
            {
                entry.conversation.sendResponse(new WorkerOperationResponse(null, err));
            }
            catch (Exception e)
            {
                terminate();
            }
            finally
            {
                entry.conversation.end();
            }

        });

        return f;
    }

    /**
     * Ends a conversation whose request cannot be served, so the Dispatcher does not wait for it.
     */
    private static void answerError(Conversation conv, String message)
    {
        LOG.error(message);
        try
        {
            // The Dispatcher receives an error result wrapped in a DispatcherException; the
            // conversation is ended even when the send fails.
            conv.sendResponse(new WorkerOperationResponse(null, new DispatcherException(message)));
        }
        catch (IOException ex)
        {
            LOG.error("Error while answering the Dispatcher", ex);
        }
        finally
        {
            conv.end();
        }
    }

    /**
     * Called when a new conversation has started on the receive channel,
     * meaning the Dispatcher has initiated a conversation. The new conversation
     * delivers a request with a specific operation to run, which the worker
     * will execute on its thread pool and communicate the response back on the
     * same conversation.
     *
     * @param conv
     */
    private void dispatcherConversationStarted(Conversation conv)
    {
        ChannelRequest req;
        try
        {
            // Any failure while reading the request ends the conversation without a reply.
            req = conv.receiveRequest();
        }
        catch (Throwable ex)
        {
            LOG.error(String.format("Error while receiving request from Dispatcher: %s", ex.toString()), ex);
            conv.end();
            return;
        }

        if (req instanceof WorkerOperationRequest)
        {
            WorkerOperationRequest wor = (WorkerOperationRequest) req;
            Operation op = wor.getOperation();
            if (op == null)
            {
                // A request without an operation is answered with an error so the Dispatcher is
                // not left waiting.
                answerError(conv, "Operation request without operation");
                return;
            }

            synchronized (this)
            {
                // Interrupts are swallowed and the loop rechecks started, so the executor is never
                // used before initialize has created it.
                while (!started)
                {
                    try
                    {
                        wait();
                    }
                    catch (InterruptedException ex)
                    {
                    }
                }
            }

            // The suspended operation keeps its entry in runningOps. Its old conversation was
            // ended when the suspension was reported, so the resume conversation takes its place
            // and receives the final response. An unknown UUID is answered with an error.
            if (wor.isResume())
            {
                // If this is a resume request, just continue the suspended operation

                OperationEntry suspEntry;
                synchronized (runningOps)
                {
                    // The lookup uses the UUID of the operation carried by the resume request, so
                    // it must match the one stored when the operation first started.
                    suspEntry = runningOps.get(op.getUuid());
                }
                if (suspEntry != null)
                {
                    Operation suspOp = suspEntry.operation;
                    LOG.trace("Resuming normal-priority operation {} uuid={} on input {}", suspOp.getId(), suspOp.getUuid(), suspOp.getInput());
                    // The conversation is swapped before resume so that the executing task, which
                    // reads the volatile field only when it replies, sends the final result on the
                    // new conversation.
                    suspEntry.conversation = conv;
                    suspOp.resume();
                }
                else
                {
                    answerError(conv, "No suspended operation " + op.getUuid() + " to resume");
                }
            }
            else
            {
                // The entry is registered before the task is queued so that a cancel or suspend
                // request arriving immediately afterwards can find it.
                final OperationEntry entry = new OperationEntry(op, wor.getPriority());
                entry.conversation = conv;

                synchronized (runningOps)
                {
                    runningOps.put(op.getUuid(), entry);
                }

                executor.execute(() ->
                {
                    // The log context is put on the pool thread and removed in the finally block
                    // because pool threads are reused for later operations.
                    if (!StringUtils.nullOrEmpty(wor.getLogCtx()))
                        ThreadContext.put("ctx", wor.getLogCtx());
                    try
                    {
                        LOG.trace("Executing operation {} uuid={} on input {}", op.getId(), op.getUuid(), op.getInput());

                        Object outValue = null;
                        Throwable error = null;

                        // An operation canceled before it starts never reaches the handler, starts
                        // no timers and is answered with an OperationCanceledException.
                        if (op.isCanceled())
                        {
                            error = new OperationCanceledException();
                        }
                        else
                        {
                            Future hardTimeoutFuture = setHardTimeout(entry);
                            Future softTimeoutFuture = setSoftTimeout(entry);

                            try
                            {
                                outValue = handler.executeOperation(op);
                            }
                            catch (Throwable failure)
                            {
                                error = failure;
                            }
                            finally
                            {
                                // Canceling interrupts the timeout tasks' sleeps; if a timeout
                                // already fired, hitTimeout decides that this task stays silent.
                                if (hardTimeoutFuture != null)
                                    hardTimeoutFuture.cancel(true);
                                if (softTimeoutFuture != null)
                                    softTimeoutFuture.cancel(true);
                            }
                        }

                        synchronized (runningOps)
                        {
                            // Removed before replying so later cancel or suspend requests no
                            // longer see a finished operation.
                            runningOps.remove(op.getUuid());
                        }

                        WorkerOperationResponse resp = null;
                        if (error == null)
                        {
                            LOG.trace("Operation {} uuid={} completed, return value: {}", op.getId(), op.getUuid(), outValue);

                            resp = new WorkerOperationResponse(outValue, null);
                            // Affinity operations and their end marker are copied into the
                            // response only when the operation collected any.
                            if (!op.getAffinityOperations().isEmpty())
                            {
                                resp.getAffinityOperations().addAll(op.getAffinityOperations());
                                resp.setAffinityEnds(op.getAffinityEnds());
                            }
                        }
                        else
                        {
                                LOG.error(String.format("Error while executing operation %s with input %s",
                                    op.getId(), op.getInput() == null ? "null" :
                                    StringUtils.ellipsize(op.getInput().toString(), 100)), error);

                            // Errors that are already DispatcherExceptions are sent as they are;
                            // anything else is wrapped in one.
                            resp = new WorkerOperationResponse(null, error instanceof DispatcherException
                                ? (DispatcherException) error : new DispatcherException(error));
                        }

                        // Either timeout task sets this flag after it has answered and ended the
                        // conversation itself, so replying here would be a second answer.
                        if (entry.hitTimeout)
                        {
                            LOG.warn("A hard timeout was hit, discarding the response");
                        }
                        else
                        {
                            try
                            {
                                entry.conversation.sendResponse(resp);
                            }
                            catch (IOException sendFailure)
                            {
                                LOG.error("Error while sending response for operation " + op.getId(), sendFailure);
                            }
                            finally
                            {
                                entry.conversation.end();
                            }
                        }
                    }
                    finally
                    {
                        ThreadContext.remove("ctx");
                    }
                });
            }
        }
        else if (req instanceof CancelOperationRequest)
        {
            // Cancellation only flags the operation through cancel(); an unknown UUID is ignored,
            // and the conversation ends without a response in both cases.
            String opUuid = ((CancelOperationRequest) req).getOperationUuid();
            OperationEntry oe;
            synchronized (runningOps)
            {
                oe = runningOps.get(opUuid);
            }
            LOG.debug("Received CancelOperationRequest for operation with uuid={}. It {} found in running operations", opUuid,  oe != null ? "was" : " was not");
            if (oe != null)
            {
                Operation op = oe.operation;

                if (LOG.isDebugEnabled())
                    LOG.debug(String.format("Canceling operation %s with input %s", op.getId(), op.getInput()));

                op.cancel();
            }
            conv.end();
        }
        else if (req instanceof SuspendANormalPrioOperationRequest)
        {
            Set<OperationEntry> normOps;

            synchronized (runningOps)
            {
                // A snapshot is taken under the lock so that the operations' suspend callbacks and
                // methods run without holding runningOps.
                normOps = runningOps.values().stream()
                    .filter(oe -> oe.priority == OperationPriority.Normal)
                    .collect(Collectors.toSet());
            }

            for (OperationEntry oe: normOps)
            {
                Operation op = oe.operation;

                // The callback is registered before suspend is requested; when the operation
                // suspends, it reports on the operation's own conversation and ends it, while the
                // entry stays in runningOps for a later resume.
                op.onSuspend(() ->
                {
                    try
                    {
                        oe.conversation.sendResponse(new OperationSuspendedResponse());
                    }
                    catch (IOException sendFailure)
                    {
                        LOG.error(String.format("Error while sending OperationSuspendedResponse for operation %s on input %s", op.getId(), op.getInput()), sendFailure);
                        return;
                    }
                    finally
                    {
                        oe.conversation.end();
                    }
                });

                // The loop stops at the first normal-priority operation whose suspend() returns
                // true, so at most one operation is asked to suspend per request.
                if (op.suspend())
                {
                    if (LOG.isDebugEnabled())
                        LOG.debug(String.format("Signaling normal-priority operation %s on input %s to suspend", op.getId(), op.getInput()));
                    break;
                }
            }

            try
            {
                // The requesting conversation is answered with OperationSuspendedResponse whether
                // or not any operation accepted suspension, including when none were running.
                conv.sendResponse(new OperationSuspendedResponse());
            }
            catch (IOException ex)
            {
                LOG.error("Error while sending OperationSuspendedResponse", ex);
            }
            finally
            {
                conv.end();
            }
        }
        else if (req instanceof WorkerTerminationRequest)
        {
            LOG.info("Received termination request from Dispatcher");

            try
            {
                // The reply is sent and the conversation ended before terminate, because terminate
                // closes the receive channel and stops the pool.
                conv.sendResponse(new WorkerTerminationResponse());
            }
            catch (IOException ex)
            {
                LOG.error("Error while sending WorkerTerminationResponse", ex);
            }
            conv.end();
            terminate();
        }
        else
        {
            // Unknown or null requests are logged and the conversation is ended without any reply.
            LOG.error(String.format("Received unknown request type %s from Dispatcher", req != null ? req.getClass().getName() : "null"));
            conv.end();
        }
    }

    /**
     * Ping the Dispatcher over the send channel to check communication
     * integrity.
     */
    private void pingDispatcher()
    {
        boolean pingSuccess = false;

        try
        {
            // A fresh UUID per ping means only a response echoing this exact value counts as
            // success, so a stale or unrelated response cannot count.
            String uuid = UuidUtil.generateUuid();

            Conversation conv = new SendChannel(dispatcherPort).startConversation();
            try
            {
                conv.sendRequest(new WorkerPingRequest(uuid));
                ChannelResponse resp = conv.receiveResponse();
                if (resp != null && resp instanceof WorkerPingResponse)
                {
                    if (uuid.equals(((WorkerPingResponse) resp).getUuid()))
                        pingSuccess = true;
                }
            }
            finally
            {
                conv.end();
            }
        }
        catch (IOException ex)
        {
            LOG.error("Error while pinging Dispatcher", ex);
        }

        if (pingSuccess)
        {
            // Example: three failed pings followed by a successful one log the reestablished
            // message and reset the counter from 3 to 0.
            if (lostPings > 0)
            {
                LOG.info("Communication with Dispatcher was reestablished");
                lostPings = 0;
            }
        }
        else
        {
            lostPings++;
            LOG.warn(String.format("Communication lost with Dispatcher %d / 6", lostPings));

            // The equality test fires terminate once, at the sixth consecutive failure.
            if (lostPings == 6)
            {
                LOG.error("Communication lost with Dispatcher, worker will terminate.");
                terminate();
            }
        }
    }

    /**
     * Shutdown the worker, closing the receive channel and shutting down the thread pool.
     */
    public void terminate()
    {
        // Each shutdown step is in its own try block so that a failure in one does not skip the
        // later ones; it can be called from the timer, a pool thread or a receive-channel
        // conversation.
        LOG.info("Terminating");

        pingTimer.cancel();

        try
        {
            // shutdownNow interrupts running tasks, which covers both operations and the sleeping
            // timeout tasks.
            executor.shutdownNow();
        }
        catch (Exception ex)
        {
            LOG.warn("Error while shutting down the executor", ex);
        }

        try
        {
            receiveChannel.close();
        }
        catch (Exception ex)
        {
            LOG.warn("Error while closing the receive channel", ex);
        }

        LOG.debug("Shutting down handler");

        try
        {
            handler.shutdown();
        }
        catch (Exception ex)
        {
            LOG.warn("Error while shutting down handler", ex);
        }

        // Releasing the main thread comes last, after channel and handler are shut down, so launch
        // only logs the exit once cleanup has run.
        synchronized (WorkerWrapper.class)
        {
            keepRunning = false;
            WorkerWrapper.class.notify();
        }
    }

    /**
     * Tracks one running or suspended operation; conversation is volatile because resume replaces
     * it on a receive thread while the executing task reads it, and hitTimeout is volatile because
     * a timeout task writes it and the executing task reads it.
     */
    private static class OperationEntry
    {
        private final Operation operation;
        private final OperationPriority priority;
        private volatile Conversation conversation;
        private volatile boolean hitTimeout;

        private OperationEntry(Operation operation, OperationPriority priority)
        {
            this.operation = operation;
            this.priority = priority;
            this.hitTimeout = false;
        }
    }

    /**
     * Set in main before any other thread exists; example: pid 1234 and worker id 7 give the
     * prefix "pid-1234-worker-7-".
     */
    static String workerName = "";
    static String pid = null;
    static String threadNamePrefix = "";
    private static void updateThreadName()
    {
        // Prepends the prefix to the current name; it runs once for the main thread and once at
        // the start of each pool thread.
        Thread.currentThread().setName(threadNamePrefix + Thread.currentThread().getName());
    }

    public static void main(String[] args)
    {
        // Expected arguments, in order: WorkerHandler class name, worker id and Dispatcher port.
        if (args.length < 3)
            throw new RuntimeException("Not enough command-line arguments");

        String workerHandlerClassName = args[0];
        String workerId = args[1];
        String dispatcherPortStr = args[2];

        Optional.ofNullable(ManagementFactory.getRuntimeMXBean())
            .ifPresent(bean -> Optional.ofNullable(bean.getName())
                .ifPresent(name ->
                {
                    int atIndex;
                    // The runtime name is taken up to its first '@' when that character is at
                    // index 1 or later; example: "4321@host" yields "4321", and a name without '@'
                    // is used whole.
                    pid = (atIndex = name.indexOf('@')) > 0 ? name.substring(0, atIndex) : name;
                }));

        workerName = "worker-" + workerId;
        threadNamePrefix = String.format("%s%s-", pid == null ? "" : ("pid-"+ pid +"-"), workerName);
        updateThreadName();

        // Set system properties used by the log4j configuration
        System.setProperty("worker.id", workerId);

        // The log directory property defaults to the current directory when it is unset or empty.
        String logDir = System.getProperty("miriria.log");
        if (logDir == null || logDir.isEmpty())
            System.setProperty("miriria.log", ".");

        System.setProperty("log4j.defaultInitOverride", "true");

        String logConf = System.getProperty("worker.logging.config");
        String devFlag = System.getProperty("netbeans");
        boolean isDevEnv = devFlag != null && devFlag.equals("true");
        boolean isSensitiveLogging = "true".equals(System.getProperty("sensitiveLogging", "false"));

        int logServerPort = 0;
        try
        {
            // A missing property makes the parse throw, so the port stays 0 and the socket logging
            // branch is skipped.
            logServerPort = Integer.parseUnsignedInt(System.getProperty("logging.server.port"));
        }
        catch(Exception ex)
        {
            // No valid log server port given, keep 0
        }

        // Configuration is chosen in order: an existing file named by worker.logging.config, a
        // socket appender to the local log server, the dev properties file when the dev flag
        // property is "true", otherwise the default properties file.
        if (logConf != null && !logConf.isEmpty() && Files.exists(Paths.get(logConf)))
        {
            System.out.println(String.format("Worker %s: using logging configuration in %s", workerId, logConf));
            System.setProperty("log4j.configurationFile", logConf);
        }
        else if (logServerPort > 0)
        {
            ConfigurationBuilder<BuiltConfiguration> confBuilder
                = ConfigurationBuilderFactory.newConfigurationBuilder();

            AppenderComponentBuilder socket
                = confBuilder.newAppender("sock-app", "Socket");
            socket.addAttribute("host", "127.0.0.1");
            socket.addAttribute("port", logServerPort);
            socket.add(confBuilder.newLayout("ScanClientLayout"));

            AppenderRefComponentBuilder socketRef
                = confBuilder.newAppenderRef("sock-app");

            RootLoggerComponentBuilder rootLogger
                = confBuilder.newRootLogger(Level.ALL);
            rootLogger = rootLogger.add(socketRef);
            confBuilder.add(rootLogger);
            confBuilder.add(socket);

            Configuration conf = confBuilder.build();
            // The built configuration is installed directly, so no configuration file property is
            // set on this path.
            Configurator.initialize(conf);
        }
        else if (isDevEnv)
        {
            System.setProperty("log4j.configurationFile", "log4j2-worker-dev.properties");
        }
        else
        {
            System.setProperty("log4j.configurationFile", "log4j2-worker.properties");
        }

        if (!isSensitiveLogging)
        {
            // Unless the sensitiveLogging property is exactly "true", the logger for
            // SensitiveLogger is switched off; the cast requires the log4j core implementation to
            // be in use.
            org.apache.logging.log4j.core.Logger slogger = (org.apache.logging.log4j.core.Logger) LogManager.getLogger(SensitiveLogger.class);
            slogger.setLevel(Level.OFF);
        }

        launch(workerHandlerClassName, workerId, dispatcherPortStr);
    }

     static void launch(String workerHandlerClassName, String workerId, String dispatcherPortStr)
     {
        // Start time used to report how long loading and initialization took.
        long start = System.currentTimeMillis();

        LOG = LogManager.getLogger(WorkerWrapper.class);

        LOG.info(String.format("Worker %s starting, handlerClassName: %s, dispatcher port: %s", workerId, workerHandlerClassName, dispatcherPortStr));

        LOG.debug("System properties: " + System.getProperties());

        // The handler class must be named, loadable and assignable to WorkerHandler; each failure
        // throws a RuntimeException out of main.
        if (workerHandlerClassName == null || workerHandlerClassName.isEmpty())
            throw new RuntimeException("WorkerHandler class not specified");

        Class handlerClass;
        try
        {
            handlerClass = Class.forName(workerHandlerClassName);
        }
        catch (ClassNotFoundException ex)
        {
            throw new RuntimeException("Could not load ExecutorHandler class", ex);
        }

        if (!WorkerHandler.class.isAssignableFrom(handlerClass))
            throw new RuntimeException("Not a WorkerHandler implementation: " + workerHandlerClassName);

        WorkerHandler handler;
        try
        {
            // Instantiation goes through the class's no-argument constructor, and any failure is
            // logged before being rethrown.
            handler = (WorkerHandler) handlerClass.newInstance();
        }
        catch (Throwable ex)
        {
            LOG.error("Error while instantiating WorkerHandler " + workerHandlerClassName, ex);
            throw new RuntimeException("Error while instantiating WorkerHandler " + workerHandlerClassName, ex);
        }

        int dispatcherPort;
        try
        {
            // A port that does not parse as an int ends the process with status 1.
            dispatcherPort = Integer.parseInt(dispatcherPortStr);
        }
        catch (NumberFormatException ex)
        {
            LOG.error("Invalid Dispatcher listen port specified: " + dispatcherPortStr, ex);
            System.exit(1);
            return;
        }

        WorkerWrapper impl = new WorkerWrapper(workerId, handler, dispatcherPort);
        try
        {
            // Any failure during handler setup, channel opening or the Dispatcher handshake ends
            // the process with status 1.
            impl.initialize();
        }
        catch (Throwable ex)
        {
            LOG.error("Error while initializing worker: {}", ex, ex);
            System.exit(1);
            return;
        }

        LOG.info(String.format("Initialized successfully in %d ms, will block main thread.", System.currentTimeMillis() - start));

        synchronized (WorkerWrapper.class)
        {
            // The main thread blocks until terminate clears keepRunning; interrupts are logged and
            // the wait resumes. Pool and timer threads are daemons, so they do not keep the JVM
            // alive after this method returns.
            while (keepRunning)
            {
                try
                {
                    WorkerWrapper.class.wait();
                }
                catch (InterruptedException ex)
                {
                    LOG.warn("Main thread interrupted", ex);
                }
            }
        }
        LOG.info("Exiting");
        // Log4j is shut down last so that messages logged during termination are still written.
        LogManager.shutdown();
    }
}
