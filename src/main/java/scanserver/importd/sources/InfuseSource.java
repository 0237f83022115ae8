/*
 * Imports documents that Infuse pushes over HTTP, turning them into batches. The constructor wires
 * an API connector, a local H2-backed repository, a download pool and a batch creator into an
 * InfuseService. It also maps two servlets under a plugin-named path and publishes the service in
 * a static map keyed by plugin name, where the servlets look it up. start initialises the local
 * store, rebuilds the executors after a stop, re-registers the service, and schedules the
 * missed-document watcher and the janitor; stop cancels these and unregisters the service.
 * postProcess and handleFailure apply the configured success or failure action to each document,
 * with a retry count kept before a failure becomes final.
 */
package scanserver.importd.sources;

import com.miriria.importd.infuse.BatchCreator;
import com.miriria.importd.infuse.InfuseDestinationApiConnector;
import com.miriria.importd.infuse.InfuseService;
import com.miriria.importd.infuse.Janitor;
import com.miriria.importd.infuse.MissedDocumentsWatcher;
import com.miriria.importd.infuse.ReceivedDocumentsConsumer;
import com.miriria.importd.infuse.persist.H2DocumentRepository;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.miriria.importd.infuse.servlets.IncomingDocumentsServlet;
import com.miriria.importd.infuse.servlets.PostHealthCheckServlet;
import com.miriria.importd.persist.HibernateUtil;
import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.servlet.Servlet;

import okhttp3.OkHttpClient;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.concurrent.ConsumedQueue;

import scanserver.importd.IHttpEmbeddedServer;

public final class InfuseSource extends DocumentSource<InfuseSourceConfiguration> implements IHttpEmbeddedServer  {

    private static final Logger LOG = LogManager.getLogger(InfuseSource.class);

    /**
     * The batch creator is kept across restarts; start points it at this source.
     */
    private final BatchCreator batchCreator;

    // Executor service to download images to local disk
    private ExecutorService downloadImagesPool = Executors.newFixedThreadPool(10);

    // Miss doc scheduler to fetch missed documents
    private ScheduledExecutorService missedDocumentsScheduler = Executors.newSingleThreadScheduledExecutor();

    // Janitor for completed import documents
    private ScheduledExecutorService janitor = Executors.newSingleThreadScheduledExecutor();

    /**
     * The connector is kept across restarts, and start re-applies the current configuration to it.
     */
    private final InfuseDestinationApiConnector infuseDestinationApiConnector;
    private InfuseService infuseService;

    /**
     * These paths are built once from the plugin name at construction, so later configuration
     * changes do not move the endpoints.
     */
    private final Map<Servlet, String[]> servletMappings;
    /**
     * This map is static and shared by every instance. Two sources with the same plugin name
     * replace each other's entry.
     */
    public static Map<String, InfuseService> ServletPluginMapper = new HashMap<>();

    /**
     * The queue is static and created at class load, so every instance shares one queue and one
     * consumer.
     */
    public static ConsumedQueue<InfuseDocument> DocumentsQueue = new ConsumedQueue<>(20, new ReceivedDocumentsConsumer(), "received-doc-%d", LOG);

    public InfuseSource(ImportEngine engine, InfuseSourceConfiguration configuration)
    {
        super(engine);

        this.infuseDestinationApiConnector = new InfuseDestinationApiConnector(new OkHttpClient());
        this.infuseDestinationApiConnector.setInfuseSourceConfiguration(configuration);

        H2DocumentRepository documentsRepository = new H2DocumentRepository();
        this.batchCreator = new BatchCreator(engine);

        // This is the first service, using the first download pool. start replaces it after a
        // stop.
        this.infuseService = new InfuseService(infuseDestinationApiConnector, documentsRepository, downloadImagesPool, batchCreator);
        this.infuseService.setInfuseSourceConfiguration(configuration);

        // Register the servlet endpoints under the plugin's path prefix
        this.servletMappings = new HashMap<>();
        this.servletMappings.put(new PostHealthCheckServlet(), new String[] { "/" + configuration.getPluginNameLowerCaseNoSpaces() + "/api/healthcheck" });
        this.servletMappings.put(new IncomingDocumentsServlet(), new String[] { "/" + configuration.getPluginNameLowerCaseNoSpaces() + "/api/document/*" });

        // The service is published as soon as the source is built, even before start.
        ServletPluginMapper.put(configuration.getPluginNameLowerCaseNoSpaces(), this.infuseService);
    }

    public InfuseSourceConfiguration getInfuseSourceConfiguration() {
        return this.getConfiguration();
    }

    public InfuseService getInfuseService() {
        return this.infuseService;
    }

    @Override
    public Map<Servlet, String[]> getServletMappings()  {
        return servletMappings;
    }

    @Override
    public void start() throws DocumentSourceException {

        try {
            // Initialize the local H2 database.
            HibernateUtil.initialize();
        } catch (Exception e) {
            throw new DocumentSourceException("Failed to initialize H2 database.", e);
        }

        // stop() shut the executors down: a start after it (when the daemon has reconnected)
        // needs new ones, and a service that downloads on the new pool.
        if (downloadImagesPool.isShutdown()) {
            downloadImagesPool = Executors.newFixedThreadPool(10);
            missedDocumentsScheduler = Executors.newSingleThreadScheduledExecutor();
            janitor = Executors.newSingleThreadScheduledExecutor();
            // The new service gets a fresh repository and the pool created just above. Its
            // configuration is set a few lines below.
            infuseService = new InfuseService(infuseDestinationApiConnector, new H2DocumentRepository(), downloadImagesPool, batchCreator);
        }

        this.infuseDestinationApiConnector.setInfuseSourceConfiguration(getConfiguration());
        this.batchCreator.setDocumentSource(this);
        this.infuseService.setInfuseSourceConfiguration(getConfiguration());

        // Put the Service in the ServletMap. It won't create a new instance of the service but we can override the current configuration
        if(ServletPluginMapper.get(getConfiguration().getPluginNameLowerCaseNoSpaces()) != null) {
            // Removing and then putting means the entry always points at this source's current
            // service after start.
            ServletPluginMapper.remove(getConfiguration().getPluginNameLowerCaseNoSpaces());
        }
        ServletPluginMapper.put(getConfiguration().getPluginNameLowerCaseNoSpaces(), this.infuseService);

        if (getConfiguration().isMissedDocumentSchedulerEnabled()) {
            // Start missed document scheduler
            missedDocumentsScheduler.scheduleAtFixedRate(new MissedDocumentsWatcher(getConfiguration(), this.infuseDestinationApiConnector, this.infuseService), 60, getConfiguration().getMissedDocumentsCheckIntervalSeconds(), TimeUnit.SECONDS);

            LOG.info("Missed Documents scheduler started monitoring.");
        }
        else {
            LOG.info("Missed Documents scheduler is disabled. No missed documents will be fetched from Infuse.");
        }

        // Start janitor for archived completed documents.
        janitor.scheduleAtFixedRate(new Janitor(this.infuseService, getConfiguration()), 10, 10, TimeUnit.SECONDS);
        // The janitor first runs after 10 seconds and then every 10 seconds, whatever the
        // configuration says.
        LOG.info("Janitor for archived documents started.");
    }

    @Override
    public void stop() {
        LOG.info("Infuse Import is stopping");

        // Shutdown scheduled executors.
        missedDocumentsScheduler.shutdownNow();
        // shutdownNow interrupts running downloads and drops queued ones, so files still in
        // transit are left unfinished.
        downloadImagesPool.shutdownNow();
        janitor.shutdownNow();
        try {
            // The local store is shut down below only once their current runs have ended.
            missedDocumentsScheduler.awaitTermination(5, TimeUnit.SECONDS);
            janitor.awaitTermination(5, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // The interrupt flag is restored, and shutdown goes on without waiting any longer.
            Thread.currentThread().interrupt();
        }

        // The servlets answer 500 for this plugin until a source starts it again, as they find no
        // service under its name. The configuration stays enabled, so that the daemon starts the
        // source again when it has reconnected.
        ServletPluginMapper.remove(getConfiguration().getPluginNameLowerCaseNoSpaces(), this.infuseService);
        // The local store stays open while another started source uses it.
        HibernateUtil.shutdown();

        LOG.info("Infuse Import stopped");
    }

    @Override
    protected File getIgnoreFile() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected List<String> getIgnoreFileCommentLines() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    public void postProcess(InfuseDocument infuseDocument, boolean addToIgnoreListOnFail) throws DocumentSourceException {

        DocumentSourceConfiguration.PostProcessItemAction postProcessAction = getConfiguration().getSuccessAction();
        boolean actionSuccess;

        // A success with Delete archives the document with false, and MoveToDirectory moves its
        // images folder with true. The failure path below passes the opposite flags.
        if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.Delete) {
            actionSuccess = this.infuseService.archive(infuseDocument, false);
        } else if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            actionSuccess = this.infuseService.moveImagesFolderToSourceDirectory(infuseDocument, true);
        } else {
            // An unknown action throws before the ignore list is touched.
            throw new DocumentSourceException("Unknown value for SuccessAction: " + postProcessAction);
        }

        // A failed action adds the document to the ignore list only when the caller asks for it.
        if (!actionSuccess && addToIgnoreListOnFail) {
            ignoreItem(infuseDocument.documentId);
        }
    }

    public void handleFailure(InfuseDocument infuseDocument, boolean addToIgnoreListOnFail) throws DocumentSourceException {
        int maxRetries = getConfiguration().getMaxRetries();
        DocumentSource.RetryRec retryRec = retryRecs.get(infuseDocument.documentId);

        // With maxRetries 0, the first failure is final. Otherwise the first failure only creates
        // a record, and each later failure increments it; the failure becomes final when the count
        // equals maxRetries. If a new record starts at 0, maxRetries 3 makes the fourth failure
        // final, which matches the count in the log line.
        if (maxRetries != 0 && (retryRec == null || ++retryRec.retries != maxRetries)) {
            // Tried too few times, so treat as temporary failure
            if (retryRec == null) {
                retryRecs.put(infuseDocument.documentId, new DocumentSource.RetryRec(infuseDocument.documentId));
            }
            return;
        }

        LOG.info(String.format("Infuse Document %s has failed %d times to import, treating as permanent failure.", infuseDocument.documentId, maxRetries + 1));

        DocumentSourceConfiguration.PostProcessItemAction permFailureAction = getConfiguration().getFailureAction();
        boolean actionSuccess;

        if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.Delete) {
            actionSuccess = this.infuseService.archive(infuseDocument, true);
        } else if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            actionSuccess = this.infuseService.moveImagesFolderToSourceDirectory(infuseDocument, false);
        } else {
            // When this throws, the retry record is kept for the document.
            throw new DocumentSourceException("Unknown value for FailureAction: " + permFailureAction);
        }

        if (!actionSuccess && addToIgnoreListOnFail) {
            ignoreItem(infuseDocument.documentId);
        }

        // The record is dropped once a failure is final, so a later failure of the same id starts
        // counting again.
        if (retryRec != null) {
            retryRecs.remove(infuseDocument.documentId);
        }
    }
}
