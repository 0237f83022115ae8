/*
 * Polls a watched directory and turns items that are old enough into batches, each inside its own
 * engine transaction. start() copies the batch and document creation methods and the per-batch
 * limit into fields, so it has to run before poll(). poll() asks findNextBatchDir for the next
 * Directory, which holds either files or sub-directories depending on the configured methods. It
 * then builds a Batch from that Directory, runs the job script hooks around the build, and either
 * saves and commits the batch or rolls it back. Directories that fail during one poll go into a
 * set that the search skips for the rest of that poll, so the loop can move on to the next
 * directory.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource;
import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.ImportException;
import com.miriria.tc.model.object.BarcodeType;
import com.miriria.tc.model.object.RecognitionEngine;
import com.miriria.tc.model.object.ScriptResult;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.BarcodeReaderConfiguration;
import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.ScanProfile;
import scanclient.model.WNode;
import scanclient.model.index.BarcodeRecognitionProfile;
import scanclient.model.index.PatchCodeRecognitionProfile;
import scanclient.model.index.RecognitionProfile;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.Holder;
import scanclient.util.StringUtils;

import daltetec.model.RuntimeEnv;
import daltetec.model.workflow.ProcessImpl;
import daltetec.scripting.JobScriptResult;
import daltetec.scripting.ScriptExecutor;

import scanserver.importd.ImportEngineImpl;

public class FileSystemDocumentSource extends BaseFileSystemDocumentSource<FileSystemDocumentSourceConfiguration> {

	private static final Logger LOG = LogManager.getLogger(FileSystemDocumentSource.class);

	/**
	 * Set only in start(). While null, findNextBatchDir finds no matching batch method and throws
	 * its "Unknown value" RuntimeException.
	 */
	private FileSystemDocumentSourceConfiguration.BatchCreationMethod batchCreationMethod;
	private FileSystemDocumentSourceConfiguration.DocumentCreationMethod documentCreationMethod;

	private long jobInstanceId;
	/**
	 * Counts files in the per-file modes and documents in the sub-directory mode; only values
	 * above zero set a limit. For example, with 3 the loop stops right after the third file
	 * uploads successfully, because failed files do not raise the count.
	 */
	private int maxFilesOrDocsPerBatch;

	public FileSystemDocumentSource(ImportEngine engine) {
		super(engine);
	}

	/**
	 * Copies the configuration into fields once, so later changes to the configuration object are
	 * not seen by poll() until start() runs again.
	 */
	@Override
	public void start() throws DocumentSourceException {
		LOG.info("Starting...");
		super.start();

		final FileSystemDocumentSourceConfiguration config = getConfiguration();

		batchCreationMethod = config.getBatchCreationMethod();
		LOG.info("Batch creation method: " + batchCreationMethod);

		documentCreationMethod = config.getDocumentCreationMethod();
		LOG.info("Document creation method: " + documentCreationMethod);

		jobInstanceId = config.getJobInstanceId();
		LOG.info("Job template ID: " + jobInstanceId);

		maxFilesOrDocsPerBatch = config.getMaxFilesOrDocsPerBatch();
		LOG.info("Max files/documents per batch: " + maxFilesOrDocsPerBatch);

		LOG.info("When file fails: {}", config.isContinueOnError() ? "continue batch creation with successful files" : "abort batch creation");

		LOG.info("Started");
	}

	/**
	 * Holds nothing between polls: poll() releases its script executor and ignore info itself in
	 * finally blocks.
	 */
	@Override
	public void stop() {
		// no-op
	}

	@Override
	public void poll() throws DocumentSourceException {
		// Must run before the search, because findDocumentDirs checks ignoreItems for names
		// directly under the watch directory.
		loadIgnoreInfo();

		// Created anew on every poll, so a sub-directory that failed here is tried again on the
		// next poll if it is still in place.
		final Set<File> failedDirs = new HashSet<File>();
		Directory batchDir = findNextBatchDir(failedDirs);
		if (batchDir == null) {
			LOG.trace("Nothing to import");
			return;
		}

		final Job job = getJob();
		LOG.info(String.format("Using Job %s (ID = %d)", job.getName(), job.getId()));
		
		final boolean continueOnError = getConfiguration().isContinueOnError();
		// When the whole watch directory makes one batch, a failing file is handled and skipped
		// instead of aborting the batch, whatever continueOnError says.
		final boolean oneBatch = batchCreationMethod == FileSystemDocumentSourceConfiguration.BatchCreationMethod.OneWithAllContents;

		// A blank or whitespace-only script counts as no script, which skips every hook call
		// below.
		final String jobScript = job.getScript() != null && !job.getScript().trim().isEmpty() ? job.getScript() : null;
		final ScanProfile scanProfile = getScanProfile(job);
		
		try {
			do {
				final long trxStart = System.currentTimeMillis();
				ProcessImpl proc = null;

				try {
					LOG.debug("Processing directory {}, modified=[{}], with {} sub-directories and {} files",
							batchDir.actualDir.getAbsolutePath(), new Date(batchDir.actualDir.lastModified()),
							batchDir.subDirs.size(), batchDir.files.size());

					// One transaction per batch directory: it is committed by
					// saveBatchAndCommitTransaction, or rolled back when the batch has no pages or
					// an exception reaches the outer catch.
					proc = getEngine().startBatchTransaction(job.getId());
					if (LOG.isDebugEnabled()) {
						LOG.debug(String.format("Started TRX %d in process %d", proc.getTrxId(), proc.getId()));
					}

					// Files are post-processed only after the batch has been saved or rolled back,
					// so an exception before then leaves successfully uploaded files where they
					// are.
					List<File> postProcessItems = new ArrayList<File>();

					// create the Batch
					final Batch batch = newBatch(job);

					final Map<String, String> batchProperties = new HashMap<String, String>();
					
					batchProperties.put("sys.importd.source.name", getConfiguration().getName());
					batchProperties.put("sys.importd.source.type", "filesystem");
					
					batchProperties.put("sys.importd.filesystem.dir", getConfiguration().getWatchDirectory());
					batchProperties.put("sys.importd.filesystem.pattern", getConfiguration().getFileMask());
					
					batch.addProperties(batchProperties);
					
					// The WNode where Document objects will be attached to
					// By default it is the Batch, it will be replaced with
					// a Folder later on if appropriate
					WNode container = batch;

					// if not performing document separation and the Job says so,
					// we also create & use the Folder node
					if (documentCreationMethod != FileSystemDocumentSourceConfiguration.DocumentCreationMethod.UseJobSeparationDefinition) {
						// Outside job separation, documents are attached directly under container.
						// Any children that newBatch created are dropped first, and a single
						// Folder becomes the container when the job uses a folder level.
						batch.removeAllChildren();
						if (job.isUseFolderLevel()) {
							Folder folder = new Folder();
							container = folder;
							batch.add(folder);
						}
					}

					// tcctx is the read-write context handed to every job script hook. scriptExec
					// may be null, which is why the finally block checks it before calling
					// dispose.
					final TCContext tcctx = new TCContext.TCRWContext(batch, RuntimeEnv.importd);
					final ScriptExecutor scriptExec = createJobScriptExecutor(jobScript);

					try {
						// call the Job Script's batchCreated()
						if (jobScript != null) {
							callJobScriptBatchCreated(scriptExec, tcctx, batch);
						}

						// A set, so a profile that the job lists both as its recognition profile
						// and as a separation profile is added once.
						Set<RecognitionProfile> barcodeProfiles = new HashSet<RecognitionProfile>();
						if (job.getRecognitionProfile() != null) {
							barcodeProfiles.add(job.getRecognitionProfile());
						}
						List<BarcodeReaderConfiguration> barcodeConfigs = new ArrayList<BarcodeReaderConfiguration>();

						// call the Job Script's preScan()
						if (jobScript != null) {
							final JobScriptResult.PreScanResult jsPreScan = callJobScriptPreScan(scriptExec, tcctx, batch);
							final boolean doAbort = jsPreScan.isAbortOp();
							if (doAbort) {
								// This is thrown before any file is read. The outer catch rolls
								// the transaction back and rethrows, which ends the whole poll.
								throw new DocumentSourceException("Job script preScan instructed abort");
							}

							// Barcode types that the script asks to detect while scanning become
							// generated profiles added to the same set that uploadPages receives.
							addScanTimeBarcodeDetection(jsPreScan.getDetectBarcodeTypesWhileScanning(), barcodeProfiles);
							barcodeConfigs.addAll(jsPreScan.getBarcodeReaderSettings());
						}

						if (!barcodeConfigs.isEmpty()) {
							batch.setBarcodeReaderSettings(barcodeConfigs);
						}
						
						boolean abort;
						try {
							if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.UseJobSeparationDefinition) {
								barcodeProfiles.addAll(job.getAllSeparationProfiles());

								int fileCount = 0;
								PAGE_LOOP: for (File docFile : batchDir.files) {
									abort = false;
									try {
										final List<ScriptResult.ScriptResultConsts> splitFlags = new ArrayList<ScriptResult.ScriptResultConsts>();

										// No document is passed, so the pages come back unattached
										// and addPage places them. splitFlags is filled by the
										// call and is read by page index below.
										final List<Page> pages = uploadPages(tcctx, batch, null, null, proc, docFile, -1, "", splitFlags, null,
												barcodeProfiles, barcodeConfigs, scriptExec, false, scanProfile);

										for (int i = 0; i < pages.size(); i++) {
											Page page = pages.get(i);
											try {
												ScriptResult.ScriptResultConsts splitFlag = splitFlags.get(i);

												// by default (if the Job script does not set anything) we
												// split before every Page, and make every split to start
												// a new Document. 
												boolean forceSplitDoc = splitFlag == ScriptResult.ScriptResultConsts.SepNewDoc;
												// For example, a page flagged SepNone is added with
												// separation turned off. SepNewDoc and SepNewFolder
												// set the matching force flag, and any other value
												// leaves both force flags false.
												boolean forceSplitFolder = splitFlag == ScriptResult.ScriptResultConsts.SepNewFolder;
												boolean noSeparation = splitFlag == ScriptResult.ScriptResultConsts.SepNone;

												if (LOG.isDebugEnabled()) {
													LOG.debug(String.format("Page %d/%d: splitFlag = %s, forceSplitDoc = %s, forceSplitFolder = %s, noSeparation = %s", i+1, pages.size(), splitFlag, forceSplitDoc, forceSplitFolder, noSeparation));
												}

												// add the Page, separating as the split flag says
												batch.getJob().addPage(page, !noSeparation, forceSplitDoc, forceSplitFolder, true);

												// call the Job Script's pageScanned()
												if (!abort && jobScript != null) {
													LOG.debug("Calling Job script function pageScanned");
													// The cast assumes addPage hung the page under a
													// Document. Once the script returns AbortOp, the
													// remaining pages of this file are still added but
													// get no pageScanned call, and the file loop stops
													// after this file.
													final ScriptResult.ScriptResultConsts jsAbort = callJobScriptPageScanned(scriptExec, tcctx, batch, (Document) page.getParent(), page);
													if (LOG.isDebugEnabled()) {
														LOG.debug(String.format("pageScanned: %s", jsAbort != null ? jsAbort.name() : null));
													}

													abort = jsAbort == ScriptResult.ScriptResultConsts.AbortOp;
												}
											} finally {
												// Runs even if adding the page failed. The parent
												// directory delete succeeds only if that directory
												// is empty, which File.delete requires for
												// directories.
												if (page != null && !page.isEDoc()) {
													File pageFile = new File(page.getFullPath());

													if (LOG.isDebugEnabled()) {
														LOG.debug(String.format("Deleting temporary file %s and parent directory", pageFile.getAbsolutePath()));
													}

													if (!pageFile.delete()) {
														LOG.warn("Failed to delete temporary file " + page.getFullPath());
													}

													if (!pageFile.getParentFile().delete()) {
														LOG.warn("Failed to remove temporary folder " + pageFile.getParent());
													}
												}
											}											
										}

										// Reached only after every page of the file was added, so
										// the limit counts whole files.
										postProcessItems.add(docFile);
										fileCount++;
									} catch (Exception ex) {
										// In all four modes, an exception rethrown here goes to
										// the branch-level catch, then to the outer catch, which
										// rolls back the transaction.
										if (oneBatch || continueOnError) {
											// try to process the other files, but do a log entry
											// and handle failed item
											LOG.error("Failed to upload " + docFile.getAbsolutePath(), ex);
											handleFailure(docFile, true);
										} else {
											throw ex;
										}
									}

									if (abort) {
										break PAGE_LOOP;
									}

									if (maxFilesOrDocsPerBatch > 0 && fileCount >= maxFilesOrDocsPerBatch) {
										LOG.debug("Reached {} files, stopping batch creation here and we will continue at the next poll cycle", fileCount);
										break PAGE_LOOP;
									}
								}
							} else if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEveryFile) {
								// for each file: one document
								int fileCount = 0;
								DOC_LOOP: for (File docFile : batchDir.files) {
									abort = false;
									// uploadPages receives the holder and may set it. It is read
									// after the file, even when the upload threw and the exception
									// was swallowed.
									Holder<Boolean> abortHolder = new Holder<Boolean>(abort);
									Document doc = null;
									try {
										// Attached before the upload so the pages land in it, and
										// detached on failure so a partly filled document does not
										// stay in the batch.
										doc = new Document();
										container.add(doc);

										uploadPages(tcctx, batch, doc, null, proc, docFile, -1, "", null, abortHolder, barcodeProfiles, barcodeConfigs,
												 scriptExec, true, scanProfile);

										postProcessItems.add(docFile);
										fileCount++;
									} catch (Exception ex) {
										// FIXME need to do something nicer here instead of
										// check for null...
										if (doc != null) {
											container.remove(doc);
										}

										if (oneBatch || continueOnError) {
											// try to process the other files, but do a log entry
											// and handle failed item
											LOG.error("Failed to upload " + docFile.getAbsolutePath(), ex);
											handleFailure(docFile, true);
										} else {
											throw ex;
										}
									}

									abort = abortHolder.get().equals(Boolean.TRUE);
									if (abort) {
										break DOC_LOOP;
									}

									if (maxFilesOrDocsPerBatch > 0 && fileCount >= maxFilesOrDocsPerBatch) {
										LOG.debug("Reached {} files, stopping batch creation here and we will continue at the next poll cycle", fileCount);
										break DOC_LOOP;
									}
								}
							} else if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneWithAllContents) {
								// one document for all files in the directory
								Document doc = new Document();
								// Shared by every file in the directory and added up front. If no
								// file yields pages, the batch page count stays zero and the
								// transaction is rolled back.
								container.add(doc);

								int fileCount = 0;
								DOC_LOOP: for (File docFile : batchDir.files) {
									abort = false;
									Holder<Boolean> abortHolder = new Holder<Boolean>(abort);

									try {
										uploadPages(tcctx, batch, doc, null, proc, docFile, -1, "", null, abortHolder, barcodeProfiles, barcodeConfigs,
												 scriptExec, true, scanProfile);

										postProcessItems.add(docFile);
										fileCount++;
									} catch (Exception ex) {
										if (oneBatch || continueOnError) {
											// try to process the other files, but do a log entry
											// and handle failed item
											LOG.error("Failed to upload " + docFile.getAbsolutePath(), ex);
											handleFailure(docFile, true);
										} else {
											throw ex;
										}
									}

									abort = abortHolder.get().equals(Boolean.TRUE);
									if (abort) {
										break DOC_LOOP;
									}

									if (maxFilesOrDocsPerBatch > 0 && fileCount >= maxFilesOrDocsPerBatch) {
										LOG.debug("Reached {} files, stopping batch creation here and we will continue at the next poll cycle", fileCount);
										break DOC_LOOP;
									}
								}
							} else if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEverySubDirectory) {
								// for each sub-dir: one document
								// (files are assumed to be pages)
								int docCount = 0;
								// Each ready sub-directory becomes one Document, and its files are
								// uploaded as that document's pages.
								DOC_LOOP: for (Directory docDir : batchDir.subDirs) {
									abort = false;
									Holder<Boolean> abortHolder = new Holder<Boolean>(abort);

									LOG.debug("Creating Document from contents of directory {}: {} files", docDir.actualDir.getAbsolutePath(), docDir.files.size());

									Document doc = new Document();

									List<File> docPostProcessItems = new ArrayList<File>();

									try {
										container.add(doc);

										// For example, a sub-directory named box12 gives box12-,
										// which is passed to uploadPages for every file in it.
										String docPrefix = docDir.actualDir.getName() + "-";

										for (File file : docDir.files) {
											try {
												// An abort that the script signals here does not
												// stop this inner loop; it is checked only after the
												// whole sub-directory has been processed.
												uploadPages(tcctx, batch, doc, null, proc, file, -1, docPrefix, null, abortHolder, barcodeProfiles, barcodeConfigs,
														 scriptExec, true, scanProfile);

												docPostProcessItems.add(file);
											} catch (Exception ex) {
												LOG.error("Failed to upload file {}", file.getAbsolutePath(), ex);
												handleFailure(file, true);

												// Without continueOnError, the document is emptied
												// and detached, and the error goes to the catch
												// below. That catch hands the whole sub-directory to
												// handleFailure when oneBatch is set, and rethrows
												// otherwise.
												if (!continueOnError) {
													// we clean up our Document too
													container.remove(doc);
													doc.removeAllChildren();

													throw ex;
												}
											}
										}

										// Added only after the whole sub-directory succeeded, so
										// files from a document that was abandoned are never
										// post-processed.
										postProcessItems.addAll(docPostProcessItems);
									} catch (Exception ex) {
										if (oneBatch || continueOnError) {
											// try to process the other files, but do a log entry
											// and handle failed item
											LOG.error("Failed to upload file in " + docDir.actualDir.getAbsolutePath(), ex);
											handleFailure(docDir.actualDir, true);
										} else {
											throw ex;
										}
									}

									// Documents left empty are removed and not counted, so the
									// limit counts only documents that have pages.
									if (doc.getPageCount() > 0) {
										docCount++;
									} else {
										container.remove(doc);
									}

									abort = abortHolder.get().equals(Boolean.TRUE);
									if (abort) {
										break DOC_LOOP;
									}

									if (maxFilesOrDocsPerBatch > 0 && docCount >= maxFilesOrDocsPerBatch) {
										LOG.debug("Reached {} documents, stopping batch creation here and we will continue at the next poll cycle", docCount);
										break DOC_LOOP;
									}
								}
							} else {
								throw new DocumentSourceException("Unknown value for DocumentCreationMethod: " + documentCreationMethod);
							}
						} catch (Exception ex) {
							// The watch directory itself is never passed to handleFailure; only a
							// sub-directory that forms a batch is.
							if (!batchDir.actualDir.equals(watchDir)) {
								LOG.error("Failed to upload a file in " + batchDir.actualDir.getAbsolutePath(), ex);
								handleFailure(batchDir.actualDir, true);
							}

							throw ex;
						}

						// call the Job Script's postScan()
						if (jobScript != null) {
							callJobScriptPostScan(scriptExec, tcctx, batch);
						}

						// save batch
						if (batch.getPageCount() > 0) {
							// call the Job Script's batchWillClose()
							if (jobScript != null) {
								// Called only when there is something to save; an empty batch is
								// rolled back below without this hook.
								callJobScriptBatchWillClose(scriptExec, tcctx, batch);
							}

							batch.setLastScannerName(ImportEngineImpl.getLastScannerNameProperty(
									getConfiguration().getName()));
							// Commits the transaction opened at the start of this iteration and
							// returns the new batch ID.
							long batchId = getEngine().saveBatchAndCommitTransaction(batch, proc);

							LOG.info("Saved batch with ID " + batchId);
						} else {
							LOG.info("Nothing to import, rolling back transaction.");
							getEngine().rollbackBatchTransaction(proc);
						}

						for (File file : postProcessItems) {
							// This also runs after a rollback of an empty batch, for the files
							// that were counted as uploaded.
							postProcess(file, true);
						}
					} finally {
						if (scriptExec != null) {
							// Disposed whether the batch was saved, rolled back or failed.
							scriptExec.dispose();
						}
					}
				} catch (Exception ex) {
					// Any other exception is swallowed after the rollback. The loop goes on with
					// the next batch directory; a failed sub-directory still in place is left for
					// the next poll, and a failed watch directory ends the poll. A
					// DocumentSourceException is rethrown and ends the poll.
					if (!(ex instanceof DocumentSourceException) && !(ex instanceof DocumentSource.FileUploadException)) {
						// DocumentSourceException and FileUploadException are not logged here
						LOG.error("Error while creating / saving batch", ex);
					}

					if (proc != null) {
						LOG.debug(String.format("Rolling back TRX %d in process %d", proc.getTrxId(), proc.getId()));
						try {
							getEngine().rollbackBatchTransaction(proc);
						} catch (ImportException ex2) {
							LOG.error("Failed to rollback transaction", ex2);
						}
					}

					if (ex instanceof DocumentSourceException) {
						throw (DocumentSourceException) ex;
					}

					// In whole-directory mode, findNextBatchDir ignores failedDirs and would
					// return the watch directory again, so continuing here would repeat the same
					// failure without end.
					if (batchDir.actualDir.equals(watchDir)) {
						return;
					}
					// Makes the next search in this poll skip this sub-directory.
					failedDirs.add(batchDir.actualDir);
				} finally {
					if (LOG.isDebugEnabled() && proc != null) {
						final long now = System.currentTimeMillis();
						LOG.debug(String.format("Done with TRX %d in process %d, total time %d ms", proc.getTrxId(), proc.getId(),  now - trxStart));
					}
				}

				// process next, if any
				batchDir = findNextBatchDir(failedDirs);
			} while (batchDir != null);
		} finally {
			// Undoes loadIgnoreInfo for every path that enters the try block.
			cleanupIgnoreInfo();
		}
	}

	/**
	 * Only items modified before now minus lastModifiedBefore count as ready. For example, at now
	 * = 1,000,000 ms with a threshold of 60,000 ms, only items older than 940,000 ms qualify.
	 * Returns null when nothing is ready.
	 */
	private Directory findNextBatchDir(Set<File> failedDirs) {
		final long lastModifiedLimit = System.currentTimeMillis() - lastModifiedBefore;

		LOG.trace("Searching directory {} for files modified before {}",
				watchDir.getAbsolutePath(), new Date(lastModifiedLimit));

		// The watch directory itself is the batch. false lets items that are too new be left out
		// instead of aborting the search.
		if (batchCreationMethod == FileSystemDocumentSourceConfiguration.BatchCreationMethod.OneWithAllContents) {
			Directory dir = new Directory(watchDir);
			if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEveryFile
					|| documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneWithAllContents
					|| documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.UseJobSeparationDefinition) {
				dir.files = findFiles(watchDir, lastModifiedLimit, false);

				if (!dir.files.isEmpty()) {
					return dir;
				}
			} else if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEverySubDirectory) {
				// In this mode, the watch directory's sub-directories become documents.
				dir.subDirs = findDocumentDirs(watchDir, lastModifiedLimit, false);
				if (!dir.subDirs.isEmpty()) {
					return dir;
				}
			}
		} else if (batchCreationMethod == FileSystemDocumentSourceConfiguration.BatchCreationMethod.OneForEverySubDirectory) {
			// look for sub-directories; the first one with content
			// becomes the next batch

			for (File dir : findSubDirs(lastModifiedLimit)) {
				try {
					// Null entries from findSubDirs, and directories that failed in this poll,
					// are skipped.
					if (dir == null || failedDirs.contains(dir)) {
						continue;
					}

					Directory docDir = new Directory(dir);
					// for these methods we simply collect the files
					// from the directory
					if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEveryFile
							|| documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneWithAllContents
							|| documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.UseJobSeparationDefinition) {
						// true makes a single item that is not ready raise FileNotReadyException,
						// caught below, so this sub-directory is skipped until a later poll rather
						// than imported in part.
						docDir.files = findFiles(dir, lastModifiedLimit, true);
						if (!docDir.files.isEmpty()) {
							return docDir;
						}
					} else if (documentCreationMethod == FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEverySubDirectory) {
						// for each sub-sub-directory we create a Document
						docDir.subDirs = findDocumentDirs(dir, lastModifiedLimit, true);
						if (!docDir.subDirs.isEmpty()) {
							return docDir;
						}
					}	// else not found
				} catch (FileNotReadyException ex) {
					// ignore
				}
			}
		} else {
			// A null or unknown method raises a RuntimeException, not a DocumentSourceException,
			// so it is not rolled back or handled by poll's catch blocks.
			throw new RuntimeException("Unknown value for BatchCreationMethod: " + batchCreationMethod);
		}

		return null;
	}

	/**
	 * Lists the direct sub-directories that are ready and returns one Directory per sub-directory
	 * that holds ready files; sub-directories without any are dropped.
	 */
	private List<Directory> findDocumentDirs(final File dir, final long lastModifiedLimit, final boolean abortOnFileNotReady) {
		File[] dirs = dir.listFiles(new FileFilter() {

			@Override
			public boolean accept(File file) {
				if (file.isDirectory()) {
					try {
						// Reference comparison, which holds because the watch-directory caller
						// passes the watchDir field itself. Only at that level are the move
						// targets and ignored names excluded.
						if (dir == watchDir) {
							final String canonPath = file.getCanonicalPath();
							if (postProcessAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
								// Keeps the directory that successful items are moved into from
								// being imported again as a document.
								if (moveToDirSuccessCanonPath.equals(canonPath)) {
									return false;
								}
								// fall-through
							}
							if (permFailureAction == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
								if (moveToDirFailureCanonPath.equals(canonPath)) {
									return false;
								}
								// fall-through
							}
						}
					} catch (IOException ex) {
						LOG.error("Error while acquiring canonical path", ex);
						return false;
					}

					if (file.lastModified() < lastModifiedLimit) {
						if (dir == watchDir
								&& ignoreItems.contains(file.getName())) {
							return false;
						}

						LOG.trace("Found directory {}, modified=[{}]",
								file.getAbsolutePath(), new Date(file.lastModified()));

						return true;
					} else {
						LOG.trace("Skipping directory {}, modified=[{}] as it is below the modification time threshold",
								file.getAbsolutePath(), new Date(file.lastModified()));

						// Thrown from inside the filter, so it escapes listFiles and aborts the
						// whole listing.
						if (abortOnFileNotReady) {
							throw new FileNotReadyException(file);
						}
					}
				}

				return false;
			}
		});
		// listFiles returns null when the path is not a directory or cannot be read; that is
		// treated as empty here.
		if (dirs == null) {
			return new ArrayList<Directory>();
		}

		List<Directory> docDirs = new ArrayList<Directory>(dirs.length);

		for (File d : dirs) {
			try {
				// Each sub-directory's files are searched with abort on, so one file that is not
				// ready drops that sub-directory. With abortOnFileNotReady set, the exception is
				// rethrown and aborts the whole search.
				List<File> files = findFiles(d, lastModifiedLimit, true);
				if (!files.isEmpty()) {
					Directory dd = new Directory(d);
					dd.files = files;

					docDirs.add(dd);
				}
			} catch (FileNotReadyException ex) {
				if (abortOnFileNotReady) {
					// rethrow
					throw ex;
				}
			}
		}

		return docDirs;
	}

	/**
	 * Splits the types into patch and non-patch sets and adds one generated profile per set that
	 * is not empty. For example, three types with one patch type give a barcode profile with two
	 * types and a patch profile with one. Null input adds nothing.
	 */
	private void addScanTimeBarcodeDetection(Set<BarcodeType> barcodes, Set<RecognitionProfile> scanTimeProfiles) {
		if (barcodes != null) {
			Set<BarcodeType> barcodeTypes = new HashSet<BarcodeType>();
			Set<BarcodeType> patchTypes = new HashSet<BarcodeType>();
			for (BarcodeType type : barcodes) {
				if (type.isPatch()) {
					patchTypes.add(type);
				} else {
					barcodeTypes.add(type);
				}
			}

			if (!barcodeTypes.isEmpty()) {
				final BarcodeRecognitionProfile defBarProfile = new BarcodeRecognitionProfile();
				defBarProfile.setEngine(RecognitionEngine.DEFAULT_BARCODE_READER);
				defBarProfile.setTypes(barcodeTypes);
				// The name is the type list joined by "-" inside __barcode_profile__[...].
				defBarProfile.setName(String.format("__barcode_profile__[%s]", StringUtils.listToString("-", barcodeTypes)));

				scanTimeProfiles.add(defBarProfile);
			}

			if (!patchTypes.isEmpty()) {
				final PatchCodeRecognitionProfile defPatchProfile = new PatchCodeRecognitionProfile();
				defPatchProfile.setEngine(RecognitionEngine.DEFAULT_BARCODE_READER);
				defPatchProfile.setTypes(patchTypes);
				defPatchProfile.setName(String.format("__patchcode_profile__[%s]", StringUtils.listToString("-", patchTypes)));

				scanTimeProfiles.add(defPatchProfile);
			}
		}
	}

	/**
	 * Either files or subDirs is filled, depending on the document creation method. The empty
	 * defaults let poll's debug log call size() on both. They are immutable, so the search code
	 * assigns new lists instead of adding to them.
	 */
	static class Directory {
		final File actualDir;
		List<File> files = Collections.emptyList();
		List<Directory> subDirs = Collections.emptyList();

		Directory(File actualDir) {
			this.actualDir = actualDir;
		}
	}
}
