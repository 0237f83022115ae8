/*
 * Tracks each imported document from arrival to clean-up. It keeps a record per document in the
 * repository and downloads the document's metadata and image files from the destination service
 * into a folder named after the document id under the configured download directory. It then
 * builds a batch from those images and afterwards deletes, archives or moves what remains.
 * Progress is stored as status strings on the record: "metadata_downloaded", "images_downloaded",
 * "batch_created" and "archived". Images download in parallel on the injected pool, one
 * DownloadTask each, and are gathered by waitFuturesToComplete. Most methods read the
 * configuration, so setInfuseSourceConfiguration must be called before them.
 */
package com.miriria.importd.infuse;

import com.google.common.base.Strings;
import com.miriria.importd.infuse.models.BatchCreated;
import com.miriria.importd.infuse.models.DTOs;
import com.miriria.importd.infuse.models.Metadata;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.miriria.importd.infuse.servlets.JsonUtils;
import com.miriria.importd.sources.DocumentSourceException;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;

import scanclient.model.Job;

import scanserver.importd.sources.InfuseSourceConfiguration;

public class InfuseService implements IInfuseService {
    private static final Logger LOG = Logger.getLogger(InfuseService.class);
    private final InfuseDestinationApiConnector infuseDSConnector;
    /**
     * Not final and not set by the constructor: it stays null until setInfuseSourceConfiguration
     * is called.
     */
    private InfuseSourceConfiguration configuration;
    private final IDocumentRepository documentsRepository;
    /**
     * Executor supplied by the caller; tasks are only submitted here, and the pool is never shut
     * down by this class.
     */
    private final ExecutorService downloadImagesPool;
    private final BatchCreator batchCreator;

    public InfuseService(InfuseDestinationApiConnector infuseDestinationApiConnector, IDocumentRepository documentRepository,
                         ExecutorService downloadImagesPool, BatchCreator batchCreator) {
        this.infuseDSConnector = infuseDestinationApiConnector;
        this.documentsRepository = documentRepository;
        this.downloadImagesPool = downloadImagesPool;
        this.batchCreator = batchCreator;
    }

    public void setInfuseSourceConfiguration(InfuseSourceConfiguration configuration) {
        this.configuration = configuration;
    }

    @Override
    public void downloadMetadata(InfuseDocument infuseDocument) throws IOException {
        LOG.info("DocumentId :" + infuseDocument.documentId + " with: " + infuseDocument + " finished its scanning, so store in order to download its contents.");
        Path documentIdDirectory = getDocumentIdDirectory(infuseDocument.documentId);
        // Files.createDirectory creates only the last path element, so the download directory
        // itself must already exist or this throws IOException to the caller.
        if(Files.notExists(documentIdDirectory)){
            Files.createDirectory(documentIdDirectory);
            LOG.debug("New directory created: " + documentIdDirectory);
        }
        Optional<File> metadataOpt = infuseDSConnector.retrieveAndWriteFile(infuseDocument.url, infuseDocument.token, infuseDocument.documentId);
        // An empty Optional from the connector leaves the status unchanged and raises no error, so
        // the caller cannot tell a failed download from a successful one.
        metadataOpt.ifPresent(f -> {
            infuseDocument.setStatus("metadata_downloaded");
            documentsRepository.updateDocument(infuseDocument);
            LOG.info(String.format("Metadata.json for documentId: %s has been safely downloaded from DS.", infuseDocument.documentId));
        });
    }

    @Override
    public List<File> getImages(List<String> imageNames, String documentId, String token, String feedbackToken) {
        List<File> downloadedImages;

        // Image URLs are built as <destination URL>/api/document/<documentId>/file/<imageName>;
        // for document "42" and image "p1.tif" the suffix is /api/document/42/file/p1.tif.
        String baseUrl = configuration.getDestinationServiceUrl() + "/api/document/" + documentId;
        // Every task is submitted while the stream is collected, so all downloads are running
        // before any result is awaited; the set gives no ordering, so results do not follow
        // imageNames.
        Set<Future<Optional<File>>> set = imageNames.stream().map(imageName -> {
            String fileNameUrl = baseUrl + "/file/" + imageName;
            return new DownloadTask(documentId, fileNameUrl, token, infuseDSConnector);
        }).map(downloadImagesPool::submit).collect(Collectors.toSet());

        downloadedImages = waitFuturesToComplete(feedbackToken, set);

        // The status moves on only when every name produced a file. For example, with 3 names and
        // 2 files the status is unchanged, but the 2 files are still returned.
        if (!downloadedImages.isEmpty() && downloadedImages.size() == imageNames.size()) {
            // The record is reloaded by id because only the id is passed in.
            var doc = documentsRepository.getById(documentId);
            doc.setStatus("images_downloaded");
            documentsRepository.updateDocument(doc);
        }
        return downloadedImages;
    }

    @Override
    public List<File> getDownloadedImages(String documentId){
        Path documentIdDirectory = getDocumentIdDirectory(documentId);
        // Files.walk recurses into subfolders and also yields the directory itself, which the
        // isFile filter drops; a missing directory throws here and yields an empty list.
        try(Stream<Path> paths = Files.walk(documentIdDirectory)) {
            // Path.endsWith compares whole name elements, so only a file named exactly
            // metadata.json is excluded.
            return paths
                    .filter(path -> !path.getFileName().endsWith("metadata.json"))
                    .map(Path::toFile)
                    .filter(File::isFile)
                    .collect(Collectors.toList());
        } catch (IOException e) {
            LOG.error("Error while trying to load all files from directory: " + documentIdDirectory);
            return Collections.emptyList();
        }
    }

    @Override
    public void deleteDocument(String documentId, String token, String feedbackToken) {
        boolean deleted = infuseDSConnector.deleteDocument(token, documentId);
        if (!deleted) {
            LOG.error("We should notify INFuse for failed document deletion. DocumentId:" + documentId);
            // Error feedback is attempted only when a feedback token is present; a false return
            // from the connector is just logged.
            if(!Strings.isNullOrEmpty(feedbackToken) && !infuseDSConnector.sendFeedbackError(feedbackToken, String.format("Failed to delete documentId: %s", documentId))) {
                LOG.error("Can't send feedback token expired!");
            }
        }
    }

    @Override
    public String store(String documentId, DTOs.DocumentWithState documentDto){
        InfuseDocument infuseDocument = new InfuseDocument(documentId, documentDto);
        // Returns whatever the repository's create returns, unlike the overload below, which
        // returns the new record itself.
        return documentsRepository.create(infuseDocument);
    }

    @Override
    public InfuseDocument store(String documentId, String token){
        InfuseDocument infuseDocument = new InfuseDocument(documentId, token);
        documentsRepository.create(infuseDocument);
        return infuseDocument;
    }

    @Override
    public void delete(InfuseDocument document) {
        documentsRepository.delete(document);
    }

    @Override
    public Optional<Metadata> getMetadata(String documentId) {
        Path metadataJsonPath = Paths.get(configuration.getDownloadDirectory(), documentId, "metadata.json");
        // A null result from JsonUtils becomes an empty Optional, so callers see unreadable
        // metadata as absent.
        Metadata metadata = (Metadata) JsonUtils.fromJson(metadataJsonPath, Metadata.class);
        return Optional.ofNullable(metadata);
    }

    @Override
    public BatchCreated createBatch(InfuseDocument infuseDocument, List<File> downloadedImages, String feedbackToken) throws DocumentSourceException {
        // A null batch and a DocumentSourceException take the same path: handleFailure, then a
        // null return. The status is persisted as batch_created before postProcess runs.
        try {
            Job job = batchCreator.getJobForInfuseConfiguration();
            BatchCreated batchCreated = batchCreator.create(downloadedImages, infuseDocument.documentId, job, configuration, feedbackToken);
            if(batchCreated != null){
                infuseDocument.setStatus("batch_created");
                documentsRepository.updateDocument(infuseDocument);
                LOG.info(String.format("Batch created from scanned documents successfully. documentId:%s, batchId:%s", infuseDocument.documentId, batchCreated.getBatchId()));
                batchCreator.postProcess(infuseDocument);
                return batchCreated;
            }
        } catch (DocumentSourceException e) {
            LOG.error("Did not managed to complete batch creation and from Infuse images.", e);
        }
        batchCreator.handleFailure(infuseDocument);
        return null;
    }

    @Override
    public InfuseDocument getDocument(String documentId) {
        int maxRetries = configuration.getMaxRetries();
        // The counter is checked before each attempt. With maxRetries 3 there are three attempts,
        // each failure followed by a 2 second sleep, so the method gives up after about 6 seconds
        // and returns null. A value of 0 or less makes no attempt at all.
        while(maxRetries-- > 0){
            try{
                return documentsRepository.getById(documentId);
            } catch (RuntimeException ex){
                LOG.error(ex);
                try {
                    Thread.sleep(2 * 1000);
                } catch (InterruptedException e) {
                    // Re-sets the interrupt flag so the caller can still see the interruption,
                    // then gives up at once.
                    Thread.currentThread().interrupt();
                    return null;
                }
            }
        }
        return null;
    }

    @Override
    public void archive(InfuseDocument infuseDocument) {
        // Only the stored status changes; the files on disk stay where they are.
        infuseDocument.setStatus("archived");
        documentsRepository.updateDocument(infuseDocument);
        LOG.debug(infuseDocument.documentId + " has been archived.");
    }

    @Override
    public void cleanupFolder(InfuseDocument infuseDocument) {
        // Without this guard an empty id would resolve the path to the download directory itself
        // and delete every document's files.
        if(infuseDocument == null || Strings.isNullOrEmpty(infuseDocument.documentId)){
            return;
        }
        try {
            Path deletePath = Paths.get(configuration.getDownloadDirectory(), infuseDocument.documentId);
            FileUtils.deleteDirectory(deletePath.toFile());
            LOG.debug("Document images deleted from " + deletePath.toFile().getAbsolutePath());
        } catch (IOException e) {
            // An IOException is logged, not rethrown, so callers such as the Janitor carry on and
            // delete the record anyway.
            LOG.error("Could not delete documentId folder after being archived a long period of time.", e);
        }
    }

    @Override
    public boolean isUpAndRunning() {
        // The token is used only to prove that login works and is then discarded; the database is
        // checked only after the login succeeds.
        String before = infuseDSConnector.getBearerToken(configuration.getOrgId(), configuration.getPluginKey());
        if(Strings.isNullOrEmpty(before)) {
            LOG.error("Could not login to DS while making a HealthCheck.");
            return false;
        }
        if(!documentsRepository.testConnection()){
            LOG.error("No connection to importd database is possible.");
            return false;
        }
        return true;
    }

    @Override
    public void sendSuccessFeedback(String feedbackToken, String message) {
        if (Strings.isNullOrEmpty(feedbackToken)) {
            LOG.debug("No feedback is required by INFuse");
            return;
        }
        // The last argument is true unless the configuration says to leave the feedback message
        // open.
        if(!infuseDSConnector.sendFeedbackSuccess(feedbackToken, message, !configuration.leaveFeedbackMessageOpen())) {
            LOG.error("Can't send feedback token expired!");
        }
    }

    @Override
    public List<InfuseDocument> getArchivedOrBatchCreated() {
        return documentsRepository.getArchivedOrBatchCreated();
    }

    @Override
    public boolean archive(InfuseDocument infuseDocument, boolean permanentFailure) {
        String failureMoveFolder = configuration.getFailureMoveToFolder();
        // The folder is moved only when a failure folder is configured, the failure is permanent
        // and that folder exists; in every other case the document is only marked archived.
        if (failureMoveFolder != null) {
            File failureDirectory = new File(failureMoveFolder);
            if (permanentFailure) {
                if(failureDirectory.exists()) {
                    try {
                        // With REPLACE_EXISTING, Files.move replaces an existing target only if it
                        // is an empty directory; a non-empty target, or a missing source folder,
                        // throws and returns false without archiving.
                        Files.move(getDocumentIdDirectory(infuseDocument.documentId), Paths.get(String.valueOf(failureDirectory.toPath()), infuseDocument.documentId), StandardCopyOption.REPLACE_EXISTING);
                    } catch (IOException e) {
                        LOG.error(String.format("Failed to move image directory %s to failure path", infuseDocument.documentId), e);
                        return false;
                    }
                }
            }
        }
        archive(infuseDocument);
        LOG.info("Infuse Document archived: " + infuseDocument.documentId);
        return true;
    }

    @Override
    public boolean moveImagesFolderToSourceDirectory(InfuseDocument infuseDocument, boolean isSuccess) {
        // The success or failure folder is chosen by isSuccess; the document folder is moved into
        // it under the same id, and an IOException returns false.
        File moveToDir = isSuccess ? new File(configuration.getSuccessMoveToFolder()) : new File(configuration.getFailureMoveToFolder());
        try {
            Files.move(getDocumentIdDirectory(infuseDocument.documentId), Paths.get(String.valueOf(moveToDir.toPath()), infuseDocument.documentId), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (IOException e) {
            LOG.error(String.format("Failed to move image directory %s to failure path", infuseDocument.documentId), e);
            return false;
        }
    }

    private Path getDocumentIdDirectory(String documentId){
        // The single place that maps a document id to its folder, used for download, listing,
        // moving and archiving.
        return Paths.get(configuration.getDownloadDirectory(), documentId);
    }

    private void sendDownloadErrorFeedback(String feedbackToken) {
        if (Strings.isNullOrEmpty(feedbackToken)) {
            return;
        }
        // The message is generic and names neither the image nor the document.
        if(!infuseDSConnector.sendFeedbackError(feedbackToken, "The plugin had a problem retrieving a file from the DS")) {
            LOG.error("Can't send feedback token expired!");
        }
    }

    private List<File> waitFuturesToComplete(String feedbackToken, Set<Future<Optional<File>>> set) {
        List<File> downloadedImages = new ArrayList<>();

        // Waits on each future in turn, so the method returns only after every task has finished
        // or failed.
        for (Future<Optional<File>> future : set) {
            try {
                Optional<File> imageFile = future.get();
                // map(add) yields Optional<Boolean>, so orElseGet must also return a Boolean; each
                // missing image sends its own error feedback, so n failures mean n feedback calls.
                imageFile.map(downloadedImages::add).orElseGet(() -> {
                    sendDownloadErrorFeedback(feedbackToken);
                    return true;
                });
            } catch (ExecutionException | InterruptedException e) {
                // A task that threw, or an interrupted wait, is only logged: that image is left
                // out and no feedback is sent.
                LOG.error("waitFuturesToComplete(): Interruption or execution error", e);
            }
        }
        return downloadedImages;
    }

    /**
     * Each task fetches one file; the connector instance is shared by all tasks running on the
     * pool.
     */
    private static class DownloadTask implements Callable<Optional<File>> {
        private final InfuseDestinationApiConnector connector;
        private final String token;
        private String documentId;
        private final String fileNameUrl;

        public DownloadTask(String documentId, String fileNameUrl, String token, InfuseDestinationApiConnector connector) {
            this.documentId = documentId;
            this.fileNameUrl = fileNameUrl;
            this.connector = connector;
            this.token = token;
        }

        @Override
        public Optional<File> call() {
            return connector.retrieveAndWriteFile(fileNameUrl, token, documentId);
        }
    }

    @Override
    public InfuseSourceConfiguration getInfuseSourceConfiguration() {
        // Null until setInfuseSourceConfiguration has been called.
        return configuration;
    }

}
