package com.miriria.importd.infuse;

import com.miriria.importd.infuse.models.BatchCreated;
import com.miriria.importd.infuse.models.DTOs;
import com.miriria.importd.infuse.models.Metadata;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.miriria.importd.sources.DocumentSourceException;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Optional;

import scanserver.importd.sources.InfuseSourceConfiguration;

/**
 * Contract for INFuse documents covering remote API calls, stored document state, local image
 * folders, batch creation and feedback messages.
 */
public interface IInfuseService {

    /**
     * Checks if the INFuse API service is up and running
     */
    boolean isUpAndRunning();

    /**
     * Fills the related INFuseDocument with metadata information
     */
    void downloadMetadata(InfuseDocument infuseDocument) throws IOException;

    /**
     * Gets the images for the given image IDs
     */
    List<File> getImages(List<String> imageList, String documentId, String imagesUrl, String outputPath);

    /**
     * Takes only a documentId, unlike getImages, which also needs image IDs, a URL and an output
     * path.
     */
    List<File> getDownloadedImages(String documentId);

    /**
     * Deletes an INFuse document
     */
    void deleteDocument(String documentId, String infuseUrl, String apikey);

    /**
     * Stores the INFuse document data
     */
    String store(String payload, DTOs.DocumentWithState documentWithState);

    /**
     * Stores an INFuse document update using the related documentId and status
     */
    InfuseDocument store(String documentId, String status);

    /**
     * Deletes a stored INFuse document.
     */
    void delete(InfuseDocument infuseDocument);

    /**
     * Gets the metadata for the given documentId
     */
    Optional<Metadata> getMetadata(String documentId);

    /**
     * Creates a new batch from the given images.
     * If the batch was created sucessfully, returns an entity with the batchId and
     * the success feedback message.
     */
    BatchCreated createBatch(InfuseDocument document, List<File> images, String feedbackToken) throws DocumentSourceException;

    /**
     * Gets a stored INFuse document using the INFuse documentId
     */
    InfuseDocument getDocument(String documentId);

    /**
     * Gets all stored INFuse Documents that are archived or have a batch created
     */
    List<InfuseDocument> getArchivedOrBatchCreated();

    /**
     * Archives a stored INFuse Document
     */
    void archive(InfuseDocument document);

    /**
     * Overload of archive that takes a deleteRemoteDoc flag and returns a boolean, unlike the void
     * archive above.
     */
    boolean archive(InfuseDocument document, boolean deleteRemoteDoc);

    /**
     * Takes the same deleteRemoteDoc flag as archive and also reports its outcome as a boolean.
     */
    boolean moveImagesFolderToSourceDirectory(InfuseDocument document, boolean deleteRemoteDoc);

    /**
     * Cleans up the images folder of an INFuse document
     */
    void cleanupFolder(InfuseDocument infuseDocument);

    /**
     * Sends a success feedback message with the given message and token
     */
    void sendSuccessFeedback(String feedbackMessage, String feedbackToken);

    /**
     * Returns the actual configuration of the current infuseSource
     */
    InfuseSourceConfiguration getInfuseSourceConfiguration();
}
