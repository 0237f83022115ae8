package scanclient.model;

import com.miriria.tc.model.object.ImageImportOptions;
import com.miriria.tc.model.object.RasterizationImportOptions;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

import scanclient.model.auth.User;
import scanclient.model.index.DynaFieldEvaluator;
import scanclient.model.index.IndexClass;
import scanclient.model.index.RecognitionProfile;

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
    /**
     * The job's script and import settings. The server's Jobs table keeps only the eDoc support, so a
     * job from the server has no script, the default options and no rasterization support.
     */
    private String script;
    private ImageImportOptions imageImportOptions;
    private FileImportOptions fileImportOptions;
    private RasterizationImportOptions rasterizationImportOptions;
    private EmailImportOptions emailImportOptions;
    private boolean pdfsAsImages;
    private boolean msoAsImages;
    private boolean supportEDocs;
    private boolean decryptionAllowed;
    private boolean useFolderLevel;
    private RecognitionProfile recognitionProfile;
    private List<RecognitionProfile> separationProfiles = new ArrayList<>();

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

    public String getScript() {
        return script;
    }

    public ImageImportOptions getImageImportOptions() {
        return imageImportOptions;
    }

    public FileImportOptions getFileImportOptions() {
        return fileImportOptions;
    }

    public RasterizationImportOptions getRasterizationImportOptions() {
        return rasterizationImportOptions;
    }

    public EmailImportOptions getEmailImportOptions() {
        return emailImportOptions;
    }

    public boolean isPdfsAsImages() {
        return pdfsAsImages;
    }

    public boolean isMsoAsImages() {
        return msoAsImages;
    }

    public boolean isSupportEDocs() {
        return supportEDocs;
    }

    private void setSupportEDocs(boolean supportEDocs) {
        this.supportEDocs = supportEDocs;
    }

    public boolean isDecryptionAllowed() {
        return decryptionAllowed;
    }

    /** Documents of the job's batches are kept in folders. */
    public boolean isUseFolderLevel() {
        return useFolderLevel;
    }

    /** The recognition run on every imported page, or null. */
    public RecognitionProfile getRecognitionProfile() {
        return recognitionProfile;
    }

    /** The recognition profiles whose codes separate documents and folders. */
    public Collection<RecognitionProfile> getAllSeparationProfiles() {
        return separationProfiles;
    }

    /**
     * @return the expression with its variables ("${Name}") resolved for the batch
     */
    public String evaluateField(Batch batch, String expression) {
        return new DynaFieldEvaluator().eval(batch, expression, null);
    }

    /**
     * The batch being filled: the last one added to the job, or null.
     */
    public Batch getBatch() {
        return batches.isEmpty() ? null : (Batch) batches.get(batches.size() - 1);
    }

    /**
     * Adds a page at the end of the batch being filled. With separate the page starts a new
     * document (the job's separation makes every page a document of its own, newDoc or not), and
     * with newFolder on a job with folders a new folder too; else it goes into the last document,
     * which is made when there is none.
     *
     * @param notify unused: nothing listens to the batch here
     */
    public void addPage(Page page, boolean separate, boolean newDoc, boolean newFolder, boolean notify) {
        WNode container = getBatch();
        if (useFolderLevel) {
            WNode folder = lastChild(container, Folder.class);
            if (folder == null || separate && newFolder) {
                folder = new Folder();
                container.add(folder);
            }
            container = folder;
        }
        WNode doc = lastChild(container, Document.class);
        if (doc == null || separate) {
            doc = new Document();
            container.add(doc);
        }
        doc.add(page);
    }

    private static WNode lastChild(WNode node, Class<? extends WNode> cls) {
        int n = node.getChildCount();
        return n > 0 && cls.isInstance(node.getChildAt(n - 1)) ? (WNode) node.getChildAt(n - 1) : null;
    }

    // ---- in memory the job is the parent of its batches

    /** The batch joins the job with the job's batch index class, by which the release daemon releases it. */
    public void add(WNode batch) {
        batch.removeFromParent();
        batch.setParent(this);
        batch.setIndexClass(batchIndexClass);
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
