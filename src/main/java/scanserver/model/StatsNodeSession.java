/*
 * Records one document's changes within a client session: its ids, its parent, children added and
 * deleted, whether it was deleted and an invalid field count. The public constructor links the
 * record to its StatsBatchSession both ways, storing the session and appending itself to that
 * session's list. The counters start at zero and are set through setters afterwards.
 */
package scanserver.model;

import java.io.Serializable;

import scanclient.model.Document;
import scanclient.model.WNode;

/**
 * What a client session changed in one document; table StatsNodeSessions.
 */
public class StatsNodeSession implements Serializable {
    private long id;
    private StatsBatchSession batchSession;
    private long nodeId;
    private String nodeUuid;
    private long parentNodeId;
    private int childrenAdded;
    private int childrenDeleted;
    private boolean nodeDeleted;
    private int invalidFieldCount;

    StatsNodeSession() {
    }

    /**
     * Adds itself to the batch session's node records.
     */
    public StatsNodeSession(Document doc, StatsBatchSession batchSession) {
        this.batchSession = batchSession;
        this.nodeId = doc.getId();
        this.nodeUuid = doc.getUuid();
        // A document without a parent gets parentNodeId 0; the parent is cast to WNode to reach
        // its id, so a parent of another type throws ClassCastException.
        this.parentNodeId = doc.getParent() != null ? ((WNode) doc.getParent()).getId() : 0;
        // Appending here makes the record visible to getNodeStatsMappedToNodeUuid; constructing
        // two records for one document adds two entries, and the map keeps the later one.
        batchSession.getNodeStats().add(this);
    }

    private long getId() { return id; }
    private void setId(long id) { this.id = id; }
    private StatsBatchSession getBatchSession() { return batchSession; }
    private void setBatchSession(StatsBatchSession batchSession) { this.batchSession = batchSession; }
    private long getNodeId() { return nodeId; }
    public void setNodeId(long nodeId) { this.nodeId = nodeId; }
    /**
     * Package-private so StatsBatchSession can key its map by node uuid.
     */
    String getNodeUuid() { return nodeUuid; }
    private void setNodeUuid(String nodeUuid) { this.nodeUuid = nodeUuid; }
    private long getParentNodeId() { return parentNodeId; }
    public void setParentNodeId(long parentNodeId) { this.parentNodeId = parentNodeId; }
    private int getChildrenAdded() { return childrenAdded; }
    public void setChildrenAdded(int childrenAdded) { this.childrenAdded = childrenAdded; }
    private int getChildrenDeleted() { return childrenDeleted; }
    public void setChildrenDeleted(int childrenDeleted) { this.childrenDeleted = childrenDeleted; }
    private boolean isNodeDeleted() { return nodeDeleted; }
    public void setNodeDeleted(boolean nodeDeleted) { this.nodeDeleted = nodeDeleted; }
    private int getInvalidFieldCount() { return invalidFieldCount; }
    /**
     * invalidFieldCount has only private accessors, so no public method sets it and it starts at
     * 0.
     */
    private void setInvalidFieldCount(int invalidFieldCount) { this.invalidFieldCount = invalidFieldCount; }
}
