/*
 * Processes one received document from start to finish, using the InfuseService held by the
 * document. It skips a document that is archived or already has a batch. Otherwise it downloads
 * the metadata if needed and reads it back. It then reuses images already on disk or downloads
 * them, creates a batch, sends success feedback and deletes the document from the destination
 * service. Each failure is logged and ends processing early, leaving the stored status where it
 * was.
 */
package com.miriria.importd.infuse;

import com.miriria.importd.infuse.models.BatchCreated;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.miriria.importd.sources.DocumentSourceException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;

public class ReceivedDocumentsConsumer implements Consumer<InfuseDocument>{
    private static final Logger LOG = Logger.getLogger(InfuseService.class);

    @Override
    public void accept(InfuseDocument infuseDocument) {
        InfuseService documentsService = infuseDocument.getInfuseService();
        // Both states mean a batch was already made, so processing again would create a duplicate.
        if(infuseDocument.isArchived() || infuseDocument.hasBatchCreated()){
            LOG.info("Document has been processed by our side, it will be deleted from DS by our MissedDocumentsWatcher.");
            return;
        }
        if(!infuseDocument.isMetadataDownloaded()) {
            try {
                // An empty download result throws nothing, so processing continues and getMetadata
                // below may find no file.
                documentsService.downloadMetadata(infuseDocument);
            } catch (IOException e) {
                LOG.error("Cannot download metadata.json file for documentId: " + infuseDocument.documentId + ", it will retied by our MissedDocumentsWatcher.");
                return;
            }
        }
        // If no metadata can be read, the document is silently left as it is.
        documentsService.getMetadata(infuseDocument.documentId).ifPresent(metadata -> {
            List<String> imageNames = metadata.images.stream().map(z -> z.imageName).collect(Collectors.toList());
            // On a retry after the images arrived, the files on disk are reused;
            // getDownloadedImages returns every file in the folder except metadata.json, not only
            // the names listed here.
            List<File> downloadedImages = infuseDocument.hasImagesDownloaded() ?
                    documentsService.getDownloadedImages(infuseDocument.documentId) :
                    documentsService.getImages(imageNames, infuseDocument.documentId, infuseDocument.token, metadata.feedbackToken);

            // Only an empty list stops processing; unlike MissedDocumentsWatcher, a partial set of
            // images still goes into a batch.
            if (downloadedImages.isEmpty()) {
                LOG.error("No images found to create a batch for documentId:" + infuseDocument.documentId);
                return;
            }

            BatchCreated batchCreated = null;
            try {
                batchCreated = documentsService.createBatch(infuseDocument, downloadedImages, metadata.feedbackToken);
            } catch (DocumentSourceException e) {
                LOG.error("Failed to post process document.", e);
            }

            // Null covers both a thrown DocumentSourceException and a null result from
            // createBatch.
            if (batchCreated == null) {
                LOG.error("Batch not created but will be retried by our MissedDocumentsWatcher.");
                return;
            }

            // Success feedback is sent before the deletion; a failed deletion then sends error
            // feedback with the same token.
            documentsService.sendSuccessFeedback(metadata.feedbackToken, batchCreated.getFeedbackMessage());
            documentsService.deleteDocument(infuseDocument.documentId, infuseDocument.token, metadata.feedbackToken);
            LOG.info(String.format("SUCCESS: BatchId: %s successfully created from INFuse documentId: %s", batchCreated.getBatchId(), infuseDocument.documentId));

        });
    }
}
