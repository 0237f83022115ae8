/*
 * Polls a watch directory for files whose names match a wildcard mask and that are older than a
 * modification threshold, turns each into pages uploaded through a process, then deletes or moves
 * the source by outcome. start() must run first: it validates the configuration and fills the
 * fields that findFiles, findSubDirs, uploadPages, postProcess and handleFailure read. uploadPages
 * either uploads a file whole as an eDoc page or reads it image by image into temporary TIFFs,
 * applying import options, scan profile, watermark, recognition and job scripts. handleFailure and
 * postProcess share the inherited retryRecs map keyed by file name, and items that cannot be
 * deleted or moved go to the inherited ignore set so later polls skip them.
 */
package scanserver.importd.sources;

import com.miriria.importd.sources.DocumentSource.FileUploadException;
import com.miriria.importd.sources.DocumentSource.RetryRec;
import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;
import com.miriria.importd.sources.PollingDocumentSource;
import com.miriria.tc.model.object.IPage;
import com.miriria.tc.model.object.ImageImportOptions;
import com.miriria.tc.model.object.RasterizationImportOptions;
import com.miriria.tc.model.object.ScriptResult;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.BarcodeReaderConfiguration;
import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.FileImportOptions;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.PageEDoc;
import scanclient.model.ScanProfile;
import scanclient.model.index.RecognitionProfile;
import scanclient.tc.model.objectimpl.TCContext;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.GenericReader;
import scanclient.util.Holder;
import scanclient.util.ImageUtils;
import scanclient.util.MD5Checksum;
import scanclient.util.PDFReader;
import scanclient.util.Reader;

import daltetec.licensing.License;
import daltetec.licensing.LicenseAttribute;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.workflow.ProcessImpl;
import daltetec.msoffice.MSOReader;
import daltetec.scripting.ScriptExecutor;
import daltetec.util.SafeMethods;

/**
 * Abstract base class for document sources that monitor directories.
 * It works by polling the watch directory to find files matching the
 * configured file mask that are old enough. The time delay is to ensure that
 * the file is not being written by other client. Based on the failed and
 * successful post processing actions, the imported item will be either
 * deleted or moved to the configured folder. Items that could not be
 * post-processed are kept in an ignore file so they are not picked again.
 */
public abstract class BaseFileSystemDocumentSource<C extends BaseFileSystemDocumentSourceConfiguration> extends PollingDocumentSource<C> {

	private static final Logger LOG = LogManager.getLogger(BaseFileSystemDocumentSource.class);
	
	/**
	 * Name of the ignore list kept at the top of the watch directory; getIgnoreFile builds its
	 * path and findFilesRecursive never returns it as an import candidate.
	 */
	static final String IGNORE_FILENAME = "Ignored Files.txt";

    /**
     * Text drawn onto every saved image by uploadPages when the engine has no license or a demo
     * license.
     */
    private static String[] WatermarkStrings = new String[] {"Demo"};

	/**
	 * Folder for which we continuously monitor for changes. We will import
	 * files from here.
	 */
	protected File watchDir;
	
	/**
	 * Minimum file age in milliseconds, set by start() from the configured seconds, so a threshold
	 * of 30 becomes 30000.
	 */
	protected long lastModifiedBefore;
	
	/**
	 * Compiled by start() from the wildcard file mask; findFiles builds one matcher from it per
	 * call and matches whole file names, not substrings.
	 */
	protected Pattern fileMaskPattern;
	
	/**
	 * How many times we will retry to upload files
	 */
	protected int maxRetries;
	
	/**
	 * Action after a successful import; postProcess handles only Delete and MoveToDirectory and
	 * throws DocumentSourceException for any other value.
	 */
	protected PostProcessItemAction postProcessAction;
	
	/**
	 * Action once handleFailure decides a failure is permanent; like the success action, only
	 * Delete and MoveToDirectory are accepted.
	 */
	protected PostProcessItemAction permFailureAction;

	/**
	 * Folder where successfully processed files should be moved. If null, successfully
	 * processed files will be deleted.
	 */
	protected File moveToDirSuccess;

	/**
	 * Folder where failed files should be moved after max retries. If null, failed
	 * files will be deleted.
	 */
	protected File moveToDirFailure;

	/**
	 * Canonical form of the success folder, set only when the success action is MoveToDirectory;
	 * findSubDirs compares each subdirectory's canonical path with it so the move target is not
	 * picked up as new input.
	 */
	protected String moveToDirSuccessCanonPath;
	
	/**
	 * Canonical form of the failure folder, set only when the failure action is MoveToDirectory,
	 * used by findSubDirs in the same way as the success path.
	 */
	protected String moveToDirFailureCanonPath;
	
	/**
	 * Whether purge is configured for moved files
	 */
	protected boolean movePurgeEnabledSuccess, movePurgeEnabledFailure;
	
	/**
	 * Max age hours for moved files
	 */
	protected int movePurgeHourIntervalSuccess, movePurgeHourIntervalFailure;
    
	protected BaseFileSystemDocumentSource(ImportEngine engine) {
		super(engine);
	}
	
	@Override
	public void start() throws DocumentSourceException {
		// Validates the configuration and stores the values every later poll relies on; any
		// invalid setting stops startup with a DocumentSourceException before the source runs.
		BaseFileSystemDocumentSourceConfiguration config = getConfiguration();

		String wdStr = config.getWatchDirectory();
		// The watch directory needs both read and write access because imported items are deleted
		// or moved out of it and the ignore file lives in it.
		if (wdStr == null || wdStr.isEmpty()) throw new DocumentSourceException("WatchDirectory null or empty");
		File wd = new File(wdStr);
		if (!wd.exists() || !wd.isDirectory()) throw new DocumentSourceException(wdStr + " does not exist or is not a directory");
		if (!wd.canRead() || !wd.canWrite()) throw new DocumentSourceException("Insuffucient permissions for directory " + wdStr + ", need read/write access.");
		watchDir = wd;
		LOG.info("Watch directory: " + watchDir.getAbsolutePath());
		
		String fileMask = config.getFileMask();
		LOG.info("File mask: " + fileMask);
		// alter mask so that it conforms to java's regex syntax
		fileMask = fileMask.replace(".", "\\.");
		// Dots are escaped before the other replacements so the dots introduced by "*" and "?"
		// stay regex wildcards; for example "*.pdf" becomes ".*\.pdf". Other characters pass
		// through with their regex meaning, and a mask that does not compile is reported below.
		fileMask = fileMask.replace("*", ".*");
		fileMask = fileMask.replace("?", ".");
		boolean fileMaskMatchCase = config.isFileMaskMatchCase();
		LOG.info(String.format("File mask regex: %s, match case: %s", fileMask, fileMaskMatchCase));
		try {
			// With match case off, UNICODE_CASE is added to CASE_INSENSITIVE so non-ASCII letters
			// also compare without case; with it on, no flags are used.
			fileMaskPattern = Pattern.compile(fileMask, !fileMaskMatchCase ? Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE : 0);
		} catch (PatternSyntaxException ex) {
			throw new DocumentSourceException("Invalid value for FileMask", ex);
		}

		// Seconds from the configuration become milliseconds here.
		lastModifiedBefore = config.getModificationThreshold() * 1000;
		LOG.info("Last modified time must be at least " + lastModifiedBefore + "ms in the past");
		
		maxRetries = config.getMaxRetries();
		LOG.info("Max retries on error: " + maxRetries);
		
		postProcessAction = config.getSuccessAction();
		LOG.info("Success file action: " + postProcessAction);
		
		permFailureAction = config.getFailureAction();
		LOG.info("Failure file action: " + permFailureAction);
		
		movePurgeEnabledSuccess = config.isSuccessMovePurgeEnabled();
		LOG.info("Purge if success is enabled: " + movePurgeEnabledSuccess);

		movePurgeHourIntervalSuccess = config.getSuccessMovePurgeHourInterval();
		LOG.info("Purge if success hours interval: " + movePurgeHourIntervalSuccess);

		movePurgeEnabledFailure = config.isFailureMovePurgeEnabled();
		LOG.info("Purge if failure is enabled: " + movePurgeEnabledFailure);
		
		movePurgeHourIntervalFailure = config.getFailureMovePurgeHourInterval();
		LOG.info("Purge if failure hours interval: " + movePurgeHourIntervalFailure);
		
		// The success folder is resolved only for MoveToDirectory; with Delete it stays null and
		// postProcess never reads it.
		if (postProcessAction == PostProcessItemAction.MoveToDirectory) {
			String moveToDirStr = config.getSuccessMoveToFolder();
			if (moveToDirStr == null || moveToDirStr.isEmpty()) 
				throw new DocumentSourceException("SuccessMoveToDir null or empty for SuccessFileAction MoveToDirectory");
			File mtd = new File(moveToDirStr);
			if (!mtd.exists() || !mtd.isDirectory()) 
				throw new DocumentSourceException("SuccessMoveToDir does not exist or is not a directory: " + moveToDirStr);
			moveToDirSuccess = mtd;
			try {
				// The canonical path is cached once here because findSubDirs compares against it
				// on every poll.
				moveToDirSuccessCanonPath = moveToDirSuccess.getCanonicalPath();
			} catch (IOException ex) {
				LOG.error("Error while acquiring canonical path for SuccessMoveToDir", ex);
				throw new DocumentSourceException(ex);
			}
			LOG.info("On success move to " + moveToDirSuccess.getAbsolutePath());
		}
		
		if (permFailureAction == PostProcessItemAction.MoveToDirectory) {
			String moveToDirStr = config.getFailureMoveToFolder();
			if (moveToDirStr == null || moveToDirStr.isEmpty()) 
				throw new DocumentSourceException("FailureMoveToDir null or empty for FailureFileAction MoveToDirectory");
			File mtd = new File(moveToDirStr);
			if (!mtd.exists() || !mtd.isDirectory()) 
				throw new DocumentSourceException("FailureMoveToDir does not exist or is not a directory: " + moveToDirStr);
			moveToDirFailure = mtd;
			try {
				moveToDirFailureCanonPath = moveToDirFailure.getCanonicalPath();
			} catch (IOException ex) {
				LOG.error("Error while acquiring canonical path for FailureMoveToDir", ex);
				throw new DocumentSourceException(ex);
			}
			LOG.info("On failure move to " + moveToDirFailure.getAbsolutePath());
		}
		
		// File.equals compares the paths as given and is false against null, so these checks only
		// take effect for move folders that are configured.
		if (watchDir.equals(moveToDirSuccess)) throw new DocumentSourceException("Watch directory and success directory are identical");
		if (watchDir.equals(moveToDirFailure)) throw new DocumentSourceException("Watch directory and failure directory are identical");
		if (moveToDirSuccess != null && moveToDirFailure != null && moveToDirSuccess.equals(moveToDirFailure)) throw new DocumentSourceException("Success directory and failure directory are identical");
	
		// The history length must be positive; it is checked and logged here but not stored in a
		// field of this class.
		int errorHistoryDays = config.getErrorHistoryDays();
		if (errorHistoryDays <= 0) throw new DocumentSourceException("Invalid value for ErrorHistoryDays: " + errorHistoryDays);
		LOG.info(String.format("Keep error history = %d days", errorHistoryDays));
	}
	
	/**
	 * Finds all files picked by regex within a given directory
	 * @param dir
	 * @param lastModifiedLimit
	 * @param abortOnFileNotReady whether to abort with a FileNotReadyException when a matching file is too recent
	 * @return
	 */
	protected List<File> findFiles(File dir, long lastModifiedLimit, boolean abortOnFileNotReady) {
		// Results keep the order in which directories are listed; a FileNotReadyException raised
		// during the walk leaves this method unchecked and the partial list is discarded.
		List<File> results = new ArrayList<File>();
		// One matcher is created per call and reset for each file name, so the pattern is compiled
		// once and the matcher is not shared between calls.
		Matcher fnMatcher = fileMaskPattern.matcher("");
		findFilesRecursive(dir, lastModifiedLimit, abortOnFileNotReady,
				getConfiguration().isLookInSubDirs(),
				getIgnoreFile(), ignoreItems, fnMatcher, results);
		return results;
	}

	private static void findFilesRecursive(File dir, long lastModifiedLimit, boolean abortOnFileNotReady, 
			boolean includeSubDirs, File ignoreFile, Set<String> ignoreItems, Matcher fileNameMatcher, List<File> results) {
		// Directories are skipped by bare name or absolute path, while files are checked against
		// the ignore set by absolute path. This check also applies to the directory passed in at
		// the top level.
		if (ignoreItems.contains(dir.getName()) || ignoreItems.contains(dir.getAbsolutePath())) return;

		// listFiles returns null when the path is not a readable directory, and that case is
		// treated as having no children.
		File[] children = dir.listFiles();
		if (children == null) return;
		for (File file : children) {
			String filename = file.getName();
			// With subdirectories off, a directory fails the isFile test below and is skipped;
			// with them on, subdirectories are walked regardless of their own age.
			if (file.isDirectory() && includeSubDirs) findFilesRecursive(file, lastModifiedLimit, abortOnFileNotReady, includeSubDirs, ignoreFile, ignoreItems, fileNameMatcher, results);
			else if (file.isFile() && fileNameMatcher.reset(filename).matches()) {
				// A file counts as ready only when modified strictly before the limit; one
				// modified exactly at the limit is treated as not ready. The readiness test runs
				// before the ignore test, so an ignored file that is still too recent can abort
				// the walk.
				if (file.lastModified() < lastModifiedLimit) {
					if (file.equals(ignoreFile) || ignoreItems.contains(file.getAbsolutePath())) continue;
					LOG.trace("Found file {}, modified=[{}]", file.getAbsolutePath(), new Date(file.lastModified()));
					results.add(file);
				} else {
					LOG.trace("Skipping file {}, modified=[{}] as it is below the modification time threshold", file.getAbsolutePath(), new Date(file.lastModified()));
					if (abortOnFileNotReady) throw new FileNotReadyException(file);
				}
			}
		}
	}
	
	protected File[] findSubDirs(final long lastModifiedLimit) {
		// Only direct children of the watch directory are considered; listFiles yields null if the
		// directory cannot be listed.
		return watchDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				try {
					if (!file.isDirectory()) return false;

					String canonPath = null;
					// Canonical paths cost file system access, so they are computed only when at
					// least one action moves items.
					if(postProcessAction == PostProcessItemAction.MoveToDirectory || permFailureAction == PostProcessItemAction.MoveToDirectory) {
						canonPath = file.getCanonicalPath();
					}
					// skip the move-to directories so that moved items are not imported again
					if (postProcessAction == PostProcessItemAction.MoveToDirectory && moveToDirSuccessCanonPath.equals(canonPath) ||
						permFailureAction == PostProcessItemAction.MoveToDirectory && moveToDirFailureCanonPath.equals(canonPath)) {
						return false;
					}

					if (ignoreItems.contains(file.getName()) || ignoreItems.contains(file.getAbsolutePath())) return false;
					// Same strict age rule as for files: a subdirectory changed at or after the
					// limit is left for a later poll.
					if (file.lastModified() < lastModifiedLimit) {
						LOG.trace("Found sub-directory {}, modified=[{}]", file.getAbsolutePath(), new Date(file.lastModified()));
						return true;
					}
					LOG.trace("Skipping sub-directory {}, modified=[{}] as it is below the modification time threshold", 
							file.getAbsolutePath(), new Date(file.lastModified()));
					return false;
				} catch (IOException ex) {
					// A directory whose canonical path cannot be read is skipped for this poll
					// rather than failing the whole listing.
					LOG.error("Error while acquiring canonical path", ex);
					return false;
				}
			}
		});
	}
	
	/**
	 * Uploads pages from a file to a Release / Job.
	 * 
	 * @param batch The batch to receive the pages
	 * @param proc Process to be used for file uploads
	 * @param file File to upload
	 * @param imageIndex Index of the image to upload. If negative, all images are processed
	 * @param folderPrefix A prefix that will be included to the file eDocName
	 * @param deleteTmpImageFiles Whether the temporary tif files should be deleted
	 */
	protected List<Page> uploadPages(TCContext ctx, Batch batch, Document doc, List<Page> pages, ProcessImpl proc, File file, int imageIndex, String folderPrefix, 
			List<ScriptResult.ScriptResultConsts> splitFlags, Holder<Boolean> abort, Collection<RecognitionProfile> bcProfiles, List<BarcodeReaderConfiguration> bcSettings, 
			ScriptExecutor scriptExec, boolean deleteTmpImageFiles, ScanProfile scanProfile) throws FileUploadException {
		// With pages null, new pages are created, job scripts decide separation and retention, and
		// kept pages are added to doc and to the returned list; with a non-empty list, existing
		// pages are refreshed from the file and the first page decides between the eDoc and image
		// paths.
		if (LOG.isDebugEnabled()) 
			LOG.debug(String.format("Processing file %s, modified=[%s], imageIndex=%d", file.getAbsolutePath(), new Date(file.lastModified()), imageIndex));
		
		// create pages only if pages variable is null
		boolean createPages = pages == null;
		if (createPages) pages = new ArrayList<Page>();
		
		Job job = batch.getJob();
		ImageImportOptions iio = job.getImageImportOptions();
		// Missing options fall back to the DEFAULT instances; the identity test against
		// ImageImportOptions.DEFAULT later decides whether images are converted at all.
		if (iio == null) iio = ImageImportOptions.DEFAULT;
		FileImportOptions fio = job.getFileImportOptions();
		if (fio == null) fio = FileImportOptions.DEFAULT;
		
		FileType ft = null;
		try {
			ft = FileType.detect(file);
			if (LOG.isDebugEnabled()) LOG.debug("File type: " + ft);
		} catch (IOException ioe) {
			throw new FileUploadException(String.format("Failed to determine file type for %s", file.getAbsolutePath()), ioe);
		}
		
		boolean isEncrypted = false;
		try {
			// Unlike type detection, failing to test for encryption only logs a warning and the
			// file is handled as not encrypted.
			isEncrypted = FileUtils.isEncryptedFile(file, ft, file.getName());
		} catch (IOException ioe) {
			LOG.warn("Failed to determine if file {} is encrypted", file.getAbsolutePath(), ioe);
		}
		if (LOG.isDebugEnabled()) LOG.debug(String.format("File %s encrypted=%s", file.getAbsolutePath(), isEncrypted));
		
		Page existingPage = null;
		if (!createPages) {
			if (pages.isEmpty()) throw new FileUploadException("Page list is empty");
			existingPage = pages.get(0);
		}
		Reader r = null;
		RasterizationImportOptions rio = job.getRasterizationImportOptions();
		if (rio == null) rio = RasterizationImportOptions.DEFAULT;
		
		try {
			// PDFs and supported Office files are rasterized when the job asks for it or when an
			// existing non-eDoc page is refreshed, but never when encrypted; everything else goes
			// to GenericReader. For example, an encrypted PDF in a job with PDFs as images still
			// uses GenericReader.
			if (ft == FileType.PDF && (job.isPdfsAsImages() || existingPage != null && !existingPage.isEDoc()) && !isEncrypted)
				r = new PDFReader(file.getAbsolutePath(), rio);
			else if (FileType.isSupportedMSODocument(ft) && (job.isMsoAsImages() || existingPage != null && !existingPage.isEDoc()) && !isEncrypted)
				r = new MSOReader(file.getAbsolutePath(), ft, rio);
			else r = new GenericReader(file.getAbsolutePath(), ft, true);
			
	        // images are watermarked when there is no license or a demo license
        	boolean applyWatermark = false;
        	License license = getEngine().getLicense();
        	// The demo attribute defaults to false, so a license lacking it yields no watermark.
        	applyWatermark = license == null || (Boolean) license.getAttribute(LicenseAttribute.DEMO_LICENSE, false);

			// The reader is opened inside the try so the finally block closes it even when opening
			// or reading fails.
			r.open();
			
			// A reader that reports the whole file, or a refreshed page that is already an eDoc,
			// sends the file down the eDoc path, which the job must allow.
			if (r.isFile() || existingPage != null && existingPage.isEDoc()) {
				if (LOG.isDebugEnabled()) 
					LOG.debug(String.format("Treating file [%s] as eDoc", file.getName()));
				if (!job.isSupportEDocs()) 
					throw new FileUploadException(String.format("File %s is an eDoc, but Job '%s' does not support eDocs.", file.getAbsolutePath(), job.getName()));
				
				
				// The upload name is the prefix followed by the file name, for example "in_" and
				// "a.docx" give "in_a.docx"; a null prefix adds nothing.
				String filename = (folderPrefix == null ? "" : folderPrefix) + file.getName();
				
				// create a new eDoc page, otherwise update the given page
				if (createPages) existingPage = new PageEDoc();
				else if (!existingPage.isEDoc()) throw new FileUploadException(
						String.format("File %s is an eDoc, but the provided Page is not", file.getAbsolutePath()));
					
				existingPage.setFileName(filename);
				existingPage.setSourceName(file.getName());
				existingPage.setSourcePath(file.getAbsolutePath());
				existingPage.setFileType(ft);
				// The hash is taken from the source file itself, since eDocs are uploaded
				// unchanged.
				existingPage.setMd5hash(MD5Checksum.getMD5Checksum(file));
				((PageEDoc) existingPage).setEncrypted(isEncrypted);

				boolean keepFile = true;
				if (createPages) {
					// Without a script, or when the script leaves an entry null, separation stays
					// at the default and the page is kept.
					ScriptResult.ScriptResultConsts jsSeparation = ScriptResult.ScriptResultConsts.SepDefault;
					ScriptResult.ScriptResultConsts jsRetention = ScriptResult.ScriptResultConsts.KeepImage;
					if (scriptExec != null) {
						ScriptResult.ScriptResultConsts[] jsVals = callJobScriptPageArrived(scriptExec, ctx, batch, existingPage);
						if (jsVals != null) {
							if (jsVals[0] != null) jsSeparation = jsVals[0];
							if (jsVals[1] != null) jsRetention = jsVals[1];
						}
						if (LOG.isDebugEnabled()) LOG.debug(String.format("pageArrived: Separation = %s, Retention = %s.", jsSeparation.name(), jsRetention.name()));
					}
					if (splitFlags != null) {
						if (jsSeparation == ScriptResult.ScriptResultConsts.SepDefault) {
							// An eDoc starts a new document when either the eDoc option or the
							// per-file option is set.
							ScriptResult.ScriptResultConsts sep = fio.isCreateDocumentsForEDocs() || fio.isCreateDocumentsForEachFile() ?
									ScriptResult.ScriptResultConsts.SepNewDoc : ScriptResult.ScriptResultConsts.SepDefault;
							if (LOG.isDebugEnabled()) LOG.debug("Using FileImportOptions separation: " + sep.name());
							splitFlags.add(sep);
						} else {
							if (LOG.isDebugEnabled()) LOG.debug("Using Job script separation: " + jsSeparation.name());
							splitFlags.add(jsSeparation);
						}
					}
					// A page the script does not keep is neither added to the list or document nor
					// uploaded.
					keepFile = jsRetention == ScriptResult.ScriptResultConsts.KeepImage;
					if (keepFile) {
						pages.add(existingPage);
						if (doc != null) doc.add(existingPage);
					}
					// pageScanned runs only for a kept page with a document, abort holder and
					// script; abort becomes true only for AbortOp and is otherwise reset to false.
					if (doc != null && abort != null && (keepFile) && scriptExec != null) {
						ScriptResult.ScriptResultConsts jsAbort = callJobScriptPageScanned(scriptExec, ctx, batch, doc, existingPage);
						if (LOG.isDebugEnabled()) LOG.debug(String.format("pageScanned: %s", jsAbort == null ? null : jsAbort.name()));
						abort.set(jsAbort == ScriptResult.ScriptResultConsts.AbortOp);
					}
				}
				// Refreshing an existing page always uploads the file; creating pages uploads only
				// when the page was kept.
				if (!createPages || keepFile) {
					uploadFile(file, filename, proc);
					if (LOG.isDebugEnabled()) 
						LOG.debug(String.format("Uploaded eDoc %s as %s", file.getAbsolutePath(), filename));
				}
				
			} else {
				// drop old pages if expanding a doc
				boolean expandPage = false;
				Page sourcePage = null;
				int expandPageIdx = -1;
				// A multi-image file read in full against an existing non-eDoc page expands that
				// page: it is detached from its document, its position remembered, and each image
				// then gets a clone inserted at consecutive positions. For example, a page at
				// index 2 refreshed from a three-image TIFF becomes clones at 2, 3 and 4.
				if (!r.isSingleImage() && imageIndex == -1 && existingPage != null && !existingPage.isEDoc()) {
					expandPage = true;
					sourcePage = existingPage;
					doc = (Document)existingPage.getParentOfClass(Document.class);
					expandPageIdx = doc.getIndex(existingPage);
					existingPage.removeFromParent();
					if (LOG.isDebugEnabled()) 
						LOG.debug(String.format("We need to expand file %s to multiple pages, expandPageIdx=%d", file.getAbsolutePath(), expandPageIdx));
				}

				LOG.debug("Reading images in file {}", file.getAbsolutePath());
				
				// The loop increments before reading, so index starts one below the first image. A
				// requested index of 4 reads only image 4 and then stops; a negative one reads 0,
				// 1, 2 and on until the reader returns null.
				int index = imageIndex >= 0 ? imageIndex - 1 : -1;
				int pageIndex = 0;
				boolean firstPage = true;
				while (imageIndex < 0 || index < imageIndex) {
					index++;
					BufferedImage img = r.getImage(index, null, false);
					// A null image marks the end of the file: it ends the loop when all images are
					// read and is an error when one image was requested.
					if (img == null) {
						if (imageIndex < 0) break;
						else throw new FileUploadException(String.format("File %s does not contain requested imageIndex=%d", file.getAbsolutePath(), imageIndex));
					}
					int width = img.getWidth();
					int height = img.getHeight();
					double dpiX = r.getDpiX();
					double dpiY = r.getDpiY();
					
					if (LOG.isDebugEnabled()) LOG.debug(String.format("Read image %d: W = %d, H = %d, DPIX = %f, DPIY = %f.", index + 1, width, height, dpiX, dpiY));
					
					float scale = 1;
					// Conversion runs only if the reader allows import options and the job has its
					// own options rather than the DEFAULT instance.
					boolean imgConverted = r.applyImageImportOptions() && iio != ImageImportOptions.DEFAULT;
					if (imgConverted) {
						BufferedImage img1 = ImageUtils.convertColorModeIfRequired(img, iio.getImagesMode(), iio.isBinaryDithering());
						if (img1 != img && LOG.isDebugEnabled()) LOG.debug(String.format("Converted color mode from %s to %s", ImageUtils.getImageColorMode(img), ImageUtils.getImageColorMode(img1)));
						img = img1;

						// Only a ratio below one resizes pixels, and DPI is multiplied whenever
						// the ratio differs from one; for example 0.5 on a 2000x3000 image at 300
						// dpi gives a longest side of 1500 and 150 dpi.
						scale = ImageUtils.getImageSizeConversionRatio(width, height, dpiX, dpiY, iio);
						if (scale < 1f) {
							img = ImageUtils.scaleWithAffineTransform(img, (int)(scale * Math.max(height, width)), true, false);
							if (LOG.isDebugEnabled()) LOG.debug(String.format("Scaled image to %fX", scale));
						}
						if (scale != 1) {
							dpiX = scale * dpiX;
							dpiY = scale * dpiY;
						}
					}

					String filename = batch.getNextPageFileName() + ".tif";
					
					if (scanProfile != null) {
						// The profile gets the mean DPI, for example 200 and 300 give 250, with a
						// non-positive mean replaced by the output default.
						double dpi = (dpiX + dpiY) / 2.0;
						if (dpi <= 0) dpi = ImageOutputUtils.DEFAULT_DPI;
						BufferedImage processedImg = scanProfile.applyImageOperations(img, null, 
								filename, dpi);
						// A skipped image leaves before any temporary file exists, so there is
						// nothing to clean up and firstPage is unchanged.
						if (processedImg == null /* image should be skipped */) {
							if (LOG.isDebugEnabled()) LOG.debug(String.format("ScanProfile [%s] blank page detection: Page %s will be ignored", scanProfile.getName(), filename));
							continue;
						}
						if (processedImg != img) img = processedImg;
						
					}
					// The watermark is drawn into the image after the profile operations and
					// before saving, so it ends up in the uploaded TIFF.
					if (applyWatermark) ImageUtils.watermark(img, WatermarkStrings);
					if (LOG.isTraceEnabled()) LOG.trace("Saving image as " + filename);
					// Each image goes into a temporary directory, and the page's base folder is
					// pointed there so it finds the saved file.
					File tempFile = new File(FileUtils.createTempDir(), filename);
					try {
						ImageUtils.saveTiff(tempFile, img, null, 1.0f, dpiX, dpiY);
						
						LOG.debug("Saved image as tif to temporary file {}", tempFile.getAbsolutePath());
						
						Page page;
						// New pages are created, expanded pages are cloned from the detached
						// source, and refreshed pages are taken from the list in order; pageIndex
						// advances only in the last case.
						if (createPages) page = new Page();
						else if (expandPage) page = sourcePage.clone();
						else {
							if (pages.size() <= pageIndex) throw new RuntimeException("Page list has fewer pages than the image files");
							page = pages.get(pageIndex++);
						}
						
						page.setBaseFolderOverride(tempFile.getParentFile().getAbsolutePath() + System.getProperty("file.separator"));
						page.setFileName(filename);
						page.setFullImageExists();
						page.setSourceName(file.getName());
						page.setSourcePath(file.getAbsolutePath());
						page.setDpiX(dpiX);
						page.setDpiY(dpiY);
						page.setPageImage(img, FileType.TIF);
						page.setMd5hash(MD5Checksum.getMD5Checksum(tempFile));

						if (bcProfiles != null && !bcProfiles.isEmpty()) {
							long start = System.currentTimeMillis();
							if (LOG.isDebugEnabled()) LOG.debug(String.format("Starting recognition with %d profiles", bcProfiles.size()));
							Set<IPage.Side> barcodeSides = null;
							page.executeRecognition(bcProfiles, bcSettings, barcodeSides, false, Page.DEFAULT_FILE_PROVIDER);
							if (LOG.isDebugEnabled()) LOG.debug(String.format("Recognition with %d profiles is complete after %d ms", bcProfiles.size(), (System.currentTimeMillis() - start)));
						}
						
						boolean keepImage = true;
						if (createPages) {
							ScriptResult.ScriptResultConsts jsSeparation = ScriptResult.ScriptResultConsts.SepDefault;
							ScriptResult.ScriptResultConsts jsRetention = ScriptResult.ScriptResultConsts.KeepImage;
							if (scriptExec != null) {
								ScriptResult.ScriptResultConsts[] jsVals = callJobScriptPageArrived(scriptExec, ctx, batch, page);
								if (jsVals != null) {
									if (jsVals[0] != null) jsSeparation = jsVals[0];
									if (jsVals[1] != null) jsRetention = jsVals[1];
								}
								if (LOG.isDebugEnabled()) LOG.debug(String.format("pageArrived: Separation = %s, Retention = %s.", jsSeparation.name(), jsRetention.name()));
							}
							if (splitFlags != null) {
								if (jsSeparation == ScriptResult.ScriptResultConsts.SepDefault) {
									// The file's options give SepNewDoc only to the first uploaded
									// image, and only when multi-image documents are split per
									// file or every file gets its own document. Because firstPage
									// clears only after an upload, if the script drops the first
									// image the next kept image takes the new-document flag.
									ScriptResult.ScriptResultConsts sep = firstPage && (fio.isCreateDocumentsForMultiDocs() && !r.isSingleImage()
											|| fio.isCreateDocumentsForEachFile()) ? ScriptResult.ScriptResultConsts.SepNewDoc : ScriptResult.ScriptResultConsts.SepDefault;
									if (LOG.isDebugEnabled()) LOG.debug("Using FileImportOptions separation: " + sep.name());
									splitFlags.add(sep);
								} else {
									if (LOG.isDebugEnabled()) LOG.debug("Using Job script separation: " + jsSeparation.name());
									splitFlags.add(jsSeparation);
								}
							}
							keepImage = jsRetention == ScriptResult.ScriptResultConsts.KeepImage;
							if (keepImage) {
								pages.add(page);
								if (doc != null) doc.add(page);
							}
							// Once abort is true, pageScanned is not called for later pages of
							// this file, so the flag cannot be reset; the loop still reads the
							// remaining images and the caller acts on the flag.
							if (doc != null && abort != null && abort.get() != Boolean.TRUE && (keepImage) && scriptExec != null) {
								ScriptResult.ScriptResultConsts jsAbort = callJobScriptPageScanned(scriptExec, ctx, batch, doc, page);
								if (LOG.isDebugEnabled()) LOG.debug(String.format("pageScanned: %s", jsAbort == null ? null : jsAbort.name()));
								abort.set(jsAbort == ScriptResult.ScriptResultConsts.AbortOp);
							}
						} else if (expandPage) {
							if (LOG.isDebugEnabled()) LOG.debug(String.format("inserting expanded page at index=%d", expandPageIdx));
							pages.add(page);
							doc.insert(page, expandPageIdx);
							// The insert position moves forward so expanded pages keep the image
							// order.
							expandPageIdx++;
						}
						if (!createPages || keepImage) {
							uploadFile(tempFile, filename, proc);
							firstPage = false;
							if (LOG.isDebugEnabled())
								LOG.debug(String.format("Uploaded image %d in file %s as %s", index + 1, file.getAbsolutePath(), filename));
						}
					} finally {
						// The file and its folder are removed even when the upload failed; the
						// folder delete fails, with a warning, if it still holds other files.
						if (deleteTmpImageFiles) {
							if (!tempFile.delete()) 
								LOG.warn("Failed to delete temporary file " + tempFile.getAbsolutePath());
							if (!tempFile.getParentFile().delete()) 
								LOG.warn("Failed to remove temporary folder " + tempFile.getParent());
						}
					}
				}
			}				
		} catch (Throwable ex) {
			// Any failure removes every page in the list from the document, including a caller's
			// pages in refresh mode, clears the list only when it was created here, and surfaces
			// as a FileUploadException.
			if (doc != null) for (Page p : pages) doc.remove(p);
			if (createPages) pages.clear();
			throw ex instanceof FileUploadException ? (FileUploadException)ex : new FileUploadException(ex);
		} finally {
			SafeMethods.close(r);
		}
		return pages;
	}
	
	protected void postProcess(File file, boolean addToIgnoreListOnFail) throws DocumentSourceException {
		// The retry record is dropped first, so a later file with the same name starts with no
		// failure history.
		retryRecs.remove(file.getName());
		boolean actionSuccess;
		if (postProcessAction == PostProcessItemAction.Delete)
		    actionSuccess = deleteFile(file, new File(getConfiguration().getWatchDirectory()));
		else if (postProcessAction == PostProcessItemAction.MoveToDirectory)
			actionSuccess = moveFile(file, new File(getConfiguration().getWatchDirectory()), moveToDirSuccess);
		else throw new DocumentSourceException("Unknown value for SuccessFileAction: " + postProcessAction);
		
		// An item that could not be deleted or moved is ignored by absolute path, so later polls
		// do not import it again.
		if (!actionSuccess && addToIgnoreListOnFail) ignoreItem(file.getAbsolutePath());
	}
	
	protected void handleFailure(File file, boolean addToIgnoreListOnFail) throws DocumentSourceException {
		String filename = file.getName();
		RetryRec retryRec = retryRecs.get(filename);
		// The first failure of a name has no record and counts as 0; each later failure increments
		// the stored counter. Records are keyed by bare file name, so same-named files in
		// different subdirectories share one counter.
		int retries = retryRec != null ? ++(retryRec.retries) : 0;
		LOG.debug("Handling failure for {} {}, retries={}", file.isDirectory() ? "Directory" : "File", file.getAbsolutePath(), retries);
		// With maxRetries 0 the first failure is permanent; otherwise the failure becomes
		// permanent when the incremented counter reaches maxRetries exactly.
		if (maxRetries == 0 || retries == maxRetries) {
			LOG.info(String.format("File / directory %s has failed %d times to import, treating as permanent failure.", file.getAbsolutePath(), maxRetries + 1));
			
			boolean actionSuccess;
			if (permFailureAction == PostProcessItemAction.Delete)
			    actionSuccess = deleteFile(file, new File(getConfiguration().getWatchDirectory()));
			else if (permFailureAction == PostProcessItemAction.MoveToDirectory) {
				actionSuccess = moveFile(file, new File(getConfiguration().getWatchDirectory()), moveToDirFailure);
				if (!actionSuccess) LOG.warn("Failed to move " + file.getAbsolutePath());
			}
			else throw new DocumentSourceException("Unknown value for FailureFileAction: " + permFailureAction);
			
			if (!actionSuccess && addToIgnoreListOnFail) ignoreItem(file.getAbsolutePath());
			
			// The record is removed after permanent handling so a new file with the same name
			// starts counting afresh.
			if (retryRec != null) retryRecs.remove(filename);
		} else if (retryRec == null) {
			// A new record is stored only on the first non-permanent failure; later failures
			// update the existing record through the increment above.
			retryRecs.put(filename, new RetryRec(filename));
		}
	}
	
	private static boolean deleteFile(File fileToDelete, File rootDir) {
		LOG.info("Deleting {}", fileToDelete.getAbsolutePath());
		// The same deletion call serves files and directories, and empty parent folders are pruned
		// even when the delete failed.
		boolean success = FileUtils.deleteDir(fileToDelete);
		deleteEmptyParentDirs(fileToDelete.getParentFile(), rootDir);
		if (!success) LOG.warn("Failed to delete {}", fileToDelete.getAbsolutePath());
		return success;
	}
	
	// rootDir is the source of the fileToMove, for example the watch directory
	// The concept behind this is that the file found in fileToMove is first replicated in the targetDir
	// The remaining children dirs stemming from the rootDir are kept as children of targetDir
	private static boolean moveFile(File fileToMove, File rootDir, File targetDir) {
		boolean success;
		try {
			LOG.info(String.format("Moving %s to %s", fileToMove.getAbsolutePath(), targetDir.getAbsolutePath()));
			if (rootDir != null) {	 
				if (!rootDir.isDirectory()) throw new RuntimeException(String.format("Given path %s is not a directory", rootDir.getAbsolutePath()));
				// The relative folder structure is recreated only for items in a subdirectory
				// below the root. For root /w, item /w/a/b/x.pdf and target /s, the relative part
				// "/a/b/x.pdf" loses its leading separator and the name, leaving "a/b/", so the
				// item goes to /s/a/b/x.pdf.
				if (!rootDir.equals(fileToMove) && !rootDir.equals(fileToMove.getParentFile()) && fileToMove.getAbsolutePath().startsWith(rootDir.getAbsolutePath())) {	
					String targetParentName = fileToMove.getAbsolutePath().substring(rootDir.getAbsolutePath().length());
					if (targetParentName.startsWith(File.separator))
						targetParentName = targetParentName.substring(File.pathSeparator.length());
					targetParentName = targetParentName.substring(0, targetParentName.length() - fileToMove.getName().length());
					File newTargetDir = new File(targetDir, targetParentName);
					if (!newTargetDir.exists()) {
						// If the subfolder cannot be created, targetDir is left unchanged and the
						// item lands directly in the target folder.
						if (newTargetDir.mkdirs()) {
							LOG.debug("Created directory {}", newTargetDir.getAbsolutePath());
							targetDir = newTargetDir;
						}
					} else targetDir = newTargetDir;
				}
			}
			
			File dest = new File(targetDir, fileToMove.getName());
			// The item is copied first and the source deleted after; the result reflects the
			// delete, and an IOException from the copy makes it false with the source left in
			// place.
			FileUtils.copyDirectory(fileToMove, dest);
			success = FileUtils.deleteDir(fileToMove);
			deleteEmptyParentDirs(fileToMove.getParentFile(), rootDir);
		} catch (IOException ex) {
			LOG.error("Error while moving " + fileToMove.getAbsolutePath(), ex);
			success = false;
		}
		if (!success) LOG.warn("Failed to move {}", fileToMove.getAbsolutePath());
		return success;
	}

	/**
	 * This will go up on the directory tree until it reaches the root directory and delete
	 * empty directories
	 */
	private static void deleteEmptyParentDirs(File file, File rootDir) {
		File parent = file;
		// Climbing stops at null, at the root, at a non-directory or at the first non-empty
		// folder; after a failed delete the next parent still contains that folder, so the loop
		// ends there.
		while (parent != null && !parent.equals(rootDir) && parent.isDirectory() && parent.list().length == 0) {
			LOG.debug("Directory {} is empty, we will try to delete it", parent.getAbsolutePath());
			boolean parentDeleted = parent.delete();
			if (parentDeleted) LOG.debug("Deleted empty directory {}", parent.getAbsolutePath());
			else LOG.warn("Failed to delete empty directory {}", parent.getAbsolutePath());
			parent = parent.getParentFile();
		}
	}
	
	@Override
	protected File getIgnoreFile() {
		// Depends on start() having set watchDir; the file sits at the top of the watch directory
		// even when subdirectories are scanned.
		return new File(watchDir, IGNORE_FILENAME);
	}

	@Override
	protected List<String> getIgnoreFileCommentLines() {
		// These lines describe the ignore file to anyone who opens it in the watch directory.
		List<String> lines = new ArrayList<String>();
		lines.add("# This file lists files or directories within this directory that will be");
		lines.add("# ignored when looking for new files to import. These files could not be");
		lines.add("# post-processed (after either successful or unsuccessful import) and should");
		lines.add("# not be picked for import in subsequent poll cycles.");
		lines.add("# This file will always hold information for up to the configured number of");
		lines.add("# days and no more. It is automatically cleaned to keep its size small. If a");
		lines.add("# file has been ignored for this number of days and still exists in the");
		lines.add("# directory, it will be picked up again for import. It is therefore necessary");
		lines.add("# to periodically check this file and remove old files from the directory.");
		return lines;
	}
	
	/**
	 * Unchecked so it can leave the recursive walk in findFilesRecursive without a throws clause;
	 * it carries the file that was still too recent and no message.
	 */
	protected static class FileNotReadyException extends RuntimeException {
		private static final long serialVersionUID = 5153340752848443505L;
		final File file;
		protected FileNotReadyException(File file) {
			super();
			this.file = file;
		}
	}
	
}
