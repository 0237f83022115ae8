package com.miriria.importd.sources;

import java.io.File;

import scanclient.model.Batch;
import scanclient.model.Job;

import daltetec.licensing.License;
import daltetec.model.workflow.ProcessImpl;

/**
 * What the document sources need of the scan server: jobs, batch transactions (a batch is saved
 * with the files uploaded into its transaction) and the licence, plus the daemon's folders.
 */
public interface ImportEngine {

	Job getJobByName(String name) throws ImportException;

	Job getJobByInstanceId(long instanceId) throws ImportException;

	/**
	 * @return the script that runs before each job script, or null when the server has none
	 */
	String getGlobalScript() throws ImportException;

	ProcessImpl startBatchTransaction(long jobId) throws ImportException;

	void uploadFile(ProcessImpl process, File file, String fileName) throws ImportException;

	/**
	 * @return the id of the saved batch
	 */
	long saveBatchAndCommitTransaction(Batch batch, ProcessImpl process) throws ImportException;

	void rollbackBatchTransaction(ProcessImpl process) throws ImportException;

	/**
	 * @return the server's licence, or null when it has none
	 */
	License getLicense();

	File getIgnoreInfoDirectory();

	File getPermanentFailureDirectory();
}
