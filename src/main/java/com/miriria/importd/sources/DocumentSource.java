package com.miriria.importd.sources;

import com.miriria.tc.model.object.ScriptResult;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.ScanProfile;
import scanclient.tc.model.objectimpl.TCContext;

import daltetec.model.RuntimeEnv;
import daltetec.model.workflow.ProcessImpl;
import daltetec.scripting.JobScriptResult;
import daltetec.scripting.ScriptEnvironmentFactory;
import daltetec.scripting.ScriptExecutor;
import daltetec.scripting.ScriptingException;

/**
 * A source of documents run by the import daemon for one configuration: it makes batches of the
 * configuration's job through the {@link ImportEngine}. Items that fail are retried
 * ({@link #retryRecs}); items that cannot be post-processed go to an ignore list kept in
 * {@link #getIgnoreFile()} for {@link DocumentSourceConfiguration#getErrorHistoryDays()} days.
 * <p>
 * The job script runs in hooks, each a JavaScript function that a script may define (the ones it
 * leaves out do nothing): {@code batchCreated(batch)}, {@code preScan(batch, result)},
 * {@code pageArrived(batch, page, result)}, {@code pageScanned(batch, document, page, result)},
 * {@code postScan(batch)}, {@code batchWillClose(batch)}. The nodes are the script model's
 * (com.miriria.tc.model.object); a hook answers by setting values on {@code result}
 * ({@link JobScriptResult.PreScanResult}, {@link ScriptResult}); the server's global script runs
 * before the job script.
 */
public abstract class DocumentSource<C extends DocumentSourceConfiguration> {

	private static final Logger LOG = LogManager.getLogger(DocumentSource.class);

	/** Hooks that do nothing, evaluated before the scripts so these define only what they need. */
	private static final String JOB_SCRIPT_HOOKS = "function batchCreated(batch) {}\n"
			+ "function preScan(batch, result) {}\n"
			+ "function pageArrived(batch, page, result) {}\n"
			+ "function pageScanned(batch, document, page, result) {}\n"
			+ "function postScan(batch) {}\n"
			+ "function batchWillClose(batch) {}\n";

	/** Date and item are separated by a tab on each line of the ignore file. */
	private static final String IGNORE_DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";

	/**
	 * An item that failed, and how many times it failed again after the first time.
	 */
	public static class RetryRec {
		public final String id;
		public int retries;

		public RetryRec(String id) {
			this.id = id;
		}
	}

	/**
	 * A file could not be read or uploaded into the batch transaction.
	 */
	public static class FileUploadException extends Exception {
		private static final long serialVersionUID = 1L;

		public FileUploadException(String message) {
			super(message);
		}

		public FileUploadException(String message, Throwable cause) {
			super(message, cause);
		}

		public FileUploadException(Throwable cause) {
			super(cause);
		}
	}

	private final ImportEngine engine;

	private C configuration;

	/** The items of the ignore list, while loaded (between loadIgnoreInfo and cleanupIgnoreInfo). */
	protected Set<String> ignoreItems = new HashSet<>();

	/** When each item of the ignore list was put there. */
	private final Map<String, Date> ignoreDates = new LinkedHashMap<>();

	protected Map<String, RetryRec> retryRecs = Collections.synchronizedMap(new HashMap<>());

	public DocumentSource(ImportEngine engine) {
		this.engine = engine;
	}

	public abstract void start() throws DocumentSourceException;

	public abstract void stop();

	/**
	 * @return the file of the ignore list
	 */
	protected abstract File getIgnoreFile();

	/**
	 * @return the comment lines ('#') written at the top of the ignore file
	 */
	protected abstract List<String> getIgnoreFileCommentLines();

	public void setConfiguration(C configuration) {
		this.configuration = configuration;
	}

	public C getConfiguration() {
		return configuration;
	}

	public ImportEngine getEngine() {
		return engine;
	}

	/**
	 * Reads the ignore list, leaving out the entries older than the configuration's error history.
	 */
	protected synchronized void loadIgnoreInfo() {
		ignoreItems.clear();
		ignoreDates.clear();
		File file = getIgnoreFile();
		if (!file.isFile()) {
			return;
		}
		long oldest = oldestIgnoreTime();
		SimpleDateFormat fmt = new SimpleDateFormat(IGNORE_DATE_FORMAT);
		try {
			for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
				int tab = line.indexOf('\t');
				if (line.startsWith("#") || tab < 0) {
					continue;
				}
				try {
					Date date = fmt.parse(line.substring(0, tab));
					if (date.getTime() >= oldest) {
						ignoreDates.put(line.substring(tab + 1), date);
					}
				} catch (ParseException ex) {
					LOG.warn("Skipping a malformed line of {}: {}", file, line);
				}
			}
		} catch (IOException ex) {
			LOG.error("Cannot read the ignore file " + file, ex);
		}
		ignoreItems.addAll(ignoreDates.keySet());
	}

	/**
	 * Writes back the ignore list without the entries older than the error history (the file is
	 * deleted when none is left) and releases it from memory.
	 */
	protected synchronized void cleanupIgnoreInfo() {
		long oldest = oldestIgnoreTime();
		ignoreDates.values().removeIf(d -> d.getTime() < oldest);
		writeIgnoreFile();
		ignoreItems.clear();
		ignoreDates.clear();
	}

	/**
	 * Puts an item on the ignore list, so later polls leave it alone.
	 */
	protected synchronized void ignoreItem(String item) {
		LOG.info("Adding {} to the ignore list {}", item, getIgnoreFile());
		ignoreItems.add(item);
		ignoreDates.put(item, new Date());
		writeIgnoreFile();
	}

	private long oldestIgnoreTime() {
		return System.currentTimeMillis() - getConfiguration().getErrorHistoryDays() * 24L * 60L * 60L * 1000L;
	}

	private void writeIgnoreFile() {
		File file = getIgnoreFile();
		try {
			if (ignoreDates.isEmpty()) {
				Files.deleteIfExists(file.toPath());
				return;
			}
			SimpleDateFormat fmt = new SimpleDateFormat(IGNORE_DATE_FORMAT);
			List<String> lines = new ArrayList<>(getIgnoreFileCommentLines());
			ignoreDates.forEach((item, date) -> lines.add(fmt.format(date) + "\t" + item));
			Files.write(file.toPath(), lines, StandardCharsets.UTF_8);
		} catch (IOException ex) {
			LOG.error("Cannot write the ignore file " + file, ex);
		}
	}

	/**
	 * @return the configuration's job (its newest published version)
	 */
	public Job getJob() throws DocumentSourceException {
		long instanceId = getConfiguration().getJobInstanceId();
		Job job;
		try {
			job = engine.getJobByInstanceId(instanceId);
		} catch (ImportException ex) {
			throw new DocumentSourceException("Cannot get the job with instance id " + instanceId, ex);
		}
		if (job == null) {
			throw new DocumentSourceException("No published job with instance id " + instanceId);
		}
		return job;
	}

	/**
	 * @return a new batch of the job, with the configuration's priority
	 */
	public Batch newBatch(Job job) {
		Batch batch = new Batch();
		job.add(batch);
		batch.setPriority(getConfiguration().getBatchPriority());
		return batch;
	}

	/**
	 * @return null: scan profiles are the desktop client's settings, the server keeps none for
	 *         imports
	 */
	public ScanProfile getScanProfile(Job job) {
		return null;
	}

	/**
	 * @return an executor of the job script after the server's global script, or null when there
	 *         is no job script
	 */
	public ScriptExecutor createJobScriptExecutor(String script) throws ImportException {
		if (script == null) {
			return null;
		}
		List<String> scripts = new ArrayList<>();
		scripts.add(JOB_SCRIPT_HOOKS);
		String globalScript = engine.getGlobalScript();
		if (globalScript != null && !globalScript.trim().isEmpty()) {
			scripts.add(globalScript);
		}
		scripts.add(script);
		Map<String, Object> objects = new HashMap<>();
		objects.put("log", LogManager.getLogger("importd.script." + getConfiguration().getName()));
		Set<Class> classes = new HashSet<>();
		classes.add(ScriptResult.ScriptResultConsts.class);
		return new ScriptExecutor(new ScriptEnvironmentFactory(RuntimeEnv.importd, objects, classes).newScriptEnvironment(), scripts);
	}

	public void callJobScriptBatchCreated(ScriptExecutor scriptExec, TCContext ctx, Batch batch) throws ScriptingException {
		scriptExec.callFunction("batchCreated", new Object[] {ctx.getTCNode(batch)});
	}

	public JobScriptResult.PreScanResult callJobScriptPreScan(ScriptExecutor scriptExec, TCContext ctx, Batch batch) throws ScriptingException {
		JobScriptResult.PreScanResult result = new JobScriptResult.PreScanResult();
		scriptExec.callFunction("preScan", new Object[] {ctx.getTCNode(batch), result});
		return result;
	}

	/**
	 * @return the page's separation ([0]) and retention ([1])
	 */
	public ScriptResult.ScriptResultConsts[] callJobScriptPageArrived(ScriptExecutor scriptExec, TCContext ctx, Batch batch, Page page) throws ScriptingException {
		ScriptResult result = new ScriptResult();
		scriptExec.callFunction("pageArrived", new Object[] {ctx.getTCNode(batch), ctx.getTCNode(page), result});
		return new ScriptResult.ScriptResultConsts[] {result.getSeparation(), result.getRetention()};
	}

	/**
	 * @return the operation the script asks for (AbortOp), or null
	 */
	public ScriptResult.ScriptResultConsts callJobScriptPageScanned(ScriptExecutor scriptExec, TCContext ctx, Batch batch, Document doc, Page page) throws ScriptingException {
		ScriptResult result = new ScriptResult();
		scriptExec.callFunction("pageScanned", new Object[] {ctx.getTCNode(batch), ctx.getTCNode(doc), ctx.getTCNode(page), result});
		return result.getOperation();
	}

	public void callJobScriptPostScan(ScriptExecutor scriptExec, TCContext ctx, Batch batch) throws ScriptingException {
		scriptExec.callFunction("postScan", new Object[] {ctx.getTCNode(batch)});
	}

	public void callJobScriptBatchWillClose(ScriptExecutor scriptExec, TCContext ctx, Batch batch) throws ScriptingException {
		scriptExec.callFunction("batchWillClose", new Object[] {ctx.getTCNode(batch)});
	}

	/**
	 * Uploads a file into the batch transaction under the name its page refers to.
	 */
	public void uploadFile(File file, String name, ProcessImpl proc) throws FileUploadException {
		try {
			engine.uploadFile(proc, file, name);
		} catch (ImportException ex) {
			throw new FileUploadException(String.format("Failed to upload %s as %s", file.getAbsolutePath(), name), ex);
		}
	}
}
