/*
 * Holds the data a job carries as a serializable value: name, instance id, default batch priority,
 * the allowed batch statuses and the default status. All fields are set together by the public
 * constructor, and the class offers getters only.
 */
package scanclient.comm;

import java.io.Serializable;
import java.util.List;

/**
 * Summary of a published job, as the server lists it for client components.
 */
public class JobInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private String name;
    private long instanceId;
    private int defaultBatchPriority;
    private List<String> batchStatuses;
    private String defaultBatchStatus;

    /**
     * Leaves every field at its default: null for the name, statuses and default status, and 0 for
     * the id and priority.
     */
    JobInfo() {
    }

    /**
     * The list is stored as given, not copied, so later changes made by the caller show through
     * getBatchStatuses.
     */
    public JobInfo(String name, long instanceId, int defaultBatchPriority, List<String> batchStatuses, String defaultBatchStatus) {
        this.name = name;
        this.instanceId = instanceId;
        this.defaultBatchPriority = defaultBatchPriority;
        this.batchStatuses = batchStatuses;
        this.defaultBatchStatus = defaultBatchStatus;
    }

    public String getName() {
        return name;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public int getDefaultBatchPriority() {
        return defaultBatchPriority;
    }

    /**
     * Returns the stored list itself, so changes made to it change this object.
     */
    public List<String> getBatchStatuses() {
        return batchStatuses;
    }

    public String getDefaultBatchStatus() {
        return defaultBatchStatus;
    }
}
