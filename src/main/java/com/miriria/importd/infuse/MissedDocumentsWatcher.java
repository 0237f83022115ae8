/*
 * Sweeps the destination service for documents that were not processed, most likely run repeatedly
 * by a scheduler. It logs in once and lists the documents, keeping those not locked by another
 * client and not already waiting in InfuseSource.DocumentsQueue. For each one it loads or creates
 * the local record; a batch_created document is deleted from the service and archived, and an
 * archived one is skipped. Any other document gets its metadata and images downloaded, a batch
 * created and is then deleted from the service. The loop stops early when the run nears the
 * configured interval. Exceptions are logged rather than thrown out of run.
 */
package com.miriria.importd.infuse;

import com.google.common.base.Strings;
import com.miriria.importd.infuse.models.DTOs;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.miriria.importd.sources.DocumentSourceException;

import java.io.File;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.joda.time.DateTime;

import scanserver.importd.sources.InfuseSource;
import scanserver.importd.sources.InfuseSourceConfiguration;

public class MissedDocumentsWatcher implements Runnable {

    private static final Logger LOG = LogManager.getLogger(MissedDocumentsWatcher.class);
    private final InfuseSourceConfiguration configuration;
    private final InfuseDestinationApiConnector connector;
    private final IInfuseService infuseService;

    public MissedDocumentsWatcher(InfuseSourceConfiguration configuration, InfuseDestinationApiConnector connector, IInfuseService infuseService) {
        this.configuration = configuration;
        this.connector = connector;
        this.infuseService = infuseService;
    }

    @Override
    public void run() {
        LOG.debug("MissedDocumentsWatcher: triggered");
        try{
            int missedDocumentsCheckIntervalSeconds = configuration.getMissedDocumentsCheckIntervalSeconds();
            String destinationServiceUrl = configuration.getDestinationServiceUrl();
            // The start time drives the early-exit check at the end of each iteration.
            DateTime started = new DateTime();
            // One bearer token is used for every call in this run.
            String passiveToken = connector.getBearerToken(configuration.getOrgId(), configuration.getPluginKey());
            if(Strings.isNullOrEmpty(passiveToken)){
                LOG.error("Failed to login. MissedDocumentsWatcher cannot check for documents.");
                return;
            }
            DTOs.DocumentInfo[] allDocuments = connector.getDocuments(passiveToken);
            if (allDocuments.length <= 0) {
                LOG.debug("No documents found to process.");
                return;
            }
            // Documents locked by another client are left alone.
            var documentsIdToProcess = Arrays.stream(allDocuments)
                    .filter(x -> !x.lockedByOther)
                    .map(x -> x.documentId)
                    .collect(Collectors.toList());

            // Peeks at the queue without removing anything, so documents already waiting for
            // ReceivedDocumentsConsumer are not processed twice.
            var alreadyProcessingDocs = InfuseSource.DocumentsQueue.getItemsWithoutRemoving();
            if(alreadyProcessingDocs != null && !alreadyProcessingDocs.isEmpty()){
                var queueDocIdList = alreadyProcessingDocs.stream().map(i -> i.documentId).collect(Collectors.toList());
                documentsIdToProcess = documentsIdToProcess.stream().filter(z -> !queueDocIdList.contains(z)).collect(Collectors.toList());
            }

            for (String docId : documentsIdToProcess) {
                // getDocument retries failures with a 2 second sleep each, so a flaky repository
                // can stall this loop per document.
                InfuseDocument existingDocument = infuseService.getDocument(docId);
                if(Objects.isNull(existingDocument)){
                    // An unknown document gets a new record carrying this run's bearer token.
                    existingDocument = infuseService.store(docId, passiveToken);
                    LOG.warn(String.format("DocumentId: %s did not found on our side, but it was created to be processed.", docId));
                }
                if(existingDocument.hasBatchCreated()){
                    LOG.info(String.format("Skipping %s documentId: %s. Trying to delete it from DS and archive.", existingDocument.status, existingDocument.documentId));
                    // The bearer token is also passed as the feedback token, so a failed deletion
                    // sends error feedback with it. The document is archived whether or not the
                    // deletion succeeded.
                    infuseService.deleteDocument(existingDocument.documentId, passiveToken, passiveToken);
                    infuseService.archive(existingDocument);
                    continue;
                }
                if(existingDocument.isArchived()){
                    LOG.debug(String.format("Skipping %s documentId: %s.", existingDocument.status, existingDocument.documentId));
                    continue;
                }
                String url = destinationServiceUrl + "/api/document/" + existingDocument.documentId;
                // A final copy is needed because existingDocument is reassigned above and the
                // lambda must capture an effectively final variable.
                InfuseDocument finalExistingDocument = existingDocument;
                // The returned file is not used; the metadata is read again from the download
                // directory. If the download fails or the metadata cannot be read, nothing further
                // happens for this document.
                connector.retrieveAndWriteFile(url, passiveToken, docId)
                    .flatMap(metadataFile -> infuseService.getMetadata(docId))
                    .ifPresent(metadata -> {
                        List<String> imageNames = metadata.images.stream().map(z -> z.imageName).collect(Collectors.toList());
                        // An empty feedback token means failed image downloads send no error
                        // feedback.
                        List<File> downloadedImages = infuseService.getImages(imageNames, finalExistingDocument.documentId, passiveToken, "");
                        // A batch is created only when every image listed in the metadata was
                        // downloaded.
                        if (!downloadedImages.isEmpty() && downloadedImages.size() == imageNames.size()) {
                            try {
                                // No feedback token goes to createBatch, and the empty one given
                                // to deleteDocument suppresses failure feedback.
                                infuseService.createBatch(finalExistingDocument, downloadedImages, null);
                                infuseService.deleteDocument(finalExistingDocument.documentId, passiveToken, "");
                            } catch (DocumentSourceException e) {
                                LOG.error("Failed to create/finalize ", e);
                            }
                        }else{
                            LOG.error("Downloaded images does not match in metadata.json file. Aborting batch creation.");
                        }
                    });
                LOG.info("MissedDocumentsWatcher: finished iteration.");
                // stop a minute before the next scheduled run would start
                if(TimeUnit.MILLISECONDS.toSeconds(DateTime.now().getMillis() - started.getMillis()) > (missedDocumentsCheckIntervalSeconds - 60)){
                    LOG.info("Scheduler was close to the end of scheduled iteration, we quit and will pick up the rest in the next scheduled iteration.");
                    break;
                }
            }
        } catch (Exception ex){
            LOG.error("Unexpected error in MissedDocumentsWatcher. ", ex);
        }
    }
}
