/*
 * Each method does one unit of work through HibernateUtil.doWork, with a label naming the
 * operation and the document id. Only testConnection catches failures; every other method passes
 * doWork's exceptions on to its caller.
 */
package com.miriria.importd.infuse.persist;

import com.miriria.importd.infuse.IDocumentRepository;
import com.miriria.importd.persist.HibernateUtil;

import java.util.Arrays;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The INFuse documents in the source's local H2 database (table infuse).
 */
public class H2DocumentRepository implements IDocumentRepository {

    private static final Logger LOG = Logger.getLogger(H2DocumentRepository.class);

    @Override
    public String create(InfuseDocument infuseDocument) {
        // save returns the generated identifier; the cast holds only while InfuseDocument's id is
        // a String.
        return HibernateUtil.doWork(session -> (String) session.save(infuseDocument),
                "create document " + infuseDocument.documentId);
    }

    @Override
    public void updateDocument(InfuseDocument infuseDocument) {
        HibernateUtil.doWork(session -> {
            session.update(infuseDocument);
            return null;
        }, "update document " + infuseDocument.documentId);
    }

    @Override
    public InfuseDocument getById(String documentId) {
        // Hibernate's get returns null when there is no row with that id, which gives the null the
        // interface describes.
        return HibernateUtil.doWork(session -> session.get(InfuseDocument.class, documentId),
                "get document " + documentId);
    }

    @Override
    public void delete(InfuseDocument infuseDocument) {
        HibernateUtil.doWork(session -> {
            session.delete(infuseDocument);
            return null;
        }, "delete document " + infuseDocument.documentId);
    }

    @Override
    public boolean testConnection() {
        try {
            // isValid waits at most 5 seconds.
            return HibernateUtil.doWork(session -> session.doReturningWork(connection -> connection.isValid(5)),
                    "test connection");
        } catch (RuntimeException e) {
            // Any runtime failure is logged and reported as false, so callers never get an
            // exception from this method.
            LOG.error("The local database cannot be reached", e);
            return false;
        }
    }

    @Override
    public List<InfuseDocument> getArchivedOrBatchCreated() {
        // The statuses are compared as exact strings, so a stored "Archived" would not match.
        return HibernateUtil.doWork(session -> session
                .createQuery("from InfuseDocument where status in (:statuses)", InfuseDocument.class)
                .setParameterList("statuses", Arrays.asList("archived", "batch_created"))
                .list(), "get archived or batch created documents");
    }
}
