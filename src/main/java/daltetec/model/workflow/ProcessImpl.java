/*
 * Holds the saved state of one node's run through a workflow: the current step and its state, who
 * it is assigned to and since when, the lock time, error text, the selected branch, open tasks and
 * the completed steps. Three transient fields hold the open data transaction's working state: the
 * saved node, whether the batch directory was missing, and the file transaction handles. version
 * and workflow have no setters, so outside code can't change them. Several fields, such as
 * priority, the error texts and the session id, can be set from outside but not read back.
 */
package daltetec.model.workflow;

import com.miriria.workflow.Process;
import com.miriria.workflow.Step;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import scanclient.model.WNode;
import scanclient.model.auth.User;
import scanclient.util.FileTransactions;

/**
 * A node's process in a workflow (table WFProcesses). The row is versioned: a change saved by
 * someone else makes this copy stale.
 */
public class ProcessImpl implements Process {

    private long id;
    private int version;
    /**
     * Set only by the public constructor; the protected one leaves it null.
     */
    private WorkflowImpl workflow;
    /**
     * Exposed twice as the same object: getCurrentStep returns it as the interface Step and
     * getStepCurrent as StepImpl.
     */
    private StepImpl stepCurrent;
    private StepState stepState;
    private String assignedActor;
    private User assignedUser;
    private String userSessionId;
    private Timestamp assignedAt;
    private long jobInstanceId;
    private int priority;
    private Date nodeCreateDate;
    private long nodeId;
    private long batchId;
    private long trxId;
    private Date lockedUntil;
    private String errorSummary;
    private String errorDetail;
    /**
     * Only read or cleared in this class; nothing here sets a branch, so it stays null on a new
     * process.
     */
    private BranchingStepImpl.BranchImpl selBranch;
    /**
     * Only the count and clear are exposed; the tasks themselves can't be read or added through
     * this class.
     */
    private Set<TaskImpl> tasks = new HashSet<>();
    /**
     * getStepsCompleted hands out this list itself, so callers append CompletedStepEntry objects
     * directly to it.
     */
    private List<CompletedStepEntry> stepsCompleted = new ArrayList<>();

    // The state of the open data transaction; not saved.
    private transient WNode savedNode;
    /**
     * Has three states: null before the transaction was prepared, then true or false.
     */
    private transient Boolean batchDirDidNotExist;
    /**
     * Null until setFileTrxHandles runs; the list passed in is kept by reference.
     */
    private transient List<FileTransactions.TrxHandle> fileTrxHandles;

    protected ProcessImpl() {
    }

    /**
     * Only the workflow is set; id and version stay 0 and the current step stays null until the
     * setters run.
     */
    public ProcessImpl(WorkflowImpl workflow) {
        this.workflow = workflow;
    }

    @Override
    public long getId() {
        return id;
    }

    /** For the copy sent to a client component (HbHelpers.toDTO), which goes by accessors. */
    private void setId(long id) {
        this.id = id;
    }

    public int getVersion() {
        return version;
    }

    public WorkflowImpl getWorkflowUsed() {
        return workflow;
    }

    @Override
    public Step getCurrentStep() {
        return stepCurrent;
    }

    public StepImpl getStepCurrent() {
        return stepCurrent;
    }

    public void setStepCurrent(StepImpl stepCurrent) {
        this.stepCurrent = stepCurrent;
    }

    public StepState getStepState() {
        return stepState;
    }

    public void setStepState(StepState stepState) {
        this.stepState = stepState;
    }

    public String getAssignedActor() {
        return assignedActor;
    }

    public void setAssignedActor(String assignedActor) {
        this.assignedActor = assignedActor;
    }

    public User getAssignedUser() {
        return assignedUser;
    }

    public void setAssignedUser(User assignedUser) {
        this.assignedUser = assignedUser;
    }

    public void setUserSessionId(String userSessionId) {
        this.userSessionId = userSessionId;
    }

    public Timestamp getAssignedAt() {
        return assignedAt;
    }

    public void setAssignedAt(Timestamp assignedAt) {
        this.assignedAt = assignedAt;
    }

    public void setJobInstanceId(long jobInstanceId) {
        this.jobInstanceId = jobInstanceId;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setNodeCreateDate(Date nodeCreateDate) {
        this.nodeCreateDate = nodeCreateDate;
    }

    @Override
    public long getNodeId() {
        return nodeId;
    }

    public void setNodeId(long nodeId) {
        this.nodeId = nodeId;
    }

    public long getBatchId() {
        return batchId;
    }

    public void setBatchId(long batchId) {
        this.batchId = batchId;
    }

    public long getTrxId() {
        return trxId;
    }

    public void setTrxId(long trxId) {
        this.trxId = trxId;
    }

    public Date getLockedUntil() {
        return lockedUntil;
    }

    public void setLockedUntil(Date lockedUntil) {
        this.lockedUntil = lockedUntil;
    }

    public void setErrorSummary(String errorSummary) {
        this.errorSummary = errorSummary;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public BranchingStepImpl.BranchImpl getSelectedBranch() {
        return selBranch;
    }

    public void clearSelectedBranch() {
        selBranch = null;
    }

    /**
     * Counts the tasks without exposing them, giving 0 on a new process.
     */
    public int getTaskCount() {
        return tasks.size();
    }

    public void clearTasks() {
        tasks.clear();
    }

    public List<CompletedStepEntry> getStepsCompleted() {
        return stepsCompleted;
    }

    public WNode getSavedNode() {
        return savedNode;
    }

    public void setSavedNode(WNode savedNode) {
        this.savedNode = savedNode;
    }

    /**
     * @return whether the batch directory was missing when the data transaction was prepared for
     * commit, or null before that
     */
    public Boolean batchDirDidNotExist() {
        return batchDirDidNotExist;
    }

    public void setBatchDirDidNotExist(Boolean batchDirDidNotExist) {
        this.batchDirDidNotExist = batchDirDidNotExist;
    }

    public List<FileTransactions.TrxHandle> getFileTrxHandles() {
        return fileTrxHandles;
    }

    public void setFileTrxHandles(List<FileTransactions.TrxHandle> fileTrxHandles) {
        this.fileTrxHandles = fileTrxHandles;
    }

    /**
     * A step the process went through: who worked on it, from when to when.
     */
    public static class CompletedStepEntry {
        /**
         * These fields have no accessors, so only this class and ProcessImpl can read them
         * directly.
         */
        private StepImpl step;
        private User user;
        private Timestamp assignedAt;
        private Timestamp endDate;

        protected CompletedStepEntry() {
        }

        public CompletedStepEntry(StepImpl step, User user, Timestamp assignedAt, Timestamp endDate) {
            this.step = step;
            this.user = user;
            this.assignedAt = assignedAt;
            this.endDate = endDate;
        }
    }
}
