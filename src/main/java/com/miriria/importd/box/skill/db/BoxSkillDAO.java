/*
 * A Hibernate entity stored in table box_skill. SkillWorker selects rows by downloadPath and
 * status, and BoxFileFetcher changes status, retryCount, lastRetryTimestamp and downloadPath
 * through the only setters. Every other field is fixed by the constructor or by loading from the
 * database.
 */
package com.miriria.importd.box.skill.db;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One Box Skill invocation: the file it is about, the tokens to read it and write its metadata,
 * where it was downloaded to, and how far its import came.
 */
@Entity
@Table(name = "box_skill")
public class BoxSkillDAO {

    /**
     * PENDING: invoked, not downloaded; DOWNLOADED: on disk, no batch yet; RETRYING: a download or
     * batch failed and is tried again; DONE: batch created; FAILED: given up.
     */
    public enum Status { PENDING, DOWNLOADED, RETRYING, DONE, FAILED }

    /**
     * Assigned by the database's identity column when the row is inserted, so it is 0 on a new
     * object until it is saved.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    @Column(name = "id")
    private int id;

    @Column(name = "skill_id")
    private String skillId;

    @Column(name = "invocation_id")
    private String invocationId;

    /**
     * Goes into both the download URL and the local file name, so it must be present.
     */
    @Column(name = "file_id", nullable = false)
    private String fileId;

    @Column(name = "parent_id")
    private String parentId;

    /**
     * May include directories; the fetcher keeps only the last part of the name.
     */
    @Column(name = "filename", length = 1024)
    private String filename;

    /**
     * Sent as the bearer token on the content download.
     */
    @Column(name = "access_token", length = 2000)
    private String accessToken;

    @Column(name = "write_access_token", length = 2000)
    private String writeAccessToken;

    @Column(name = "created_at", nullable = false)
    private long created;

    @Column(name = "expires_at", nullable = false)
    private long expiresAt;

    /**
     * Stored by constant name, so renaming a constant leaves existing rows unreadable.
     */
    @Enumerated(EnumType.STRING)
    @Column(name = "status", nullable = false)
    private Status status;

    /**
     * Milliseconds since the epoch, taken from currentTimeMillis. SkillWorker picks a RETRYING
     * skill tried at t again once t is earlier than now minus 30000.
     */
    @Column(name = "last_retry_ts", nullable = false)
    private long lastRetryTimestamp;

    /**
     * Counts download failures since the last success; reaching 3 makes the skill FAILED.
     */
    @Column(name = "retry_count", nullable = false)
    private int retryCount;

    /**
     * Null until the download succeeds. SkillWorker uses null or not null to decide whether the
     * fetcher or the batcher takes the skill.
     */
    @Column(name = "download_path", length = 2000)
    private String downloadPath;

    /**
     * Used by Hibernate to build instances from rows.
     */
    public BoxSkillDAO() {
    }

    /**
     * Leaves id for the database to assign on save, and leaves downloadPath null so the new skill
     * counts as not yet downloaded.
     */
    public BoxSkillDAO(String skillId, String invocationId, String fileId, String parentId, String filename,
            String accessToken, String writeAccessToken, long created, long expiresAt, Status status,
            long lastRetryTimestamp, int retryCount) {
        this.skillId = skillId;
        this.invocationId = invocationId;
        this.fileId = fileId;
        this.parentId = parentId;
        this.filename = filename;
        this.accessToken = accessToken;
        this.writeAccessToken = writeAccessToken;
        this.created = created;
        this.expiresAt = expiresAt;
        this.status = status;
        this.lastRetryTimestamp = lastRetryTimestamp;
        this.retryCount = retryCount;
    }

    public int getId() {
        return id;
    }

    public String getFileId() {
        return fileId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getFilename() {
        return filename;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public String getWriteAccessToken() {
        return writeAccessToken;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public long getLastRetryTimestamp() {
        return lastRetryTimestamp;
    }

    public void setLastRetryTimestamp(long lastRetryTimestamp) {
        this.lastRetryTimestamp = lastRetryTimestamp;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public void setDownloadPath(String downloadPath) {
        this.downloadPath = downloadPath;
    }
}
