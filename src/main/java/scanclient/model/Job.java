package scanclient.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import scanclient.model.auth.User;
import scanclient.model.index.IndexClass;

import daltetec.model.workflow.WorkflowImpl;

/**
 * A job: the template batches are made from, with its workflow and the index class of its
 * batches. Entity name "JobTpl", table Jobs. A published job is a copy of the template that
 * shares its instance id. In memory the job is the parent of the batches added to it.
 */
public class Job implements MutableTreeNode, Serializable {
    private long id;
    private long instanceId;
    private String name;
    private String description;
    private WorkflowImpl workflow;
    private int defaultBatchPriority;
    /** The statuses a batch of the job can have, and the one a new batch gets. */
    private List<String> batchStatuses = new ArrayList<>();
    private String defaultBatchStatus;
    private boolean published;
    private Date lastModified;
    private Date lastPublished;
    private User createdBy;
    private IndexClass batchIndexClass = new IndexClass("Batch");
    /** The release daemon the job's batches are reserved for; null for any. */
    private Long releaseInstanceId;
    private List<WNode> batches = new ArrayList<>();

    public Job() {
    }

    /**
     * A job for the standalone (desktop) installation, with an empty batch index class.
     */
    public static Job createJobForStandalone() {
        Job job = new Job();
        job.setDefaultBatchPriority(5);
        return job;
    }

    public long getId() {
        return id;
    }

    private void setId(long id) {
        this.id = id;
    }

    public long getInstanceId() {
        return instanceId;
    }

    public void setInstanceId(long instanceId) {
        this.instanceId = instanceId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public WorkflowImpl getWorkflow() {
        return workflow;
    }

    public void setWorkflow(WorkflowImpl workflow) {
        this.workflow = workflow;
    }

    public int getDefaultBatchPriority() {
        return defaultBatchPriority;
    }

    public void setDefaultBatchPriority(int defaultBatchPriority) {
        this.defaultBatchPriority = defaultBatchPriority;
    }

    public List<String> getBatchStatuses() {
        return batchStatuses;
    }

    private void setBatchStatuses(List<String> batchStatuses) {
        this.batchStatuses = batchStatuses;
    }

    public String getDefaultBatchStatus() {
        return defaultBatchStatus;
    }

    private void setDefaultBatchStatus(String defaultBatchStatus) {
        this.defaultBatchStatus = defaultBatchStatus;
    }

    public boolean isPublished() {
        return published;
    }

    public void setPublished(boolean published) {
        this.published = published;
    }

    public Date getLastModified() {
        return lastModified;
    }

    public void setLastModified(Date lastModified) {
        this.lastModified = lastModified;
    }

    public Date getLastPublished() {
        return lastPublished;
    }

    public void setLastPublished(Date lastPublished) {
        this.lastPublished = lastPublished;
    }

    public User getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(User createdBy) {
        this.createdBy = createdBy;
    }

    public IndexClass getBatchIndexClass() {
        return batchIndexClass;
    }

    private void setBatchIndexClass(IndexClass batchIndexClass) {
        this.batchIndexClass = batchIndexClass;
    }

    private Long getReleaseInstanceId() {
        return releaseInstanceId;
    }

    private void setReleaseInstanceId(Long releaseInstanceId) {
        this.releaseInstanceId = releaseInstanceId;
    }

    // ---- in memory the job is the parent of its batches

    public void add(WNode batch) {
        batch.removeFromParent();
        batch.setParent(this);
        batches.add(batch);
    }

    @Override
    public void insert(MutableTreeNode child, int index) {
        child.removeFromParent();
        child.setParent(this);
        batches.add(index, (WNode) child);
    }

    @Override
    public void remove(int index) {
        batches.remove(index).setParent(null);
    }

    @Override
    public void remove(MutableTreeNode node) {
        if (batches.remove(node)) {
            node.setParent(null);
        }
    }

    @Override
    public void setUserObject(Object object) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeFromParent() {
    }

    /**
     * A job is a root: only null is accepted.
     */
    @Override
    public void setParent(MutableTreeNode newParent) {
        if (newParent != null) {
            throw new UnsupportedOperationException("A job is a root");
        }
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        return batches.get(childIndex);
    }

    @Override
    public int getChildCount() {
        return batches.size();
    }

    @Override
    public TreeNode getParent() {
        return null;
    }

    @Override
    public int getIndex(TreeNode node) {
        return batches.indexOf(node);
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public boolean isLeaf() {
        return batches.isEmpty();
    }

    @Override
    public Enumeration<? extends TreeNode> children() {
        return Collections.enumeration(new ArrayList<>(batches));
    }
}
