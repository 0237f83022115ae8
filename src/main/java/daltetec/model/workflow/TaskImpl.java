/*
 * Holds one task's state: a lifecycle state, start and end dates, a submission key, an error
 * summary and detail, and an attempt count, plus an error object that the actor sets. The id,
 * version and key have only getters, so nothing in this class ever assigns them. Every other field
 * is changed only through its setter.
 */
package daltetec.model.workflow;

import java.util.Date;

/**
 * A unit of work an actor does for a process at its step (table WFTasks). Versioned like the
 * process.
 */
public class TaskImpl {

    /**
     * Only the states are declared; this class puts no order on them, so setState accepts a move
     * from any state to any other.
     */
    public enum TaskState {
        CREATED, STARTED, ERROR, SUCCESS, FINISHED
    }

    private long id;
    private int version;
    private String key;
    /**
     * A new task starts as CREATED and stays so until setState changes it.
     */
    private TaskState state = TaskState.CREATED;
    private Date startDate;
    private Date endDate;
    private String submissionKey;
    private String errorSummary;
    private String errorDetail;
    /**
     * Starts at 0 and changes only through setAttempts; the class never counts attempts itself.
     */
    private int attempts;
    // The error of the last attempt, set by the actor; not saved.
    private transient Object error;

    /**
     * The only constructor is protected and takes no arguments, so instances come from subclasses
     * or code in this package.
     */
    protected TaskImpl() {
    }

    public long getId() {
        return id;
    }

    public int getVersion() {
        return version;
    }

    public String getKey() {
        return key;
    }

    public TaskState getState() {
        return state;
    }

    public void setState(TaskState state) {
        this.state = state;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public void setSubmissionKey(String submissionKey) {
        this.submissionKey = submissionKey;
    }

    public Object getError() {
        return error;
    }

    public void setError(Object error) {
        this.error = error;
    }

    public void setErrorSummary(String errorSummary) {
        this.errorSummary = errorSummary;
    }

    public void setErrorDetail(String errorDetail) {
        this.errorDetail = errorDetail;
    }

    public int getAttempts() {
        return attempts;
    }

    public void setAttempts(int attempts) {
        this.attempts = attempts;
    }
}
