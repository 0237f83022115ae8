package com.miriria.importd.infuse;

import com.miriria.importd.infuse.persist.InfuseDocument;

import java.util.List;

/**
 * The local store of the INFuse documents a source has received, keyed by document id.
 */
public interface IDocumentRepository {

    /**
     * Stores a new document; returns its id.
     */
    String create(InfuseDocument infuseDocument);

    void updateDocument(InfuseDocument infuseDocument);

    /**
     * The stored document, or null when there is none.
     */
    InfuseDocument getById(String documentId);

    void delete(InfuseDocument infuseDocument);

    /**
     * Whether the store can be reached.
     */
    boolean testConnection();

    /**
     * The documents whose status is archived or batch_created.
     */
    List<InfuseDocument> getArchivedOrBatchCreated();
}
