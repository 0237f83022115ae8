package com.miriria.importd.sources;

import java.io.File;

/**
 * The settings of one document source, kept as an XML file (XStream, by field) in the daemon's
 * configuration folder. XStream sets the fields it finds and leaves the others at the JVM
 * default, not at the initial values below (those count for configurations made in code).
 */
public abstract class DocumentSourceConfiguration implements Cloneable {

	/**
	 * What happens to an item (file, e-mail) after its import succeeded, or failed for good.
	 */
	public enum PostProcessItemAction {
		Delete, MoveToDirectory
	}

	private String name;
	private String description;
	private boolean enabled = true;
	private long jobInstanceId;
	private int batchPriority;
	private String batchStatus;

	private PostProcessItemAction successAction = PostProcessItemAction.Delete;
	private String successMoveToFolder;
	private boolean successMovePurgeEnabled;
	private int successMovePurgeHourInterval;

	private PostProcessItemAction failureAction = PostProcessItemAction.MoveToDirectory;
	private String failureMoveToFolder;
	private boolean failureMovePurgeEnabled;
	private int failureMovePurgeHourInterval;

	/** Days an entry stays in the source's ignore list. */
	private int errorHistoryDays = 30;

	/** Failed imports of an item before its failure action runs. */
	private int maxRetries;

	/** The file the configuration was read from; not written back. */
	private transient File confFile;

	/**
	 * @return what identifies the resource the source reads (folder, mailbox, ...); no two loaded
	 *         configurations may share it
	 */
	public abstract String getUniqueResourceId();

	/**
	 * @return the DocumentSource class that runs this configuration
	 */
	public abstract String getDocumentSourceClassName();

	@Override
	public Object clone() {
		try {
			return super.clone();
		} catch (CloneNotSupportedException ex) {
			throw new IllegalStateException(ex);
		}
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

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public long getJobInstanceId() {
		return jobInstanceId;
	}

	public void setJobInstanceId(long jobInstanceId) {
		this.jobInstanceId = jobInstanceId;
	}

	public int getBatchPriority() {
		return batchPriority;
	}

	public void setBatchPriority(int batchPriority) {
		this.batchPriority = batchPriority;
	}

	public String getBatchStatus() {
		return batchStatus;
	}

	public void setBatchStatus(String batchStatus) {
		this.batchStatus = batchStatus;
	}

	public PostProcessItemAction getSuccessAction() {
		return successAction;
	}

	public void setSuccessAction(PostProcessItemAction successAction) {
		this.successAction = successAction;
	}

	public String getSuccessMoveToFolder() {
		return successMoveToFolder;
	}

	public void setSuccessMoveToFolder(String successMoveToFolder) {
		this.successMoveToFolder = successMoveToFolder;
	}

	public boolean isSuccessMovePurgeEnabled() {
		return successMovePurgeEnabled;
	}

	public void setSuccessMovePurgeEnabled(boolean successMovePurgeEnabled) {
		this.successMovePurgeEnabled = successMovePurgeEnabled;
	}

	public int getSuccessMovePurgeHourInterval() {
		return successMovePurgeHourInterval;
	}

	public void setSuccessMovePurgeHourInterval(int successMovePurgeHourInterval) {
		this.successMovePurgeHourInterval = successMovePurgeHourInterval;
	}

	public PostProcessItemAction getFailureAction() {
		return failureAction;
	}

	public void setFailureAction(PostProcessItemAction failureAction) {
		this.failureAction = failureAction;
	}

	public String getFailureMoveToFolder() {
		return failureMoveToFolder;
	}

	public void setFailureMoveToFolder(String failureMoveToFolder) {
		this.failureMoveToFolder = failureMoveToFolder;
	}

	public boolean isFailureMovePurgeEnabled() {
		return failureMovePurgeEnabled;
	}

	public void setFailureMovePurgeEnabled(boolean failureMovePurgeEnabled) {
		this.failureMovePurgeEnabled = failureMovePurgeEnabled;
	}

	public int getFailureMovePurgeHourInterval() {
		return failureMovePurgeHourInterval;
	}

	public void setFailureMovePurgeHourInterval(int failureMovePurgeHourInterval) {
		this.failureMovePurgeHourInterval = failureMovePurgeHourInterval;
	}

	public int getErrorHistoryDays() {
		return errorHistoryDays;
	}

	public void setErrorHistoryDays(int errorHistoryDays) {
		this.errorHistoryDays = errorHistoryDays;
	}

	public int getMaxRetries() {
		return maxRetries;
	}

	public void setMaxRetries(int maxRetries) {
		this.maxRetries = maxRetries;
	}

	public File getConfFile() {
		return confFile;
	}

	public void setConfFile(File confFile) {
		this.confFile = confFile;
	}
}
