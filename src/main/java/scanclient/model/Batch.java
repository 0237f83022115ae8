package scanclient.model;

import com.miriria.tc.model.object.IPage;

import java.util.List;
import java.util.Set;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import scanserver.model.StatsBatchSession;

/**
 * The root node of a batch tree; in memory its parent is the job. Table Nodes (ntype 'B') joined
 * with batches(id, jobId).
 */
public class Batch extends WNode {
    private long jobId;
    private String description;
    private String lastScannerName;
    private String createUser;
    /** The node a process works on, set when a node is loaded with its ancestors only. */
    private transient WNode workNode;
    private transient StatsBatchSession statsBatchSession;
    /** The status of the batch among its job's batch statuses. */
    private String status;
    /** Page sides and reader settings of barcode detection while pages are imported. */
    private transient Set<IPage.Side> barcodeDetectionSides;
    private transient List<BarcodeReaderConfiguration> barcodeReaderSettings;

    public Batch() {
    }

    @Override
    protected String getNodeType() {
        return "B";
    }

    /**
     * Added to a job, the batch keeps the job's id, also once it is detached from the job.
     */
    @Override
    public void setParent(MutableTreeNode newParent) {
        super.setParent(newParent);
        if (newParent instanceof Job) {
            jobId = ((Job) newParent).getId();
        }
    }

    @Override
    public Job getJob() {
        TreeNode p = getParent();
        return p instanceof Job ? (Job) p : null;
    }

    /**
     * The id of the job: of the job in memory when there is one, else the stored one.
     */
    public long getJobId() {
        Job job = getJob();
        return job != null ? job.getId() : jobId;
    }

    private void setJobId(long jobId) {
        this.jobId = jobId;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getLastScannerName() {
        return lastScannerName;
    }

    public void setLastScannerName(String lastScannerName) {
        this.lastScannerName = lastScannerName;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    /**
     * A batch not saved yet has no id.
     */
    public boolean isNewBatch() {
        return getId() == 0;
    }

    public void setWorkNode(WNode workNode) {
        this.workNode = workNode;
    }

    public boolean hasStatsBatchSession() {
        return statsBatchSession != null;
    }

    public StatsBatchSession getStatsBatchSession() {
        return statsBatchSession;
    }

    public void setStatsBatchSession(StatsBatchSession statsBatchSession) {
        this.statsBatchSession = statsBatchSession;
    }

    /**
     * Drops the audit (statistics session) data collected on the batch.
     */
    public void clearAuditInfo() {
        statsBatchSession = null;
    }

    /**
     * A name for the file of a new page, unique in the batch directory.
     */
    public String getNextPageFileName() {
        return UuidUtil.generateUuid();
    }

    /**
     * A batch without a priority gets its job's default priority.
     */
    public void assignDefaultPriorityIfNeeded() {
        if (getPriority() <= 0 && getJob() != null) {
            setPriority(getJob().getDefaultBatchPriority());
        }
    }

    /**
     * A batch without a status gets its job's default status.
     */
    public void assignDefaultStatusIfNeeded() {
        if ((status == null || status.isEmpty()) && getJob() != null) {
            status = getJob().getDefaultBatchStatus();
        }
    }

    public void setBarcodeDetectionSides(Set<IPage.Side> barcodeDetectionSides) {
        this.barcodeDetectionSides = barcodeDetectionSides;
    }

    public Set<IPage.Side> getBarcodeDetectionSides() {
        return barcodeDetectionSides;
    }

    public void setBarcodeReaderSettings(List<BarcodeReaderConfiguration> barcodeReaderSettings) {
        this.barcodeReaderSettings = barcodeReaderSettings;
    }

    public List<BarcodeReaderConfiguration> getBarcodeReaderSettings() {
        return barcodeReaderSettings;
    }
}
