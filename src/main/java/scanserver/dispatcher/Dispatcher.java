/*
 * Runs operations on a pool of worker JVM processes (in debug mode, threads in this JVM) and
 * routes each operation to a worker over port-based channels. Callers put requests into an
 * OperationProxyQueue. resCount handler threads take them off, pick a worker through takeWorker,
 * launch it lazily in executeOperation, send the request, store the reply in the OperationResult
 * and release the worker through returnWorker. Workers announce readiness on the receive channel,
 * which sets their state to Started and wakes waiting threads. workerMutex guards the worker map,
 * queue, affinity table and thread counters, while each WorkerEntry's monitor guards its state,
 * channel and process. start must run before any operation, since it opens the receive channel and
 * registers the first worker.
 */
package scanserver.dispatcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;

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

/**
 * Класс дисптечера операций
 */
public class Dispatcher {

    private static final Logger LOG = LogManager.getLogger(Dispatcher.class);
    /**
     * Префикс свойств диспетчера
     */
    public static final String PREFIX = "dispatcher.";
    /**
     * Ключ свойства числа ресурсов, задействованных в обработке
     */
    public static final String RESOURCE_COUNT = PREFIX + "resource.count";
    /**
     * Ключ свойства числа ресурсов (в процентах), задействованных в обработке
     */
    public static final String RESOURCE_PERCENT = PREFIX + "resource.percentage";
    /**
     * Ключ свойства названия класса обработчика операций
     */
    public static final String WORKER_HELPER = PREFIX + "worker.helper";
    /**
     * Полный путь до файла с настройками логгирования
     */
    public static final String WORKER_LOG_CONFIG = PREFIX + "worker.logging.config";
    /**
     * Ключ свойства порта сервера логгирования
     */
    public static final String LOG_SERVER_PORT = PREFIX + "log.server.port";
    /**
     * Ключ свойства максимального числа потоков, используемых рабочим процессом
     */
    public static final String MAX_THREADS_PER_WORKER = PREFIX + "max.threads.per.worker";
    /**
     * Ключ свойства времени жизни рабочего процесса
     */
    public static final String MAX_WORKER_LIFE_MINUTES = PREFIX + "max.worker.life.mins";    
    /**
     * Ключ свойства таймаута старта рабочего процесса
     */
    public static final String WORKER_STARTUP_TIMEOUT = PREFIX + "worker.startup.timeout.secs";

    public static final String DEBUG = PREFIX + "debug";

    private static int DEFAULT_MAX_WORKER_LIFE_MINUTES     = 60,
                       DEFAULT_WORKER_STARTUP_TIMEOUT_SEC  = 30;


    /**
     * Процесс-обёртка над потоком, в котором рабочий процесс запускается в режиме отладки
     */
    private static class JavaThreadProcess extends Process {

        /**
         * Thread running WorkerWrapper.launch for a debug worker; the fake process is alive
         * exactly as long as this thread is.
         */
        final Thread thread;
        /**
         * Not assigned after construction anywhere in the dispatcher, so waitFor and exitValue
         * report 0 once the thread has ended.
         */
        int exitValue = 0;

        JavaThreadProcess(Thread thread) {
            this.thread = thread;
        }

        /**
         * The dispatcher uses a worker Process only through timed waitFor and destroyForcibly, so
         * the stream accessors are left unsupported.
         */
        @Override
        public OutputStream getOutputStream() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public InputStream getInputStream() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        @Override
        public InputStream getErrorStream() {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        /**
         * Blocks by joining the worker thread, so the wait lasts until WorkerWrapper.launch
         * returns.
         */
        @Override
        public int waitFor() throws InterruptedException {
            if(thread.isAlive())
                thread.join();
            return exitValue;
        }

        /**
         * Throwing while the thread is alive follows the Process contract: the JDK's default timed
         * waitFor(long, TimeUnit), used by stopWorkerProcess, polls this method and treats the
         * exception as still running.
         */
        @Override
        public int exitValue() {
            if(thread.isAlive())
                throw new IllegalThreadStateException("Worker thread is still running");
            return exitValue;
        }

        /**
         * Process.destroyForcibly, called by stopWorkerProcess after a 5 s wait, falls back to
         * destroy by default and so stops the thread outright.
         */
        @Override
        public void destroy() {
            thread.stop();
        }
    }

    /**
     * Интерфейс конфигурации диспетчера
     */
    public interface Config {

        /**
         * Получение настроеного числа используемых ресурсов
         *
         * @return Настроеное число
         */
        int getDispatcherResourceCount();

        /**
         * Получение настроеного числа используемых ресурсов в процентах
         *
         * @return Настроеное число
         */
        int getDispatcherResourcePercentage();

        /**
         * Получение названия класса-обработчика операций для рабочих
         * процессов
         *
         * @return Названия класса-обработчика операций
         */
        String getDispatcherWorkerHelper();

        /**
         * Получение пути до файла конфигурации логгирования рабочих
         * процессов
         *
         * @return Путь до файла конфигурации логгирования
         */
        String getDispatcherWorkerLoggingConfig();

        /**
         * Получение настроеного порта сервиса логгирования
         *
         * @return Настроеный порт сервиса логгирования
         */
        int getDispatcherLogServerPort();

        /**
         * Получение настроеного таймаута обработки операции
         *
         * @return Настроеный таймаут обработки операции
         */
        int getDispatcherQueueNormalTimeout();

        /**
         * Получение настроеного максимального числа потоков, используемых
         * каждым рабочим процессом
         *
         * @return Настроеное максимальное число потоков, используемых каждым
         * рабочим процессом
         */
        int getDispatcherMaxThreadsPerWorker();

        /**
         * Получение настроенного значения времени жизни рабочего процесса
         *
         * @return Настроеное значение времени жизни рабочего процесса
         */
        int getDispatcherMaxWorkerLifeMins();

        /**
         * Получение настроенного значения таймаута старта рабочего процесса
         *
         * @return Настроеное значение таймаута старта рабочего процесса
         */
        int getDispatcherWorkerStartupTimeoutSecs();

        /**
         * Получение значения JVM опций 
         * 
         * @return JVM options
         */
        String getDispatcherWorkerJvmOptions();
        
        /**
         * When true, workers run as threads inside this JVM and the worker lifetime limit is
         * switched off.
         */
        boolean isDispatcherDebug();
    }

    /**
     * Chooses in-JVM thread workers over separate processes; fixed at construction.
     */
    final boolean debug;
    /**
     * resCount is the number of handler threads and the length of wThreads; maxThreadsPerWorker of
     * 0 means no per-worker limit; maxWorkerLifeMinutes of 0 disables recycling.
     */
    final int resCount, maxThreadsPerWorker,
              maxWorkerLifeMinutes,              
              workerStartupTimeoutSec;
    /**
     * Time in ms of the last lifetime-driven worker stop, guarded by workerMutex; 0 means none
     * yet, and it keeps such stops at least 2 minutes apart.
     */
    long    lastWorkerForceStopTS = 0;
    /**
     * Created by reflection from the configured class; supplies the JVM options, classpath, native
     * library path and handler class name used to launch workers.
     */
    final WorkerHelper wHelper;
    /**
     * Absolute path of an existing worker logging config, or null, which leaves the
     * -Dworker.logging.config option off the command line.
     */
    final String workerLogConfig;
    /**
     * 0 leaves the logging server port option off the worker command line.
     */
    final int logServerPort;

    /**
     * Guards workers, wQueue, wAffinity, lastWorkerForceStopTS and each entry's threadCount and
     * highPrioCount; takeWorker waits on it for a free affine worker and returnWorker notifies it.
     */
    final Object        workerMutex  = new Object();
    /**
     * All worker entries by id; entries are only ever added, and each id is the map size at
     * creation, so ids run 0, 1, 2 and so on.
     */
    final Map<String, WorkerEntry>                          workers;
    /**
     * Workers that may still accept another handler thread, tried from the front; takeWorker drops
     * a worker once it reaches maxThreadsPerWorker and returnWorker puts it back.
     */
    final LinkedList<WorkerEntry>                           wQueue   = new LinkedList<>();
    /**
     * Operation input to operation id to workers that should be preferred for that pair; weak keys
     * let an entry disappear once the input object is no longer reachable elsewhere.
     */
    final Map<Object, Map<String, Set<WorkerAffinityEntry>>>                      wAffinity = new WeakHashMap<>();

    /**
     * Handler threads created by start, one per resource.
     */
    final Thread[] wThreads;
    final OperationProxyQueue opQueue = new OperationProxyQueue();

    /**
     * Number of running handler threads, guarded by this dispatcher's monitor; the last thread to
     * exit calls notify on that monitor.
     */
    int liveThreads = 0;

    /**
     * Created in start; workers send their initialization notification to its listen port, which
     * is why that port is passed to every worker.
     */
    ReceiveChannel receiveChannel;

    /**
     * Конструктор
     *
     * @param config Конфигурация диспетчера
     */
    public Dispatcher(Config config) {
        // Debug mode also forces maxWorkerLifeMinutes to 0 further below.
        debug = config.isDispatcherDebug();
        if(debug)
            LOG.warn("Dispatcher will work in DEBUG mode");
            
        int availProcs = Runtime.getRuntime().availableProcessors();
        int resUse     = config.getDispatcherResourceCount();
        if(resUse < 1)
            LOG.debug("Specified resource count less than 1, will look for resource percentage.");
        else if(resUse > availProcs)
            LOG.warn("Specified resource count more than maximum");
        // A count below 1 falls back to a percentage of available processors, 50% when unset; e.g.
        // 8 processors at 25% give 2, while 3 processors at 20% give 0 and are raised to 1. A
        // count above the processor number only draws a warning and is kept.
        if(resUse < 1) {
            int percent = config.getDispatcherResourcePercentage();
            if(percent < 1) {
                LOG.warn("Resource usage not specified, will use 50%");
                percent = 50;
            }
            resUse = availProcs * percent / 100;
            if(resUse == 0) {
                LOG.warn("Specified percentage evaluates to less than 1 resource, will use 1 resource.");
                resUse = 1;
            }
        }

        LOG.info(String.format("Will use up to %d resources", resUse));
        this.resCount = resUse;
        // Sized so resCount entries fit without a rehash at the default 0.75 load factor; for
        // resCount 4 the capacity is 6.
        this.workers = new HashMap<>((int) (resCount / 0.75d) + 1);
        wThreads = new Thread[resCount];

        // A missing or empty helper class name is fatal: the constructor throws instead of leaving
        // the final fields unset.
        String wh = config.getDispatcherWorkerHelper();
        if(wh != null && !wh.isEmpty()) {
            Class whClass;
            try {
                whClass = Class.forName(wh);
            }
            catch(ClassNotFoundException ex) {
                LOG.error("Could not load WorkerHelper class " + wh, ex);
                throw new RuntimeException("Could not load WorkerHelper class " + wh, ex);
            }
            try {
                // Needs an accessible no-argument constructor; any failure is rethrown as
                // RuntimeException.
                wHelper = (WorkerHelper) whClass.newInstance();
            }
            catch(Exception ex) {
                LOG.error("Error while instantiating WorkerHelper of class " + wh, ex);
                throw new RuntimeException("Error while instantiating WorkerHelper of class " + wh, ex);
            }
            LOG.info("Will use WorkerHelper class " + wh);

            String lc = config.getDispatcherWorkerLoggingConfig();
            // The path is resolved against the current directory; a missing file only draws a
            // warning, and workers then use their default logging.
            if(lc != null && !lc.isEmpty()) {
                Path p = Paths.get(lc).toAbsolutePath();
                if(Files.exists(p)) {
                    LOG.info("Worker logging configuration file: " + p);
                    workerLogConfig = p.toString();
                }
                else {
                    LOG.warn(String.format("Cannot find worker logging configuration file '%s', will use default settings.", p));
                    workerLogConfig = null;
                }
            }
            else
                workerLogConfig = null;

            int port = config.getDispatcherLogServerPort();
            // Ports 1 to 65535 are accepted; 0 means no log server.
            if(port > 0 && port <= 65535) {
                LOG.info("Logging server port is " + port);
                logServerPort = port;
            }
            else if(port == 0)
                logServerPort = 0;
            else
                throw new RuntimeException("Invalid log server port " + port);

            // Negative values become 0, meaning no limit. With no limit takeWorker always takes
            // the front of wQueue, which is never removed, so only worker 0 is ever created and
            // used.
            int maxThreadsPerWrk = config.getDispatcherMaxThreadsPerWorker();
            LOG.debug("Max threads per worker specified: " + maxThreadsPerWrk);
            if(maxThreadsPerWrk < 0)
                maxThreadsPerWrk = 0;
            if(maxThreadsPerWrk == 0)
                LOG.info("No limit on number of threads per worker, will use a single worker.");
            else
                LOG.info(String.format("Will allow up to %d threads per worker", maxThreadsPerWrk));
            this.maxThreadsPerWorker = maxThreadsPerWrk;

            // Recycling in returnWorker happens only when this value is positive.
            int maxWorkerLife = config.getDispatcherMaxWorkerLifeMins();
            LOG.debug("Max worker life specified: {}", maxWorkerLife);
            if(maxWorkerLife == 0)
                LOG.info("No limit on worker life, worker processes will be kept alive indefinitely");
            else
                LOG.info("Worker processes will be terminated after {} minutes", maxWorkerLife);
            // Debug workers are threads in this JVM, so lifetime recycling is turned off for them
            // even though the configured value is logged above.
            this.maxWorkerLifeMinutes = debug ? 0 : maxWorkerLife;                        

            // Values below 10 s are rejected; the value bounds how long executeOperation waits for
            // a newly launched worker to report in.
            int startupTimeout = config.getDispatcherWorkerStartupTimeoutSecs();
            if(startupTimeout < 10)
                throw new IllegalArgumentException("Value cannot be less than 10 seconds");
            LOG.info("Worker startup timeout: {} seconds", startupTimeout);
            this.workerStartupTimeoutSec = startupTimeout;

            // Registers highPriorityTimeout as the queue's high-priority timeout callback; it asks
            // a worker to suspend a normal-priority operation so high-priority work can run.
            opQueue.onHighPriorityTimeout(this::highPriorityTimeout);
        }
        else {
            LOG.error("No WorkerHelper class specified");
            throw new RuntimeException("No WorkerHelper class specified");
        }
    }

    public void start() throws IOException {
        LOG.debug("Dispatcher starting");
        // The receive channel is opened before any worker can be launched, since every launch
        // passes its listen port to the worker.
        receiveChannel = new ReceiveChannel("");
        receiveChannel.setOnAccept(this::workerConversationStarted);
        receiveChannel.open();

        // Worker 0 is registered but not launched; executeOperation starts it on first use.
        // takeWorker reads the front of wQueue, so this entry has to be queued before the handler
        // threads run.
        WorkerEntry wentry = new WorkerEntry("0");
        workers.put(wentry.id, wentry);
        wQueue.addLast(wentry);

        LOG.debug("Starting worker threads");
        Thread.UncaughtExceptionHandler eh = new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                LOG.error("UncaughtException in thread {}", t.getName(), e);
            }
        };
        // Handler threads are daemons, so they do not keep the JVM alive on their own.
        for(int i = 0; i < resCount; i++) {
            Thread t = new Thread(this::workerThreadLoop, "worker-" + i + "-handler");
            t.setDaemon(true);
            t.start();
            t.setUncaughtExceptionHandler(eh);
            wThreads[i] = t;
        }

        LOG.info("Dispatcher started");
    }

    public void stop() {
        LOG.debug("Closing operation queue");
        // Closing first makes the blocked dequeue in every workerThreadLoop throw
        // QueueClosingException, so handler threads exit instead of taking new work.
        opQueue.close();

        LOG.debug("Terminating workers");
        List<WorkerEntry> wes;
        // The worker list is copied so that workerMutex is not held while each worker is stopped,
        // which can block for seconds.
        synchronized(workerMutex) {
            wes = new ArrayList<>(workers.values());
        }
        wes.forEach((we) -> {
            synchronized(we) {
                // ShutDown lets stopWorkerProcess proceed for a running worker and stops it from
                // resetting the entry to NotStarted, so a handler thread still in executeOperation
                // fails with 'Worker shut down'.
                we.state = WorkerState.ShutDown;
            }
            stopWorkerProcess(we);
        });

        LOG.debug("Closing receive channel");
        receiveChannel.close();
        
        LOG.info("Dispatcher stopped");
    }

    /**
     * Delegates to the operation queue, whose answer is returned unchanged.
     */
    public boolean cancelOperation(Operation op) {
        LOG.debug("Request to cancel operation with uuid={} id={}",op.getUuid(), op.getId());
        return opQueue.cancelOperation(op);
    }

    /**
     * Cancels every queued or running operation whose result matches the identifier, then blocks
     * until the ones already executing have produced output.
     */
    public void cancelAllMatching(String identifier) {
        Set<OperationResult> beingExecuted = new HashSet<>();
        Set<Operation> toBeCancelled = new HashSet<>();

        // collect all matching operations, remembering the ones in progress
        synchronized(opQueue) {
            // The snapshot is taken under the queue's own monitor so the operations map does not
            // change during iteration; cancelling happens after the lock is released.
            opQueue.operations.values().forEach(operationReq -> {
                if(operationReq.getResult().matches(identifier)) {
                    if(operationReq.getResult().isExecuting())
                        beingExecuted.add(operationReq.getResult());
                    toBeCancelled.add(operationReq.getOperation());
                }
            });
        }

        // all matching operations are cancelled
        for(Operation operation : toBeCancelled)
            cancelOperation(operation);

        // block & wait for all operations in progress to complete
        for(OperationResult operationResult : beingExecuted) {
            try {
                LOG.info("About to wait for operation {}", operationResult.getOperation().getUuid());
                // Called only to block until completion; the output is discarded, and an
                // interruption moves on to the next operation.
                operationResult.getOutput();
            } catch(InterruptedException ignored) {}
        }
    }

    /**
     * Метод для асинхронного выполнения операции
     *
     * @param <In> Тип входного параметра операции
     * @param <Out> Тип выходного параметра операции
     * @param <Conf> Тип объекта конфигурации не опрацию
     * @param op Операция
     * @param prio Приоритет операции
     * @return Результат выполнения оторвавшейся асинхронно операции
     * @throws scanserver.dispatcher.DispatcherException если при постановке
     * операции возникла ошибка
     */
    public <In, Out, Conf> OperationResult<Out> executeOperationAsync(
            Operation<In, Out, Conf> op, String clientId, OperationPriority prio)
            throws DispatcherException {
        // Cancelling the result triggers cancelOperationExecution, which reaches the worker
        // recorded on the operation, if there is one.
        OperationResult<Out> res = new OperationResult<>(op);
        res.onCancel(() -> cancelOperationExecution(op));
        try {
            // The log context is read here, on the caller's thread, because Log4j's ThreadContext
            // is per thread and the handler thread has its own.
            opQueue.enqueue(new OperationRequest(op, clientId, getLogCtx(), prio, res));
        }
        catch(OperationPriorityQueue.QueueClosingException ex) {
            throw new DispatcherException("Dispatcher has been stopped");
        }
        return res;
    }

    /**
     * Метод для синхронного выполнения операции
     *
     * @param <In> Тип входного параметра операции
     * @param <Out> Тип выходного параметра операции
     * @param <Conf> Тип объекта конфигурации не опрацию
     * @param op Операция
     * @param prio Приоритет операции
     * @return Результат выполнения операции
     * @throws DispatcherException если при постановке операции возникла
     * ошибка
     */
    public <In, Out, Conf> Out executeOperation(
            Operation<In, Out, Conf> op, String clientId, OperationPriority prio)
            throws DispatcherException {
        // Blocks the caller until the worker replies; an interruption while waiting is rethrown
        // unchecked, and the operation is not cancelled here.
        try{
            return executeOperationAsync(op, clientId, prio).getOutput();
        }
        catch(InterruptedException ex){
            throw new RuntimeException("Interrupted while waiting for result", ex);
        }
    }

    /**
     * Метод для выполнения операции (транслируемой) на всех рабочих процессах
     *
     * @param <In> Тип входного параметра операции
     * @param <Conf> Тип объекта конфигурации не опрацию
     * @param op Операция
     * @throws scanserver.dispatcher.DispatcherException если при постановке
     * операции возникла ошибка
     */
    public <In, Conf> void executeBroadcastOperation(
            BroadcastOperation<In, Conf> op)
            throws DispatcherException{
        // Snapshot of all entries; each worker is reached directly over its channel, bypassing the
        // operation queue, handler threads and thread limits.
        Set<WorkerEntry> wes;
        synchronized(workerMutex) {
            wes = new HashSet<>(workers.values());
        }
        if(LOG.isDebugEnabled())
            LOG.debug(String.format("Will execute broadcast operation %s on input %s on %d workers", op.getId(), op.getInput(), wes.size()));
        boolean errorOccurred = false;
        for(WorkerEntry we : wes) {
            SendChannel channel;
            synchronized(we) {
                channel = we.channel;
            }
            // Only workers that have announced themselves have a channel; the others are skipped
            // and do not count as failures.
            if(channel != null) {
                if(LOG.isDebugEnabled())
                    LOG.debug(String.format("Will execute broadcast operation on worker %s (PID = %s)", we.id, we.vmName));
                // Sent with Normal priority and resume off; the log context falls back to
                // 'broadcast' when the caller has none.
                ChannelResponse resp = sendRequestToWorker(we, channel, new WorkerOperationRequest(op, OperationPriority.Normal, false, getLogCtx().isEmpty() ? "broadcast" : getLogCtx()));
                // A null reply means an IO error, after which sendRequestToWorker has already
                // stopped the worker; this is not counted as a broadcast failure.
                if(resp == null)
                    continue;
                Exception error = null;
                if(resp instanceof WorkerOperationResponse) {
                    WorkerOperationResponse wor = (WorkerOperationResponse) resp;
                    error = wor.getError();
                    if(error == null && LOG.isDebugEnabled())
                        LOG.debug(String.format("Broadcast operation was executed successfully on worker %s", we.id));
                }
                else
                    error = new DispatcherException("Invalid worker response: " + resp);
                if(error != null) {
                    LOG.error(String.format("Error while executing broadcast operation %s on input %s on worker %s", op.getId(), op.getInput(), we.id), error);
                    errorOccurred = true;
                }
            }
            else if(LOG.isDebugEnabled())
                LOG.debug(String.format("Will not execute broadcast operation on inactive worker %s", we.id));
        }
        // Errors are only recorded inside the loop, so every worker is tried before one exception
        // reports them all.
        if(errorOccurred)
            throw new DispatcherException("Error while executing broadcast operation, check system logs.");
    }

    /**
     * Runs for each connection accepted on the receive channel and handles exactly one request
     * before ending the conversation.
     */
    private void workerConversationStarted(Conversation conv) {
        try {
            ChannelRequest req = conv.receiveRequest();
            if(req instanceof WorkerInitializationRequest) {
                WorkerInitializationRequest wir = (WorkerInitializationRequest) req;
                LOG.debug(String.format("Received initialization notification from worker %s (PID = %s) on port %d", wir.getWorkerId(), wir.getVmName(), wir.getListenPort()));

                WorkerEntry we;
                synchronized(workerMutex) {
                    we = workers.get(wir.getWorkerId());
                }
                if(we != null) {                    
                    // The acknowledgement goes out before the state check, so a worker in Error
                    // state still gets a positive answer but no channel; each path that sets Error
                    // goes on to call stopWorkerProcess.
                    conv.sendResponse(new WorkerInitializationResponse(true));
                    synchronized(we) {
                        if(we.state == WorkerState.Error)
                            LOG.warn(String.format("Received initialization notification from worker %s (PID = %s) on port %d, while in error state. Ignoring it.", wir.getWorkerId(), wir.getVmName(), conv.getRemotePort()));
                        else {
                            LOG.info(String.format("Worker %s (PID = %s) started, listens on port %d, initialization time %d ms.", wir.getWorkerId(),
                                    wir.getVmName(), wir.getListenPort(), System.currentTimeMillis() - we.startTime));
                            // Later requests go to the port the worker reported; notifyAll wakes
                            // handler threads waiting in executeOperation for the state to leave
                            // Starting.
                            we.channel = new SendChannel(wir.getListenPort());
                            we.vmName = wir.getVmName();
                            we.state = WorkerState.Started;
                            we.notifyAll();
                        }
                    }
                }
                else
                    LOG.warn(String.format("Received initialization notification from unknown worker %s (PID = %s) on port %d",
                    wir.getWorkerId(), wir.getVmName(), conv.getRemotePort()));
            }
            else {
                // Pings are answered with a response carrying the request's uuid.
                if(req instanceof WorkerPingRequest)
                        conv.sendResponse(new WorkerPingResponse(((WorkerPingRequest)req).getUuid()));
                else
                    LOG.error(String.format("Unrecognized request of type %s received from port %s", req != null ? req.getClass().getSimpleName() : "null", conv.getRemotePort()));
            }
        }
        catch(Exception ex) {
            LOG.error("Error while processing worker request", ex);
        }
        finally {
            // Ended in every case, including after a failed or unrecognized request.
            conv.end();
        }
    }

    /**
     * The debug worker shares this JVM, so -D options from the helper are applied here as system
     * properties and other JVM options are ignored. Surrounding quotes are removed first, e.g.
     * "-Dfoo=a b" sets foo to 'a b'.
     */
    protected Process startWorkerProcessDebug(String workerId) {
        Set<String> jvmOpts = wHelper.getJvmOptions();
        // system properties from the JVM options are applied to this JVM, since the worker runs in a thread
        for(String s : jvmOpts) {
            if(s.length() == 0)
                continue;
            if(s.charAt(0) == '"' && s.charAt(s.length() - 1) == '"')
                s = s.substring(1, s.length() - 1);
            if(s.startsWith("-D")) {
                s = s.substring(2);
                int p = s.indexOf("=");
                String n = s.substring(0, p), v = s.substring(p + 1);
                LOG.debug(String.format("Dispatcher running in debug: setting extra system property: %s=%s", n, v));
                System.setProperty(n, v);
            }
        }
        try {
            // Gets the same handler class, worker id and receive-channel port that
            // startWorkerProcess puts on a real worker's command line.
            Thread t = new Thread(() -> {
                WorkerWrapper.launch(wHelper.getHandlerClassName(), workerId, String.valueOf(receiveChannel.getListenPort()));
            });
            t.setName("worker-" + workerId + "-debug");
            t.start();

            // Wrapped so stopWorkerProcess can wait for it and destroy it like a real process.
            return new JavaThreadProcess(t);
        } catch(Exception e) {
            LOG.error("Failed to start debug worker process", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Builds and starts a separate java command for the worker: forwarded -D settings, the
     * helper's options, classpath, WorkerWrapper as main class, then handler class, worker id and
     * receive port.
     */
    protected Process startWorkerProcess(String workerId) throws IOException {
        long start = System.currentTimeMillis();

        // Every element is followed by the path separator, so ['a', 'b'] becomes 'a:b:' on Unix,
        // and an empty list gives an empty string, which leaves out the jna.library.path option.
        BiConsumer<StringBuilder, String> pathAppender = (StringBuilder sb, String part) ->
                sb.append(part).append(File.pathSeparator);

        String jnaLibPath = wHelper.getJnaLibraryPath().stream().
                collect(StringBuilder::new, pathAppender, StringBuilder::append).toString();
        LOG.debug("JNA library path: " + jnaLibPath);

        String classPath = wHelper.getClasspath().stream().
                collect(StringBuilder::new, pathAppender, StringBuilder::append).toString();
        LOG.debug("Classpath: " + classPath);

        Set<String> jvmOpts = wHelper.getJvmOptions();
        LOG.debug("Worker Helper JVM options: " + jvmOpts.toString());

        String osName = System.getProperty("os.name");
        // The java binary under this JVM's java.home is used, so the worker runs on the same Java
        // installation.
        String javaExec = osName.toLowerCase().contains("windows") ?
                "java.exe" : "java";
        String javaPath = new File(System.getProperty("java.home"), "bin/" + javaExec).
                getCanonicalPath();
        LOG.debug("Java executable: " + javaPath);

        // If set on the dispatcher, this property is forwarded to the worker as an absolute path.
        String logDir = System.getProperty("miriria.log");
        if(logDir != null)
            logDir = Paths.get(logDir).toAbsolutePath().toString();
        boolean isWindows = System.getProperty("os.name").startsWith("Windows");
        // Prepares one argument: null, empty or fully quoted values are unchanged; '-name="value"'
        // loses its inner quotes, e.g. -Dx="a b" becomes -Dx=a b; on Windows the result is then
        // wrapped whole, giving "-Dx=a b". Elsewhere ProcessBuilder passes each element as one
        // argument, so nothing is added.
        Function<String, String> quote = (arg) -> {
            if(arg == null || arg.isEmpty())
                return arg;
            if(arg.charAt(0) != '"' || arg.charAt(arg.length() - 1) != '"') {
                if(arg.matches("^-[\\w\\.]+=\".+\"$")) { //-<name>="value"
                    int p = arg.indexOf('=');
                    arg = arg.substring(0, p + 1) + arg.substring(p + 2, arg.length() - 1);
                }
                if(isWindows)
                    return '"' + arg + '"';
            }

            return arg;
        };
        // Capacity covers the fixed arguments plus one per helper option.
        List<String> cmdArgs = new ArrayList<>(14 + jvmOpts.size());
        cmdArgs.add(javaPath);
        if(!jnaLibPath.isEmpty())
            cmdArgs.add(quote.apply("-Djna.library.path=" + jnaLibPath));
        if(workerLogConfig != null)
            cmdArgs.add(quote.apply("-Dworker.logging.config=" + workerLogConfig));
        if(logDir != null)
            cmdArgs.add(quote.apply("-Dmiriria.log=" + logDir));
        if(logServerPort > 0)
            cmdArgs.add(quote.apply("-Dlogging.server.port=" + logServerPort));
        if(System.getProperty("jna.tmpdir") != null)
            cmdArgs.add(quote.apply("-Djna.tmpdir=" + System.getProperty("jna.tmpdir")));
        if(System.getProperty("tmp.dir") != null)
            cmdArgs.add(quote.apply("-Dtmp.dir=" + System.getProperty("tmp.dir")));
        if(System.getProperty("netbeans") != null)
            cmdArgs.add(quote.apply("-Dnetbeans=" + System.getProperty("netbeans")));
        // The flag is true unless the sensitive-data logger's level is OFF, so the worker follows
        // the dispatcher's setting.
        String sensitiveLogging = "" + !LogManager.getLogger(SensitiveLogger.class).getLevel().equals(Level.OFF); //(DEBUG and more verbose) == (!OFF);
        cmdArgs.add(quote.apply("-DsensitiveLogging=" + sensitiveLogging));
        // Helper options go after the dispatcher's own -D options and before the classpath and
        // main class, since the JVM reads options only before the main class name.
        for(String opt : jvmOpts)
            cmdArgs.add(quote.apply(opt.trim()));
        cmdArgs.add("-classpath");
        cmdArgs.add(quote.apply(classPath));
        cmdArgs.add(WorkerWrapper.class.getName());
        cmdArgs.add(wHelper.getHandlerClassName());
        cmdArgs.add(workerId);
        // The worker uses this port to send its WorkerInitializationRequest.
        cmdArgs.add(String.valueOf(receiveChannel.getListenPort()));

        ProcessBuilder pb = new ProcessBuilder(cmdArgs);
        LOG.debug("Command line: " + pb.command().stream().
                map(s -> s + " ").reduce("", (acc, item) -> acc + item));
        if(logDir == null || logDir.isEmpty())
            logDir = ".";
        // Worker stdout and stderr go straight to this process's own streams.
        pb.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        pb.redirectError(ProcessBuilder.Redirect.INHERIT);

        Process proc = pb.start();
        LOG.info("Worker process {} started in {} ms", workerId, System.currentTimeMillis() - start);
        return proc;
    }

    /**
     * Copies a stream line by line into this class's logger on a new thread until end of stream or
     * an IO error. A line is logged at the first level, in Level.values() order, whose name
     * appears after its first character, e.g. '12:00 WARN disk' at WARN; lines without such a
     * name, or starting with it, go to DEBUG.
     */
    static void pipeToLog4j(InputStream is) {
        Runnable r = new Runnable() {
            @Override
            public void run() {
                InputStreamReader r = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(r);
                try {
                    String line;
                    while((line = br.readLine()) != null) {
                        boolean logged = false;
                        for(Level l : Level.values()) {
                            if(line.indexOf(l.name()) > 0) {
                                LOG.log(l, line);
                                logged = true;
                                break;
                            }
                        }
                        if(!logged)
                            LOG.debug(line);
                    }
                }
                catch(IOException e) {
                    LOG.debug("closing worker stdout stream pipe");
                }
            }
        };
        Thread t = new Thread(r);
        t.setName("worker-x-stdout-pipe");
        t.start();
    }

    void stopWorkerProcess(WorkerEntry we) {
        stopWorkerProcess(we, false);
    }

    /**
     * Proceeds only in Error or ShutDown, or in Started when fatalOpError is set; any other state
     * is treated as outdated and ignored, which is why callers set Error first.
     */
    void stopWorkerProcess(WorkerEntry we, boolean fatalOpError) {
        // The whole stop runs under the entry's monitor, so threads in executeOperation cannot use
        // the worker until it has been reset.
        synchronized(we) {
            if(we.state == WorkerState.Error || we.state == WorkerState.ShutDown || (we.state == WorkerState.Started && fatalOpError))
                ; //ok, proceed
            else {
                LOG.info(String.format("Outdated request to stop worker %s, ignoring.", we.id));
                return;
            }
            if(we.channel != null) {
                LOG.debug("Terminating worker " + we.id);
                try {
                    // A termination request is tried first and its reply awaited; a failure is
                    // only logged, and the process is still waited for below.
                    Conversation conv = we.channel.startConversation();
                    try {
                        conv.sendRequest(new WorkerTerminationRequest());
                        conv.receiveResponse();
                    }
                    finally {
                        conv.end();
                    }
                }
                catch(IOException ex) {
                    LOG.warn(String.format("Error while sending termination request to worker %s (PID = %s)", we.id, we.vmName), ex);
                }
                we.channel = null;
            }
            if(we.process != null) {
                boolean procStopped = false;
                try {
                    // Up to 5 s for a clean exit, then destroyForcibly; an interrupt counts as not
                    // stopped.
                    procStopped = we.process.waitFor(5000, TimeUnit.MILLISECONDS);
                }
                catch(InterruptedException ignore) {
                }
                if(procStopped)
                    LOG.info(String.format("Process %s for worker %s was terminated", we.vmName, we.id));
                else {
                    LOG.warn(String.format("Process %s for worker %s has to be forcibly destroyed", we.vmName, we.id));
                    try {
                        we.process.destroyForcibly();
                    }
                    catch(Exception ex) {
                        LOG.error(String.format("Failed to destroy process %s for worker %s", we.vmName, we.id), ex);
                    }
                }
                we.process = null;
                we.vmName = null;
            }
            // Resetting to NotStarted makes the next executeOperation relaunch the worker;
            // ShutDown stays final.
            if(we.state != WorkerState.ShutDown)
                we.state = WorkerState.NotStarted;
            // Wakes threads waiting in executeOperation so they see the new state.
            we.notifyAll();
        }
    }

    /**
     * Body of each handler thread: takes requests from the queue, runs them on a worker and
     * releases both in finally blocks until the queue closes.
     */
    void workerThreadLoop() {
        synchronized(this) {
            liveThreads++;
        }
        while(true) {
            try {
                // Blocking dequeue with no priority filter; a null result just loops again.
                OperationRequest opReq = opQueue.dequeue(null, true);
                if(opReq == null)
                    continue;
                Operation op = opReq.getOperation();
                try {
                    WorkerEntry we;
                    we = takeWorker(opReq);
                    try {
                            boolean resume      = false;
                            boolean canResume   = false;
                            while(true) {
                                try {
                                    // The first run is sent with resume false; after a suspension
                                    // the same operation is sent again, with resume true only if
                                    // the worker kept its state.
                                    executeOperation(opReq, we, resume && canResume);
                                    break;
                                }
                                catch(OperationSuspendedException ex) {
                                    if(LOG.isDebugEnabled())
                                        LOG.debug(String.format("Operation %s on input %s on worker %s has been suspended", op.getId(), op.getInput(), we.id));

                                    resume = true;
                                    // Non-blocking: if no high-priority request is waiting, the
                                    // original is resumed at once with canResume true.
                                    OperationRequest hpOpReq = opQueue.dequeue(OperationPriority.High, false);
                                    if(hpOpReq == null) {
                                        canResume = true;
                                        continue;
                                    }

                                    synchronized(workerMutex) {
                                        // Counts as high-priority load on the worker while it
                                        // runs; highPriorityTimeout reads this when choosing a
                                        // worker to suspend.
                                        we.highPrioCount++;
                                    }
                                    Operation hpOp = hpOpReq.getOperation();
                                    if(LOG.isDebugEnabled())
                                        LOG.debug(String.format("Will expeditiously execute operation %s on input %s on worker %s", hpOp.getId(), hpOp.getInput(), we.id));
                                    try {
                                        // The return value says whether the worker was already
                                        // Started and was not stopped; e.g. if it crashed and was
                                        // relaunched, canResume is false and the suspended
                                        // operation is sent again from scratch.
                                        canResume = executeOperation(hpOpReq, we, false);
                                        if(LOG.isDebugEnabled())
                                            LOG.debug(String.format("Worker %s %s resume previous operation after expeditiously executing %s on %s", we.id, canResume ? "can" : "cannot", hpOp.getId(), hpOp.getInput()));
                                    }
                                    catch(OperationSuspendedException hpEx) {
                                        LOG.error("A high-priority operation was suspended", hpEx);
                                    }
                                    finally {
                                        // The high-priority request is always released to the
                                        // queue, even after an error.
                                        opQueue.doneWith(hpOpReq);
                                    }

                                    synchronized(workerMutex) {
                                        we.highPrioCount--;
                                    }
                                }
                            }
                    }
                    finally {
                        // Frees the thread slot; the flag undoes the highPrioCount increment
                        // takeWorker made for a high-priority request.
                        returnWorker(we, opReq.getPriority() == OperationPriority.High);
                    }
                }
                finally {
                    opQueue.doneWith(opReq);
                }
            }
            catch(OperationPriorityQueue.QueueClosingException ex){
                LOG.info("Operation queue closed, worker thread will exit.");
                synchronized(this) {
                    liveThreads--;
                    if(liveThreads == 0)
                        this.notify();
                }
                LOG.debug("Thread {} exits", Thread.currentThread().getName());
                return;
            }
            catch(Throwable t){
                LOG.error("Unexpected error in workerThreadLoop", t);
            }
        }
    }

    /**
     * Runs one request on the given worker, launching the worker when needed, and stores the
     * outcome in the result. Launch failures and IO errors allow 3 attempts in all, after which
     * the result gets 'Dispatcher error'; other failures complete it with their error. Returns
     * whether the worker stayed up, so a suspended operation can be resumed; a result that will
     * not execute returns true untouched.
     */
    boolean executeOperation(OperationRequest opReq, WorkerEntry we, boolean resume) throws OperationSuspendedException {
        OperationResult result = opReq.getResult();
        if(result.willExecute()) {
            boolean completed = false, workerCanResume = false;
            int workerErrors = 0;
            while(!completed && workerErrors < 3) {
                try {
                    // Default wait of 10 s when another thread is starting the worker or it is in
                    // Error; a thread that launches the worker itself replaces it with the startup
                    // deadline.
                    long waitUntil = System.currentTimeMillis() + 10000;
                    SendChannel workerChannel;
                    synchronized(we) {
                        // Only a worker that was already running can still hold a suspended
                        // operation.
                        workerCanResume = (we.state == WorkerState.Started);
                        while(true) {
                            if(we.state == WorkerState.NotStarted) {
                                LOG.info("Starting worker " + we.id);
                                try {
                                    // startTime is set right after launch and serves both the
                                    // startup timeout and the lifetime limit.
                                    we.process = debug ? startWorkerProcessDebug(we.id) : startWorkerProcess(we.id);
                                    we.startTime = System.currentTimeMillis();
                                    we.state = WorkerState.Starting;
                                    // E.g. with a 30 s timeout the thread waits until startTime +
                                    // 30000 ms for the initialization notification.
                                    waitUntil = we.startTime + workerStartupTimeoutSec * 1000;
                                }
                                catch(IOException ex) {
                                    we.state = WorkerState.Error;
                                    throw new WorkerException(ex);
                                }
                            }
                            long now;
                            // Waits on the entry's monitor, which workerConversationStarted and
                            // stopWorkerProcess notify; spurious wakeups and interrupts just
                            // re-check state and time.
                            while((we.state == WorkerState.Error || we.state == WorkerState.Starting) && (now = System.currentTimeMillis()) < waitUntil) {
                                try {
                                    we.wait(waitUntil - now);
                                }
                                catch(InterruptedException ignore) {
                                }
                            }
                            // If stopWorkerProcess reset the entry to NotStarted meanwhile, none
                            // of these branches match and the loop launches it again.
                            if(we.state == WorkerState.Started) {
                                workerChannel = we.channel;
                                break;
                            }
                            else if(we.state == WorkerState.Starting) {
                                // Only the full startup timeout terminates the worker; a thread
                                // that gave up after its own 10 s wait fails its operation but
                                // leaves the worker starting.
                                if(we.startTime + workerStartupTimeoutSec * 1000 <= System.currentTimeMillis()) {
                                    LOG.warn(String.format("Worker %s is taking too long to start, will terminate.", we.id));
                                    we.state = WorkerState.Error;
                                    stopWorkerProcess(we);
                                }
                                // Not retried: the DispatcherException catch below completes the
                                // result with this error.
                                throw new DispatcherException("Worker startup timeout");
                            }
                            else if(we.state == WorkerState.Error) {
                                throw new DispatcherException("Worker timeout");
                            }
                            else if(we.state == WorkerState.ShutDown) {
                                throw new DispatcherException("Worker shut down");
                            }
                        }
                    }
                    Operation op = opReq.getOperation();
                    // Recording the worker id lets cancelOperationExecution find where the
                    // operation runs.
                    op.setWorkerId(we.id);
                    if(LOG.isTraceEnabled())
                        LOG.trace(String.format("Will %s %s-priority operation %s on input %s on worker %s",
                                resume ? "resume" : "execute", opReq.getPriority().name(), op.getId(), op.getInput(), we.id));
                    Conversation conv = workerChannel.startConversation();
                    try {
                        conv.sendRequest(
                                new WorkerOperationRequest(op, opReq.getPriority(), resume, opReq.getLogCtx()));
                        ChannelResponse resp = conv.receiveResponse();
                        // Set before the reply is examined, so any error carried in the reply ends
                        // the loop instead of being retried.
                        completed = true;
                        if(resp == null) {
                            LOG.trace("Operation result: null");
                            result.setResult(null, null);
                        }
                        else if(resp instanceof WorkerOperationResponse) {
                            WorkerOperationResponse wir = (WorkerOperationResponse) resp;
                            if(LOG.isTraceEnabled())
                                LOG.trace(String.format("Operation result: outValue = '%s' error = %s", wir.getOutValue(), wir.getError()));
                            // The worker's error is rethrown so the catch clauses below classify
                            // it; for example, a fatal OperationException stops the worker.
                            if(wir.getError() != null)
                                throw wir.getError();
                            result.setResult(wir.getOutValue(), null);

                            // The reply lists operation ids that should prefer this worker for the
                            // same input until getAffinityEnds, a ms timestamp that takeWorker
                            // compares with currentTimeMillis.
                            if(!wir.getAffinityOperations().isEmpty()) {
                                synchronized(workerMutex) {
                                    Map<String, Set<WorkerAffinityEntry>> opAffinities = wAffinity.get(op.getInput());
                                    if(opAffinities == null) {
                                        opAffinities = new HashMap<>();
                                        wAffinity.put(op.getInput(), opAffinities);
                                    }
                                    for(String opId : wir.getAffinityOperations()) {
                                        if(LOG.isTraceEnabled())
                                            LOG.trace(String.format("Keeping affinity for worker %s for input %s and operation %s", we.id, op.getInput(), op.getId()));
                                        Set<WorkerAffinityEntry> waes = opAffinities.get(opId);
                                        if(waes == null) {
                                            waes = new HashSet<>();
                                            opAffinities.put(opId, waes);
                                        }
                                        // Entries compare by identity, so the existing entry for
                                        // this worker is found by scanning, and only its end time
                                        // is refreshed.
                                        WorkerAffinityEntry wae = waes.stream().filter(w -> w.worker == we).findAny().orElse(null);
                                        if(wae == null) {
                                            wae = new WorkerAffinityEntry(we);
                                            waes.add(wae);
                                        }
                                        wae.affinityEnds = wir.getAffinityEnds();
                                    }
                                }
                            }
                        }
                        else if(resp instanceof OperationSuspendedResponse)
                            throw new OperationSuspendedException();
                        else {
                            LOG.error("Invalid operation response: " + resp);
                            throw new DispatcherException("Invalid worker response");
                        }
                    }
                    finally {
                        conv.end();
                    }
                }
                catch(WorkerException ex) {
                    Throwable cause = ex.getCause();
                    LOG.error(String.format("Failed to start worker %s (PID = %s), will terminate worker.",
                            we.id, we.vmName), cause);
                    stopWorkerProcess(we);
                    workerErrors++;
                }
                catch(IOException ex){
                    LOG.error(String.format("Error while communicating with worker %s (PID = %s)", we.id, we.vmName), ex);
                    // the worker is terminated on every second IO error
                    boolean termWorker = false;
                    synchronized(we) {
                        // Counts only while Started, and the count is not reset here; with counts
                        // 1 and 2 the second terminates the worker, while an odd count just
                        // retries on the same channel.
                        if(we.state == WorkerState.Started && (++we.ioErrorCount % 2) == 0) {
                            we.state = WorkerState.Error;
                            termWorker = true;
                        }
                    }
                    if(termWorker) {
                        LOG.warn(String.format("Two successive IO errors with worker %s (PID = %s), will terminate worker.", we.id, we.vmName));
                        stopWorkerProcess(we);
                        workerCanResume = false;
                    }
                    workerErrors++;
                }
                catch(DispatcherException ex){
                    LOG.error(String.format("Error while executing operation %s on input %s on worker %s", opReq.getOperation().getId(),
                            opReq.getOperation().getInput(), we.id), ex);
                    // A fatal operation error stops the worker even though it is Started, which is
                    // what the fatalOpError flag allows.
                    if(ex instanceof OperationException && ((OperationException)ex).isFatal()){
                        LOG.warn("Operation exception is fatal, will destroy process "+we.vmName);
                        stopWorkerProcess(we,true);
                        workerCanResume = false;
                    }
                    result.setResult(null, ex);
                    completed = true;
                }
                catch(OperationSuspendedException ex) {
                    throw ex;
                }
                catch(Exception ex) {
                    LOG.error(String.format("Unexpected error while processing operation %s on input %s on worker %s",
                            opReq.getOperation().getId(), opReq.getOperation().getInput(), we.id), ex);
                    result.setResult(null, new DispatcherException(ex));
                    completed = true;
                }
            }
            // Reached only after 3 worker errors.
            if(!completed)
                result.setResult(null, new DispatcherException("Dispatcher error"));

            return workerCanResume;
        }
        return true;
    }
    
    /**
     * Picks any worker whose high-priority count does not exceed maxThreadsPerWorker and, if it
     * has a channel, asks it to suspend one normal-priority operation, which workerThreadLoop
     * handles as OperationSuspendedException. With no limit (0), only workers with no
     * high-priority work qualify.
     */
    void highPriorityTimeout() {
        WorkerEntry worker;
        synchronized(workerMutex) {
            worker = workers.values().stream().
                    filter(we -> (we.highPrioCount <= maxThreadsPerWorker)).
                    findAny().orElse(null);
        }
        if(worker != null) {
            SendChannel channel;
            // The channel is read under the entry's monitor because workerConversationStarted and
            // stopWorkerProcess change it under that monitor.
            synchronized(worker) {
                channel = worker.channel;
            }
            if(channel != null) {
                if(LOG.isDebugEnabled()) {
                    LOG.debug(String.format("Will suspend a normal-priority operation on worker %s (PID = %s)", worker.id, worker.vmName));
                }
                sendRequestToWorker(worker, channel, new SuspendANormalPrioOperationRequest());
            }
        }
    }

    /**
     * Asks the worker recorded on the operation to cancel it by uuid; nothing is sent when no
     * worker id was recorded, the id is unknown or the worker has no channel.
     */
    void cancelOperationExecution(Operation op) {
        String workerId = op.getWorkerId();
        if(workerId != null) {
            WorkerEntry we;
            synchronized(workerMutex) {
                we = workers.get(workerId);
            }
            if(we != null) {
                SendChannel workerChannel;
                synchronized(we) {
                    workerChannel = we.channel;
                }
                if(workerChannel != null) {
                    if(LOG.isDebugEnabled())
                        LOG.debug(String.format("Canceling operation %s on input %s running on worker %s", op.getId(), op.getInput(), we.id));
                    sendRequestToWorker(we, workerChannel, new CancelOperationRequest(op.getUuid()));
                }
            }
        }
    }
    
    /**
     * One request-reply exchange; an IO error marks the worker Error, stops it so the next use
     * relaunches it, and returns null, which callers treat as no answer.
     */
    private ChannelResponse sendRequestToWorker(WorkerEntry we, SendChannel channel, ChannelRequest req) {
        try {
            Conversation conv = channel.startConversation();
            try {
                conv.sendRequest(req);
                ChannelResponse resp = conv.receiveResponse();

                return resp;
            } finally {
                conv.end();
            }
        } catch(IOException ex){
            LOG.warn(String.format("IO error while sending request %s to worker %s (PID = %s), will terminate worker: %s",
                    req.asString(), we.id, we.vmName, ex), ex);
            synchronized(we) {
                we.state = WorkerState.Error;
            }
            stopWorkerProcess(we);
        }
        return null;
    }

    /**
     * Chooses a worker and reserves a thread slot on it, all under workerMutex. Affinity for the
     * operation's input and id is tried first, with up to 500 ms of waiting for an affine worker
     * with a free slot. Otherwise the front of wQueue is used: full workers are removed from the
     * queue until one has room, or a new entry is created once the queue is empty.
     */
    WorkerEntry takeWorker(OperationRequest opReq) {
        Operation op = opReq.getOperation();
        synchronized(workerMutex) {
            WorkerEntry worker = null;
            Map<String, Set<WorkerAffinityEntry>> opAffinities = wAffinity.get(op.getInput());
            if(opAffinities != null) {
                Set<WorkerAffinityEntry> waes = opAffinities.get(op.getId());
                if(waes != null) {
                    long curTime = System.currentTimeMillis();
                    // Entries whose end time has passed are pruned before use.
                    Set<WorkerAffinityEntry> invalidWaes = waes.stream().filter(w -> curTime >= w.affinityEnds).collect(Collectors.toSet());
                    waes.removeAll(invalidWaes);
                    if(!waes.isEmpty()) {
                        WorkerAffinityEntry wae = null;
                        // wait up to 500 ms for an affine worker with a free thread
                        long now      = curTime, 
                             waitUntil= now + 500;
                        while(wae == null && now < waitUntil) {
                            wae = waes.stream().filter((w)->
                                (maxThreadsPerWorker == 0) || (w.worker.threadCount < maxThreadsPerWorker)).
                                findFirst().orElse(null);
                            if(wae == null) {
                                try{
                                    // wait releases workerMutex, which lets returnWorker free
                                    // slots and notify waiters.
                                    workerMutex.wait(waitUntil - now);
                                }
                                catch(InterruptedException ignore){}
                                now = System.currentTimeMillis();
                            }
                        }
                        if(wae != null) {
                            // Checked again because the wait may have outlasted the affinity
                            // period.
                            if(System.currentTimeMillis() < wae.affinityEnds) {
                                if(LOG.isTraceEnabled())
                                    LOG.trace(String.format("Operation %s on input %s mapped to worker %s due to affinity", op.getId(), op.getInput(), wae.worker.id));
                                worker = wae.worker;
                            }
                            else
                                waes.remove(wae);
                        }
                    }
                    // Empty maps are removed so wAffinity keeps no keys without entries.
                    if(waes.isEmpty())
                        opAffinities.remove(op.getId());
                }
                if(opAffinities.isEmpty())
                    wAffinity.remove(op.getInput());
            }
            if(worker == null)
                while(true) {
                    worker = wQueue.peekFirst();
                    // With no limit the front worker is always taken.
                    if(maxThreadsPerWorker <= 0 || worker.threadCount < maxThreadsPerWorker)
                        break;
                    if(LOG.isTraceEnabled())
                        LOG.trace(String.format("%d threads using worker %s, removing from worker queue.", worker.threadCount, worker.id));
                    wQueue.removeFirst();
                    if(wQueue.isEmpty()){
                        LOG.trace("No workers available, creating a new one.");
                        // The id is the current map size, e.g. with workers 0 and 1 the new one is
                        // '2'; it is launched only when executeOperation first uses it.
                        worker = new WorkerEntry(String.valueOf(workers.size()));
                        workers.put(worker.id, worker);
                        wQueue.addLast(worker);
                        break;
                    }
                }
            if(worker != null) {
                // The reservation is undone by returnWorker.
                worker.threadCount++;
                if(opReq.getPriority() == OperationPriority.High)
                    worker.highPrioCount++;
                if(LOG.isTraceEnabled())
                    LOG.trace(String.format("Will use worker %s with thread count %d", worker.id, worker.threadCount));
            }
            return worker;
        }
    }

    /**
     * Releases a slot taken by takeWorker and may recycle a worker that has outlived
     * maxWorkerLifeMinutes.
     */
    void returnWorker(WorkerEntry we, boolean wasHighPrio) {
        synchronized(workerMutex) {
            // A worker at the limit may have been dropped from wQueue by takeWorker; once this
            // slot is freed it goes back in, and waiters in takeWorker are woken.
            if(maxThreadsPerWorker > 0 && we.threadCount == maxThreadsPerWorker) {
                LOG.trace("Putting worker {} back to queue, current size={}", we.id, wQueue.size());
                if(!wQueue.contains(we)) {
                    wQueue.addLast(we);
                    workerMutex.notifyAll();
                }
            }
            we.threadCount--;
            if(wasHighPrio)
                we.highPrioCount--;

            long now = System.currentTimeMillis();
            // E.g. with a 60 min limit, a worker started 61 minutes ago is stopped once no thread
            // uses it, unless another worker was stopped for age within the last 2 minutes, which
            // spaces such restarts out.
            if(maxWorkerLifeMinutes > 0 && we.startTime + maxWorkerLifeMinutes * 60 * 1000 < now) {
                if(lastWorkerForceStopTS != 0 && lastWorkerForceStopTS + 2 * 60 * 1000 >= now)
                    LOG.trace("Postponing check of worker's life until 2 minutes have passed since the last worker temirnation, which was at {}", new Date(lastWorkerForceStopTS));
                else if(we.threadCount == 0) {
                    LOG.info("Worker process {} ({}) has exceeded lifetime of {} min, it must be terminated.", we.id, we.vmName, maxWorkerLifeMinutes);
                    // Error lets stopWorkerProcess proceed; it resets the entry to NotStarted, so
                    // the next operation relaunches it. The stop runs while workerMutex is still
                    // held.
                    we.state = WorkerState.Error;
                    stopWorkerProcess(we);
                    lastWorkerForceStopTS = System.currentTimeMillis();
                }
                else
                    LOG.info("Worker process {} ({}) has exceeded lifetime of {} min, but {} threads are currently active. It cannot be terminated", we.id, we.vmName, maxWorkerLifeMinutes, we.threadCount);
            }
        }
    }

    /**
     * Links a worker to the ms timestamp until which it is preferred; no equals is defined, so
     * sets of these compare by identity.
     */
    private static class WorkerAffinityEntry {

        private final WorkerEntry worker;
        private long affinityEnds;

        private WorkerAffinityEntry(WorkerEntry worker) {
            this.worker = worker;
        }

    }

    /**
     * Состояние рабочего процесса
     */
    private enum WorkerState {

        /**
         * Initial state and the state after every stop except shutdown; executeOperation launches
         * the worker from here.
         */
        NotStarted,
        /**
         * Process launched, still waiting for the initialization notification.
         */
        Starting,
        /**
         * Initialization received; channel and vmName are set.
         */
        Started,
        /**
         * Marked for stopping after a failure, timeout or lifetime expiry; executeOperation waits
         * until stopWorkerProcess resets it.
         */
        Error,
        /**
         * Set by stop; final, and executeOperation fails on it.
         */
        ShutDown
    }

    /**
     * Класс объекта, опивывающего рабочий процесс
     */
    private static class WorkerEntry {

        /**
         * Worker id as a decimal string, also passed to the worker on launch.
         */
        private final String id;
        /**
         * Running process or JavaThreadProcess wrapper; null while not launched.
         */
        private Process process;
        /**
         * Name reported in the worker's initialization request and logged as its PID.
         */
        private String vmName;
        /**
         * Set on initialization and cleared by stopWorkerProcess; non-null means the worker can
         * take requests.
         */
        private SendChannel channel;
        private WorkerState state = WorkerState.NotStarted;
        /**
         * threadCount and highPrioCount are guarded by workerMutex; ioErrorCount by the entry's
         * own monitor.
         */
        private int threadCount = 0, ioErrorCount = 0, highPrioCount = 0;
        /**
         * Launch time in ms; used for both the startup timeout and the lifetime limit.
         */
        private long startTime;

        private WorkerEntry(String id) {
            this.id = id;
        }
    }

    /**
     * Wraps a failure to launch the worker; executeOperation stops the worker and retries after
     * catching it.
     */
    private static class WorkerException extends Exception {

        private WorkerException(String msg) {
            super(msg);
        }


        private WorkerException(Throwable cause) {
            super(cause);
        }
    }

    /**
     * Signals that the worker answered with OperationSuspendedResponse.
     */
    private static class OperationSuspendedException extends Exception {

    }

    public WorkerHelper getWorkerHelper() {
        return wHelper;
    }

    /**
     * Returns the first ThreadContext value found among 'uid', 'mid' and 'ctx', or an empty
     * string; the value is sent with each worker operation request.
     */
    private static String getLogCtx(){
        String logCtx = ThreadContext.get("uid");
        if(logCtx == null)
            logCtx = ThreadContext.get("mid");
        if(logCtx == null)
            logCtx = ThreadContext.get("ctx");
        if(logCtx== null)
            logCtx = "";
        return logCtx;
    }
}
