/*
 * Holds one statistics row for a batch or a node in it, with ids, counts, indexing tallies, the
 * audit session and start and end times. updateStats fills ids, counts, session and dates from the
 * live batch tree, while version, reason, user, session id, mode, queue and release run are set
 * separately through setters. clone gives a copy with its id reset to zero.
 */
package scanserver.model;

import java.io.Serializable;
import java.util.Date;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.WNode;

/**
 * A statistics record of a batch (or of a node of it) at the end of a step: counts, mode, queue,
 * user and time. Table StatsBatch; version numbers the whole-batch records of a batch.
 */
public class StatsBatch implements Serializable, Cloneable {
    private long id;
    private long batchId;
    private long nodeId;
    private String nodeUuid;
    private int version;
    private String reason;
    private long userId;
    private String sessionId;
    private String mode;
    private String queue;
    private int fldCount;
    private int docCount;
    private int pageCount;
    private int indexedBatchCount;
    private int indexedFldCount;
    private int indexedDocCount;
    private boolean deleted;
    private Date startDate;
    private Date endDate;
    private long batchReleaseRunId;
    /**
     * Not copied: updateStats stores the batch's own session object, and clone shares it with the
     * original.
     */
    private StatsBatchSession statsBatchSession;

    public StatsBatch() {
    }

    /**
     * Takes the ids and counts from the node, the audit session from the batch; the record ends
     * now. The pre-session data is not needed for the counts.
     */
    public void updateStats(Batch batch, WNode node, Date start, StatsBatchPreSessionData snpsData) {
        // batchId comes from the batch while nodeId and nodeUuid come from the node, so the node
        // recorded can differ from the batch.
        this.batchId = batch.getId();
        this.nodeId = node.getId();
        this.nodeUuid = node.getUuid();
        int folders = 0;
        int indexedFolders = 0;
        int indexedDocs = 0;
        // Only folders and the indexed tallies come from this walk; a descendant that is neither
        // Folder nor Document adds nothing, and document and page counts come from the node's own
        // totals below.
        for (WNode n : node.getAllDescendants()) {
            if (n instanceof Folder) {
                folders++;
                // A folder or document counts as indexed when it has any index class at all.
                indexedFolders += n.getIndexClass() != null ? 1 : 0;
            } else if (n instanceof Document) {
                indexedDocs += n.getIndexClass() != null ? 1 : 0;
            }
        }
        this.fldCount = folders;
        // docCount is not derived from the loop, so it need not match the documents the loop
        // visited.
        this.docCount = node.getDocumentCount();
        this.pageCount = node.getPageCount();
        // The batch adds 0 or 1 here depending only on its own index class, whichever node was
        // passed.
        this.indexedBatchCount = batch.getIndexClass() != null ? 1 : 0;
        this.indexedFldCount = indexedFolders;
        this.indexedDocCount = indexedDocs;
        this.statsBatchSession = batch.getStatsBatchSession();
        this.startDate = start;
        // The end time is the moment of the call, so calling updateStats again moves it forward;
        // start is stored as given, even if null.
        this.endDate = new Date();
    }

    /**
     * A copy that is saved as a new record.
     */
    @Override
    public Object clone() {
        try {
            // super.clone copies every field shallowly, so the copy shares statsBatchSession and
            // both Date objects with the original.
            StatsBatch sb = (StatsBatch) super.clone();
            // Resetting id to 0 keeps the copy from carrying the original's id.
            sb.id = 0;
            return sb;
        } catch (CloneNotSupportedException ex) {
            // Cannot occur because the class implements Cloneable; wrapping it as unchecked lets
            // clone declare no checked exception.
            throw new IllegalStateException(ex);
        }
    }

    /**
     * Outside code can read only id, batchId, nodeId, version, reason and mode; most other fields
     * are written through public setters but read back only privately.
     */
    public long getId() { return id; }
    private void setId(long id) { this.id = id; }
    public long getBatchId() { return batchId; }
    private void setBatchId(long batchId) { this.batchId = batchId; }
    public long getNodeId() { return nodeId; }
    public void setNodeId(long nodeId) { this.nodeId = nodeId; }
    private String getNodeUuid() { return nodeUuid; }
    public void setNodeUuid(String nodeUuid) { this.nodeUuid = nodeUuid; }
    public int getVersion() { return version; }
    public void setVersion(int version) { this.version = version; }
    public String getReason() { return reason; }
    public void setReason(String reason) { this.reason = reason; }
    private long getUserId() { return userId; }
    public void setUserId(long userId) { this.userId = userId; }
    private String getSessionId() { return sessionId; }
    public void setSessionId(String sessionId) { this.sessionId = sessionId; }
    public String getMode() { return mode; }
    public void setMode(String mode) { this.mode = mode; }
    private String getQueue() { return queue; }
    public void setQueue(String queue) { this.queue = queue; }
    private int getFldCount() { return fldCount; }
    public void setFldCount(int fldCount) { this.fldCount = fldCount; }
    private int getDocCount() { return docCount; }
    public void setDocCount(int docCount) { this.docCount = docCount; }
    private int getPageCount() { return pageCount; }
    public void setPageCount(int pageCount) { this.pageCount = pageCount; }
    private int getIndexedBatchCount() { return indexedBatchCount; }
    public void setIndexedBatchCount(int indexedBatchCount) { this.indexedBatchCount = indexedBatchCount; }
    private int getIndexedFldCount() { return indexedFldCount; }
    public void setIndexedFldCount(int indexedFldCount) { this.indexedFldCount = indexedFldCount; }
    private int getIndexedDocCount() { return indexedDocCount; }
    public void setIndexedDocCount(int indexedDocCount) { this.indexedDocCount = indexedDocCount; }
    private boolean isDeleted() { return deleted; }
    public void setDeleted(boolean deleted) { this.deleted = deleted; }
    private Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    private Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    private long getBatchReleaseRunId() { return batchReleaseRunId; }
    public void setBatchReleaseRunId(long batchReleaseRunId) { this.batchReleaseRunId = batchReleaseRunId; }
    private StatsBatchSession getStatsBatchSession() { return statsBatchSession; }
    public void setStatsBatchSession(StatsBatchSession statsBatchSession) { this.statsBatchSession = statsBatchSession; }
}
