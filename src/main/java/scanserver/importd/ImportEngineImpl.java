/*
 * Adapts the ServerConnector to the import engine interface that the daemon's document sources
 * call. Each job, global script and batch transaction method passes straight through to the
 * connector. A ScanServerException from the connector becomes an ImportException whose message
 * names the operation and that carries the cause. On the server, uploads need a transaction opened
 * by startBatchTransaction, which ends with either commit or rollback. Only getLicense swallows
 * failures, logging them and answering null. The two directories are fixed at construction and
 * only handed out.
 */
package scanserver.importd;

import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Job;

import daltetec.licensing.License;
import daltetec.model.workflow.ProcessImpl;

import scanserver.model.ScanServerException;

/**
 * The import engine of the daemon: the scan server's client API through the logged-in
 * {@link ServerConnector}.
 */
public class ImportEngineImpl implements ImportEngine {

	private static final Logger LOG = LogManager.getLogger(ImportEngineImpl.class);

	/**
	 * Logged-in connection; every server call goes through it.
	 */
	private final ServerConnector srvConn;
	private final File ignoreInfoDirectory;
	private final File permanentFailureDirectory;

	public ImportEngineImpl(ServerConnector srvConn, File ignoreInfoDirectory, File permanentFailureDirectory) {
		this.srvConn = srvConn;
		this.ignoreInfoDirectory = ignoreInfoDirectory;
		this.permanentFailureDirectory = permanentFailureDirectory;
	}

	/**
	 * @return what a batch made by the source records as its last scanner: the source's name on
	 *         this host
	 */
	public static String getLastScannerNameProperty(String sourceName) {
		// For example, a source named "inbox" on host "scan01" gives "inbox@scan01". If the local
		// host name can't be resolved, "localhost" takes its place, so the call never fails.
		String host;
		try {
			host = InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException ex) {
			host = "localhost";
		}
		return sourceName + "@" + host;
	}

	@Override
	public Job getJobByName(String name) throws ImportException {
		try {
			return srvConn.getJobByName(name);
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot get job " + name + ": " + ex.getMessage(), ex);
		}
	}

	@Override
	public Job getJobByInstanceId(long instanceId) throws ImportException {
		try {
			return srvConn.getJobByInstanceId(instanceId);
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot get the job with instance id " + instanceId + ": " + ex.getMessage(), ex);
		}
	}

	@Override
	public String getGlobalScript() throws ImportException {
		try {
			return srvConn.getGlobalScript();
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot get the global script: " + ex.getMessage(), ex);
		}
	}

	@Override
	public ProcessImpl startBatchTransaction(long jobId) throws ImportException {
		try {
			// The returned process carries the id that uploadFile, saveBatchAndCommitTransaction
			// and rollbackBatchTransaction send back to the server.
			return srvConn.startBatchTransaction(jobId);
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot start a batch transaction for job " + jobId + ": " + ex.getMessage(), ex);
		}
	}

	@Override
	public void uploadFile(ProcessImpl process, File file, String fileName) throws ImportException {
		try {
			srvConn.uploadFile(process, file, fileName);
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot upload " + file + ": " + ex.getMessage(), ex);
		}
	}

	@Override
	public long saveBatchAndCommitTransaction(Batch batch, ProcessImpl process) throws ImportException {
		try {
			// Returns the server's id of the saved batch; on failure the server has already rolled
			// the transaction back.
			return srvConn.saveBatchAndCommitTransaction(batch, process);
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot save the batch: " + ex.getMessage(), ex);
		}
	}

	@Override
	public void rollbackBatchTransaction(ProcessImpl process) throws ImportException {
		try {
			// Once the server has ended the transaction, another rollback of the same process
			// fails there and surfaces here as an ImportException.
			srvConn.rollbackBatchTransaction(process);
		} catch (ScanServerException ex) {
			throw new ImportException("Cannot roll back the batch transaction: " + ex.getMessage(), ex);
		}
	}

	/**
	 * @return the server's licence; null when it has none or cannot be asked
	 */
	@Override
	public License getLicense() {
		// Unlike the other calls, a failure is logged at warn level and turned into null, so a
		// missing licence and an unreachable server look the same to the caller.
		try {
			return srvConn.getLicense();
		} catch (ScanServerException ex) {
			LOG.warn("Cannot get the licence from the server: {}", ex.getMessage());
			return null;
		}
	}

	@Override
	public File getIgnoreInfoDirectory() {
		// Handed out as given to the constructor; this class never reads or creates the
		// directories.
		return ignoreInfoDirectory;
	}

	@Override
	public File getPermanentFailureDirectory() {
		return permanentFailureDirectory;
	}
}
