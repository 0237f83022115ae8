/*
 * Holds one statistics record: ids of the batch, node, index class, configuration, destination and
 * run, the names stored beside them, start and end dates, and two open lists of extra text and
 * number values. Every field except id has a public setter, while every getter is private. Code
 * outside the class can therefore fill a record but can read it back only by reflection.
 */
package daltetec.model.release;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A statistics record of releasing one item through one release configuration.
 */
public class StatsReleaseItem implements Serializable {
    /**
     * Has no public setter, so it stays 0 on a new record.
     */
    private long id;
    private long batchId;
    private long nodeId;
    private String nodeType;
    private long indexClassId;
    private long releaseConfigId;
    /**
     * Names are stored as plain text beside the ids, so a record holds no reference to a
     * configuration or destination object.
     */
    private String releaseConfigName;
    private int releaseConfigIndex;
    private long releaseDestId;
    private String releaseDestName;
    private String releaseDestClassName;
    private long batchReleaseRunId;
    private String releaseInstanceName;
    /**
     * Dates are kept by reference as given, so changing a Date after setting it changes the
     * record.
     */
    private Date startDate;
    private Date endDate;
    /**
     * Both lists start empty and are replaced, not copied, by their setters; a null list is
     * accepted as is.
     */
    private List<String> stringItems = new ArrayList<>();
    private List<Long> integerItems = new ArrayList<>();

    /**
     * Creates an empty record: every id is 0 and the dates are null until set.
     */
    public StatsReleaseItem() {
    }

    private long getId() { return id; }
    private void setId(long id) { this.id = id; }
    private long getBatchId() { return batchId; }
    public void setBatchId(long batchId) { this.batchId = batchId; }
    private long getNodeId() { return nodeId; }
    public void setNodeId(long nodeId) { this.nodeId = nodeId; }
    private String getNodeType() { return nodeType; }
    public void setNodeType(String nodeType) { this.nodeType = nodeType; }
    private long getIndexClassId() { return indexClassId; }
    public void setIndexClassId(long indexClassId) { this.indexClassId = indexClassId; }
    private long getReleaseConfigId() { return releaseConfigId; }
    public void setReleaseConfigId(long releaseConfigId) { this.releaseConfigId = releaseConfigId; }
    private String getReleaseConfigName() { return releaseConfigName; }
    public void setReleaseConfigName(String releaseConfigName) { this.releaseConfigName = releaseConfigName; }
    private int getReleaseConfigIndex() { return releaseConfigIndex; }
    public void setReleaseConfigIndex(int releaseConfigIndex) { this.releaseConfigIndex = releaseConfigIndex; }
    private long getReleaseDestId() { return releaseDestId; }
    public void setReleaseDestId(long releaseDestId) { this.releaseDestId = releaseDestId; }
    private String getReleaseDestName() { return releaseDestName; }
    public void setReleaseDestName(String releaseDestName) { this.releaseDestName = releaseDestName; }
    private String getReleaseDestClassName() { return releaseDestClassName; }
    public void setReleaseDestClassName(String releaseDestClassName) { this.releaseDestClassName = releaseDestClassName; }
    private long getBatchReleaseRunId() { return batchReleaseRunId; }
    public void setBatchReleaseRunId(long batchReleaseRunId) { this.batchReleaseRunId = batchReleaseRunId; }
    private String getReleaseInstanceName() { return releaseInstanceName; }
    public void setReleaseInstanceName(String releaseInstanceName) { this.releaseInstanceName = releaseInstanceName; }
    private Date getStartDate() { return startDate; }
    public void setStartDate(Date startDate) { this.startDate = startDate; }
    private Date getEndDate() { return endDate; }
    public void setEndDate(Date endDate) { this.endDate = endDate; }
    private List<String> getStringItems() { return stringItems; }
    public void setStringItems(List<String> stringItems) { this.stringItems = stringItems; }
    private List<Long> getIntegerItems() { return integerItems; }
    public void setIntegerItems(List<Long> integerItems) { this.integerItems = integerItems; }
}
