/*
 * JPA entity stored in the infuse table, keyed by document_id, that records an INFUSE document's
 * token, URLs, status and timestamps. It is built either from an incoming DocumentWithState or
 * from just an id and token, and both ways stamp createdAt in epoch milliseconds. Status changes
 * go through setStatus, which also stamps updatedAt, and the four predicates compare status
 * against fixed strings. The InfuseService is transient, so a loaded document has none until
 * setInfuseService attaches one.
 */
package com.miriria.importd.infuse.persist;

import com.miriria.importd.infuse.InfuseService;
import com.miriria.importd.infuse.models.DTOs;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

@Entity
@Table(name = "infuse")
public class InfuseDocument {

    @Id
    @Column(name = "document_id", nullable = false)
    public String documentId;

    @Column(name = "token", length = 2000, nullable = false)
    public String token;

    @Column(name = "status", nullable = false)
    public String status;

    @Column(name = "url", length = 256)
    public String url;

    @Column(name = "urlInternalConnect", length = 256)
    public String urlInternalConnect;

    @Column(name = "infuseUrl", length = 256)
    public String infuseUrl;

    @Column(name = "infuseUrlInternalConnect", length = 256)
    public String infuseUrlInternalConnect;

    @Column(name = "created_at", nullable = false)
    public Long createdAt;

    @Column(name = "updated_at")
    public Long updatedAt;

    /**
     * Not persisted; the incoming-documents servlet sets it on each stored or loaded document
     * before queueing it.
     */
    @Transient
    private InfuseService infuseService;


    /**
     * Copies the token, state and all four URLs; updatedAt stays null until the first setStatus
     * call.
     */
    public InfuseDocument(final String documentId, final DTOs.DocumentWithState documentWithState) {
        this.documentId = documentId;
        this.token = documentWithState.token;
        this.status = documentWithState.state;
        this.url = documentWithState.url;
        this.urlInternalConnect = documentWithState.urlInternalConnect;
        this.infuseUrl = documentWithState.infuseUrl;
        this.infuseUrlInternalConnect = documentWithState.infuseUrlInternalConnect;
        this.createdAt = new Date().getTime();
    }

    /**
     * Starts at status arrived with every URL null.
     */
    public InfuseDocument(final String documentId, final String token) {
        this.documentId = documentId;
        this.token = token;
        this.createdAt = new Date().getTime();
        this.status = "arrived";
    }

    /**
     * No-argument constructor that JPA needs to instantiate the rows it loads.
     */
    public InfuseDocument() {
    }

    public void setStatus(final String status) {
        this.status = status;
        this.updatedAt = new Date().getTime();
    }

    public InfuseService getInfuseService() {
        return infuseService;
    }

    public void setInfuseService(final InfuseService infuseService) {
        this.infuseService = infuseService;
    }

    @Override
    public String toString() {
        // Output includes the token in full.
        return "DocumentStatus{" +
                "  documentId='" + documentId + '\'' +
                ", token='" + token + '\'' +
                ", state=" + status +
                ", url='" + url + '\'' +
                ", urlInternalConnect='" + urlInternalConnect + '\'' +
                ", infuseUrl='" + infuseUrl + '\'' +
                ", infuseUrlInternalConnect='" + infuseUrlInternalConnect + '\'' +
                ", createdAt='" + createdAt + '\'' +
                ", updatedAt='" + updatedAt + '\'' +
                '}';
    }

    /**
     * Each predicate matches one exact status string and throws NullPointerException if status is
     * null.
     */
    public boolean hasBatchCreated() {
        return status.equals("batch_created");
    }

    public boolean isArchived() {
        return status.equals("archived");
    }

    public boolean isMetadataDownloaded() {
        return status.equals("metadata_downloaded");
    }

    public boolean hasImagesDownloaded() {
        return status.equals("images_downloaded");
    }

}
