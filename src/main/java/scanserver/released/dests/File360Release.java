/*
 * Writes a released batch out as a File 360 import tree: each document's exported files are copied
 * under the output root and given an IDX.DAT line holding the client number, the application
 * number and the field values. configure reads the root path, thread limit and delete flag.
 * release then, under a file lock, registers the batch folder in Batches.ini, copies the files,
 * and under the lock again removes that entry. In page-level runs the per-page files are regrouped
 * per document by parsing names of the form docId_pageIndex.ext, which checkFilenameParameter
 * validates first. Source files are deleted only when the flag is set and the final Batches.ini
 * update succeeded.
 */
package scanserver.released.dests;

import com.miriria.tc.model.object.IBatch;
import com.miriria.tc.model.object.IDocument;
import com.miriria.tc.model.object.IField;
import com.miriria.tc.model.object.INode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.channels.FileLock;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import scanclient.util.FileUtils;
import scanclient.util.Pair;

import daltetec.model.release.ImagesReleaseCommon;
import daltetec.util.SafeMethods;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;
import scanserver.released.rdpi.ReleaseUtility;

public class File360Release implements ReleaseDestination {
	/**
	 * Static and assigned in configure, so every instance logs through whichever log was
	 * configured last.
	 */
	private static ReleaseLog LOG;

	private String outRootPath;
	private int maxThreads = File360Common.DEF_MAX_THREADS;
	private boolean deleteImagesExportFiles = File360Common.DEF_DELETE_IMAGES_EXPORT_FILES;

	// Updates of the Batches.ini are guarded by a file lock in order to handle
	// concurrency between multiple simultaneous batch releases that
	// target the same batch ini file
	private static final Object mutex = new Object();
	/**
	 * Points to Batches.ini.lock in the output root and is set by configure; release must not run
	 * before configure.
	 */
	private transient File lockFile = null;
	/**
	 * Holds the lock of the current Batches.ini phase; the two lock phases of release reuse the
	 * same field.
	 */
	private transient Pair<FileLock, RandomAccessFile> lock = null;


	/**
	 * The output root is required. MaxConcurrentThreads must parse as a positive int, and the
	 * delete flag uses Boolean.parseBoolean, so any value other than "true" (case-insensitive)
	 * gives false. Empty optional values keep the defaults.
	 */
	@Override
	public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException 
	{
		LOG = log;

		String outRootPathParam = configuration.getParameter(File360Common.PARAM_OUTPUT_ROOT_PATH);
		if ((outRootPathParam == null) || outRootPathParam.isEmpty()) {
			throw new ConfigurationException("No value for parameter " + File360Common.PARAM_OUTPUT_ROOT_PATH);
		} else {
			outRootPath = outRootPathParam;
		}

		// Parse optional parameters

		String intStr = configuration.getParameter(File360Common.PARAM_MAX_THREADS);
		if ((intStr != null) && !intStr.isEmpty()) {
			try {
				int threads = Integer.parseInt(intStr);
				// Zero and negative values are rejected, e.g. "0" fails while "4" sets maxThreads
				// to 4.
				if (threads <= 0) {
					throw new ConfigurationException("Invalid value for parameter " + File360Common.PARAM_MAX_THREADS + ": " + threads);
				} else {
					maxThreads = threads;
				}
			} catch (NumberFormatException ex) {
				throw new ConfigurationException("Could not parse value for parameter " + File360Common.PARAM_MAX_THREADS, ex);
			}
		}

		String booleanStr = configuration.getParameter(File360Common.PARAM_DELETE_IMAGES_EXPORT_FILES);
		if ((booleanStr != null) && !booleanStr.isEmpty()) {
			deleteImagesExportFiles = Boolean.parseBoolean(booleanStr);
		}

		// The lock file will be present in the root of output file root
		lockFile = new File(outRootPath, "Batches.ini.lock");
	}

	@Override
	public int getMaxConcurrentThreads() {
		return maxThreads;
	}

	@Override
	public void start() throws LifecycleException {
	}

	/**
	 * Only a batch node is accepted. The client and application numbers are checked before any
	 * file is touched, so a missing value fails without changing Batches.ini.
	 */
	@Override
	public void release(ReleaseContext context) throws ReleaseException {
		boolean releaseIsSuccess = false;

		INode inode = context.getReleaseItem();
		if (!(inode instanceof IBatch)) {
			throw new ReleaseException("This Release Destination requires that it is configured at the batch level.");
		}

		LOG.info("Node is Batch. Continue!");
		
		// optional parameter
		String batchDir = "Batch"+inode.getBatch().getId();
		// The folder defaults to "Batch" plus the batch id, e.g. Batch42. A non-empty unique name
		// parameter is evaluated as an expression against the batch, and its result, cast to
		// String, replaces the default.
		String uniqueBatchNameParam = context.getReleaseParameter(File360Common.PARAM_BATCH_UNIQUE_NAME_DIR);
		if(uniqueBatchNameParam != null && !uniqueBatchNameParam.isEmpty())
			batchDir = (String)context.evaluateExpression(uniqueBatchNameParam, inode);

		
		LOG.info(String.format("Processing %s %d", inode.getTypeName(), inode.getId()));

		// 1) Check required parameters
		String clientNo = context.getReleaseParameter(File360Common.PARAM_CLIENT_NO);
		if ((clientNo == null) || clientNo.isEmpty()) {
			throw new ReleaseException("No value for required parameter " + File360Common.PARAM_CLIENT_NO);
		}
		
		String applicationNo = context.getReleaseParameter(File360Common.PARAM_APPLICATION_NO);
		if ((applicationNo == null) || applicationNo.isEmpty()) {
			throw new ReleaseException("No value for required parameter " + File360Common.PARAM_APPLICATION_NO);
		}
		
		// 2) Gather exported files
		int docsCount = 0;
		// list of all files that will be copied to another place.
		// Used for "deleteImagesExportFiles"
		List<File> filesToBeDeleted = new ArrayList<File>();;
			
		try {
			// 3) [batch lock]
			// 4) Handle batches.ini
			String batchInfo = inode.getBatch().getCreateDate().toString() + "; " + inode.getBatch().getCreateUser();
			// The value written to Batches.ini is the batch create date's string form, "; ", and
			// the create user.
			LOG.debug("Batch " + inode.getBatch().getId() + ": Will lock/update the Batches.ini for batch folder: " + batchDir);
				try {
					// Lock the file
					lock = FileUtils.lockFile(lockFile);
					LOG.debug("Got FileLock (1st attempt): " + lock);
					// Up to three attempts, two seconds apart. The lock counts as held only when
					// both the pair and its FileLock are non-null.
					if (lock == null || lock.getA() == null) {
						Thread.sleep(2000L);
						lock = FileUtils.lockFile(lockFile);
						LOG.debug("Got FileLock (2nd attempt): " + lock);
						if (lock == null || lock.getA() == null) {
							Thread.sleep(2000L);
							lock = FileUtils.lockFile(lockFile);
							LOG.debug("Got FileLock (3rd attempt): " + lock);
							if (lock == null || lock.getA() == null) {
								throw new ReleaseException("Could not get FileLock on the file after 3 attempts.");
							}
						}
					}

					// Register the batch in the Batches.ini
					initBatchIni(outRootPath, batchDir, batchInfo);

				} catch (Exception ex) {
					// This rewraps everything thrown above, including the three-attempt failure
					// and errors from initBatchIni.
					throw new ReleaseException("Could not get FileLock on the file.", ex);
				} finally {
					// Release the lock (if any)
					LOG.debug("Releasing lock..." + lock);
					// Runs whether or not a lock was obtained, so lock may be null or hold a null
					// FileLock here.
					FileUtils.unlockFile(lock);
				}

			// Get IDs of exported files
			Map<Long,List<File>> fileMap = ReleaseUtility.getExportedIDsMap(context);
			Map<Long,List<File>> fileMapFinal = new HashMap<>();
			
			// An empty export removes the Batches.ini entry added above and ends the release here
			// with releaseIsSuccess still false, so nothing is deleted.
			if (fileMap.isEmpty()) {
				try {
					lock = FileUtils.lockFile(lockFile);
					for (int attempt = 1; attempt < 3 && (lock == null || lock.getA() == null); ++attempt) {
						Thread.sleep(2000L);
						lock = FileUtils.lockFile(lockFile);
					}
					if (lock == null || lock.getA() == null) {
						throw new ReleaseException("Could not get FileLock on the file after 3 attempts.");
					}
					finalizeBatchIni(outRootPath, batchDir);
				} finally {
					FileUtils.unlockFile(lock);
				}
				return;
			}

			LOG.debug(String.format("Found %d INodes that were exported in a previous step", fileMap.size()));
			// Collect the releasable nodes from this item
			List<INode> releasables = new ArrayList<INode>();
			List<INode> releasablesFinal = new ArrayList<INode>();
			ReleaseUtility.collectReleasableNodes(inode, releasables);
			// Any level other than PAGE, including a missing shared object (null), takes the else
			// branch.
			ImagesReleaseCommon.Level runLevel = (ImagesReleaseCommon.Level)context.getSharedObject("RunLevel");

			// we need to re-map the id of the exported images
			// with that of document
			// (images are exported per page)
			if(runLevel==ImagesReleaseCommon.Level.PAGE) {
				// In page runs the exported files are keyed under the batch id. Each file is given
				// to the document whose id is the text before the first underscore, e.g. 17_3.tif
				// goes to document 17.
				List<File> allFiles = fileMap.get(inode.getId());
				// Checks the name format first, so a malformed name fails with a descriptive
				// ReleaseException rather than a bare parse error in the loop below.
				checkFilenameParameter(releasables, allFiles);
				
				// Only IDocument nodes go into releasablesFinal, so other releasable nodes are
				// dropped in page runs.
				for(INode n : releasables) {
					if (n instanceof IDocument) {
						long docId = n.getId();
						List<File> listOfFiles = new ArrayList<>();
						
						for(File f : allFiles) {
							String fName = f.getName();
							String[] sArr = fName.split("_");
							String docIdStr = sArr[0];
							if(docId == Long.parseLong(docIdStr)) {
								listOfFiles.add(f);
							}
						}
						
						// A document with no matching files is still added with an empty list; the
						// main loop skips it.
						releasablesFinal.add(n);
						File[] listOfFilesCleaned = new File[listOfFiles.size()];
						listOfFiles.toArray(listOfFilesCleaned);
						
						// we need to re-sort the images of a single document
						// by page index, before using them in the final dir structure
						Arrays.sort(listOfFilesCleaned, new Comparator<File>(){
					        @Override
					        public int compare(final File f1, final File f2){
					        	// Orders by the number between the first underscore and the first
					        	// dot, so 5_10.tif sorts after 5_9.tif, unlike a plain text
					        	// comparison.
					        	String[] nameParts1 = f1.getName().split("_");
					        	String[] nameParts2 = f2.getName().split("_");
					        	
					        	String pageIndex1 = nameParts1[1];
					        	String pageIndex2 = nameParts2[1];
					        	
					        	String[] pageParts1 = pageIndex1.split("\\.");
					        	String[] pageParts2 = pageIndex2.split("\\.");
					        	
					        	String pageNo1 = pageParts1[0];
					        	String pageNo2 = pageParts2[0];
					        	
					        	return Integer.valueOf(pageNo1).compareTo(Integer.valueOf(pageNo2));
					        }
					    });
						
						// From here on, files are keyed by document id instead of batch id.
						fileMapFinal.put(n.getId(), Arrays.asList(listOfFilesCleaned));

					}
				}
			} else {
				// In other run levels the exported map is already keyed by node id, so it is used
				// as is.
				releasablesFinal.addAll(releasables);
				fileMapFinal.putAll(fileMap);
			}
					
			// Counts only for logging. The denominator is the map size, which can include nodes
			// that end up skipped.
			int i = 0;
			for (INode exportedNode : releasablesFinal) {
				List<File> exportedFiles = fileMapFinal.get(exportedNode.getId());
				if ((exportedFiles == null) || exportedFiles.isEmpty()) {
					continue;
				}

				++i;
				LOG.debug(String.format("Processing INode %d/%d id=%d is %s, with %d exported files: %s",
						i, fileMapFinal.size(), exportedNode.getId(), exportedNode.getTypeName(), 
						exportedFiles.size(), exportedFiles.stream().map(Object::toString).collect(Collectors.joining(", "))));

				// map id of counter to file360 folder structure
				++docsCount;
				// docsCount, which restarts at 1 on each release and counts only nodes with files,
				// is padded to eight digits and split. For docsCount 123, "00000123" becomes the
				// directory batchDir/3/12, and "00000" becomes a prefix of the file names in that
				// directory, e.g. 00000001.tif and 00000IDX.DAT.
				String file360DirStructureFormat = batchDir  + File.separator;
				String file360DocId = String.format("%08d", docsCount);
				file360DirStructureFormat += file360DocId.substring(7, 8) + File.separator;
				file360DirStructureFormat += file360DocId.substring(5, 7) + File.separator;
				file360DirStructureFormat += file360DocId.substring(0, 5);

				if (LOG.isDebugEnabled()) {
					LOG.debug(String.format("[FileToDirMapping]: %s -> %s", file360DocId, file360DirStructureFormat));
				}

				// copy files to the newly created folder structure
				int filesCount = 0;
				// Each file takes a three-digit sequence number plus its original extension, e.g.
				// the second file a.tif becomes ...002.tif. A name without a dot makes substring
				// throw, and the outer catch turns that into a ReleaseException.
				for (File file : exportedFiles) {
					++filesCount;
					String file360FileFormat = "";
					String file360FileId = String.format("%03d", filesCount);

					String name = file.getName();
					file360FileFormat += file360DirStructureFormat + file360FileId + name.substring(name.lastIndexOf("."));

					File file360File = new File(outRootPath, file360FileFormat);
					File parentDir = new File(file360File.getParent());
					// mkdirs also creates missing parents such as the batch folder itself.
					if (!parentDir.exists()) {
						if (!parentDir.mkdirs()) {
							throw new ReleaseException("Failed to create output directory " + parentDir.getAbsolutePath());
						}
					}
					LOG.debug("Batch " + inode.getBatch().getId() + ", document " + exportedNode.getId() + ": Will copy file to " + file360FileFormat);
					FileUtils.copyFile(file, file360File);
					// A source is queued for deletion only after its copy returned without
					// throwing.
					filesToBeDeleted.add(file);
				}

				// create document's idx.dat exported fields

				List<IField> fieldsList = exportedNode.getFieldsAsList();
				// Values follow the order of getFieldsAsList. A null value is written as the text
				// "null" by String.join.
				List<String> fieldsStrList = new ArrayList<>();

				for (final IField field : fieldsList) {
				    fieldsStrList.add(field.getValue());
				}

				// The line is the client number, the application number and ten empty columns,
				// then the field values, all separated by ";" and ended by CRLF, e.g.
				// "C;A;;;;;;;;;;;v1;v2\r\n".
				String idxValue = clientNo + ";" + applicationNo + ";;;;;;;;;;;" + String.join(";", fieldsStrList) + "\r\n";
				String file360IdxFileName = file360DirStructureFormat + "IDX.DAT";

				File file360IdxFile = new File(outRootPath, file360IdxFileName);
				// One IDX.DAT is written per document, next to that document's copied files.
				FileUtils.writeToFile(file360IdxFile, idxValue);
			}

			// 5) [batch lock]
			// 6) Handle batches.ini
			LOG.debug("Batch " + inode.getBatch().getId() + ": Will release/update the Batches.ini for batch folder: " + batchDir);
				// Same three-attempt locking as the first phase. releaseIsSuccess becomes true
				// only after finalizeBatchIni returns, so a failure here keeps the source files.
				try {
					// Lock the file
					lock = FileUtils.lockFile(lockFile);
					LOG.debug("Got FileLock (1st attempt): " + lock);
					if (lock == null || lock.getA() == null) {
						Thread.sleep(2000L);
						lock = FileUtils.lockFile(lockFile);
						LOG.debug("Got FileLock (2nd attempt): " + lock);
						if (lock == null || lock.getA() == null) {
							Thread.sleep(2000L);
							lock = FileUtils.lockFile(lockFile);
							LOG.debug("Got FileLock (3rd attempt): " + lock);
							if (lock == null || lock.getA() == null) {
								throw new ReleaseException("Could not get FileLock on the file after 3 attempts.");
							}
						}
					}

					// Remove the batch entry from the Batches.ini
					finalizeBatchIni(outRootPath, batchDir);
					// success is 'true' when release has finished successfully, i.e.
					// here #finalizeBatchIni has succeded
					releaseIsSuccess = true;
					
				} catch (Exception ex) {
					// Wraps lock failures and finalizeBatchIni errors alike.
					throw new ReleaseException("Could not get FileLock on the file.", ex);
				} finally {
					// Release the lock (if any)
					LOG.debug("Releasing lock..." + lock);
					FileUtils.unlockFile(lock);
				}
		} catch (Exception e) {
			// Every failure, including the ReleaseExceptions thrown above, is wrapped once more
			// here.
			throw new ReleaseException("Failed to do the release.", e);
		} finally {
			// Runs after success, failure and the early return alike, but deletes only when the
			// final Batches.ini update succeeded. A file that cannot be deleted is logged and the
			// loop goes on.
			if (deleteImagesExportFiles && releaseIsSuccess) {
				for (File docFile : filesToBeDeleted) {
					if (LOG.isDebugEnabled()) {
						LOG.debug("Deleting document file " + docFile.getAbsolutePath());
					}
					try {
						if (!docFile.delete()) {
							LOG.warn("Could not delete document file " + docFile.getAbsolutePath());
						}
					} catch (Exception ex) {
						LOG.error("Error while deleting document file " + docFile.getAbsolutePath(), ex);
					}
				}
			}
		}
	}

	@Override
	public void stop() throws LifecycleException {
	}

	private List<IDocument> getDocumentsFromBatch(ReleaseContext context) throws ReleaseException {
		INode node = context.getReleaseItem();
		if (node instanceof IBatch) {
			List<IDocument> documents = node.getDocuments();
			return documents;
		} else {
			throw new ReleaseException("This Release Destination requires that it is configured at the batch level.");
		}
	}

	/**
	 * Adds the entry "batchName=batchInfo" to Batches.ini under an [ALLOC] header. A missing file
	 * is created with the header and the entry. An empty file gets the header appended before the
	 * entry. A file whose first line is not [ALLOC] is rewritten with the header put in front of
	 * its old lines. In every case the last line written carries a trailing CRLF.
	 */
	public static void initBatchIni(String file360RootPath, String batchName, String batchInfo) throws ReleaseException {
		File file = new File(file360RootPath, "Batches.ini");
		try {
			List<String> lines = new ArrayList<String>();
			if (!file.exists()) {
				lines.add("[ALLOC]");
				lines.add(batchName + "=" + batchInfo + "\r\n");

				FileUtils.writeToFileFast(file, File360Common.getByteArray(lines, "UTF8"));

			} else {
				boolean shouldAppend = true;
				Stream stream = null;
				boolean firstLineIsPresent = false;
				String firstLineStr = null;

				try {
					// Only the first line is needed, to decide whether the [ALLOC] header is
					// present.
					stream = Files.lines(Paths.get(file.getAbsolutePath()));
					Optional<String> firstLine = stream.findFirst();
					firstLineIsPresent = firstLine.isPresent();
					firstLineStr = firstLine.orElse(null);
				} finally {
					stream.close();
				}

				if (!firstLineIsPresent)
					lines.add("[ALLOC]");
				else if (!firstLineStr.equals("[ALLOC]")) {
					// this should never happen if the initial creation of Batches.ini
					// is made by File360Release
					lines.add("[ALLOC]");

					// Switches from appending to a full rewrite, because the header must go before
					// the existing content.
					shouldAppend = false;
					InputStreamReader fileReader = null;
					BufferedReader br = null;
					try {
						fileReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
						br = new BufferedReader(fileReader);
						String s;
						while ((s = br.readLine()) != null) {
							lines.add(s);
						}
					} finally {
						SafeMethods.close(fileReader);
						SafeMethods.close(br);
					}
				}

				lines.add(batchName + "=" + batchInfo);

				// Only the last line gets "\r\n" added; in the rewrite case getByteArray supplies
				// the separators between lines.
				List<String> linesFixed = new ArrayList<String>();
				int count = 0;
				for (String line : lines) {
					++count;
					if (count == lines.size()) {
						linesFixed.add(line + "\r\n");
					} else {
						linesFixed.add(line);
					}
				}

				if (shouldAppend)
					FileUtils.appendToFile(file, linesFixed, "UTF8");
				else 
					FileUtils.writeToFileFast(file, File360Common.getByteArray(linesFixed, "UTF8"));
			}
		} catch (Exception ex) {
			throw new ReleaseException(
					"Error while trying to access the Batches.ini in " + file360RootPath + ". " + ex.getMessage());
		}
	}

	/**
	 * Rewrites Batches.ini without the lines for batchName, keeping all other lines in order. A
	 * missing or empty file ends up holding only [ALLOC].
	 */
	public static void finalizeBatchIni(String file360RootPath, String batchName) throws ReleaseException {
		File file = new File(file360RootPath, "Batches.ini");
		try {
			List<String> lines = new ArrayList<String>();
			if (!file.exists()) 
			{
				lines.add("[ALLOC]");
				
				FileUtils.writeToFileFast(file, File360Common.getByteArray(lines, "UTF8"));
			} 
			else 
			{
				Stream stream = null;
				boolean firstLineIsPresent = false;

				try {
					stream = Files.lines(Paths.get(file.getAbsolutePath()));
					Optional<String> firstLine = stream.findFirst();
					firstLineIsPresent = firstLine.isPresent();
				} finally {
					stream.close();
				}

				if (!firstLineIsPresent)
				{
					lines.add("[ALLOC]");
				}
				else
				{
					InputStreamReader fileReader = null;
					BufferedReader br = null;
					try {
						fileReader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8);
						br = new BufferedReader(fileReader);
						String s;
						while ((s = br.readLine()) != null) {
							// Only the batch's own entry "batchName=..." is dropped.
							if (s.startsWith(batchName + "=")) {
								continue;
							}
							lines.add(s);
						}
					} finally {
						SafeMethods.close(fileReader);
						SafeMethods.close(br);
					}
				}

				// Same trailing-CRLF rule as initBatchIni, then the whole file is replaced.
				List<String> linesFixed = new ArrayList<String>();
				int count = 0;
				for (String line : lines) {
					++count;
					if (count == lines.size()) {
						linesFixed.add(line + "\r\n");
					} else {
						linesFixed.add(line);
					}
				}

				FileUtils.writeToFileFast(file, File360Common.getByteArray(linesFixed, "UTF8"));
			}
			
		} catch (Exception ex) {
			throw new ReleaseException(
					"Error while trying to access the Batches.ini in " + file360RootPath + ". " + ex.getMessage());
		}
	}


	/**
	 * Takes the first IDocument among the releasables and walks the files until one names that
	 * document. Every file read before that match must contain an underscore, and its id and page
	 * parts must parse as numbers; files after the match are not checked. With no document at all
	 * it only logs a warning and returns.
	 */
	private static void checkFilenameParameter(List<INode> releasables, List<File> allFiles) throws ReleaseException {
	
			
			IDocument doc = null;
			for(INode n : releasables) {
				if (n instanceof IDocument) {
					doc = (IDocument)n;
					break;
				}
			}
			
			if(doc==null) {
				LOG.warn("No document found to export.");
				return;
			}
			
			boolean atLeastOneDocFound = false;
			
			for(File f : allFiles) {
				String fName = f.getName();
				// E.g. "scan.tif" splits into one part and fails, while "17_3.tif" gives "17" and
				// "3.tif".
				String[] sArr = fName.split("_");
				if(sArr.length<2)
					throw new ReleaseException(String.format("The Images Export 'Filename' parameter does not have the expected format "
							+ "('${DocumentID}_${PageIndex}'). Filename: %s", fName));
				
				String docIdStr = sArr[0];
				String pageIndexAndExtensionStr = sArr[1];
				
				try {
					// double check
					long docId = Long.parseLong(docIdStr);
					// "3.tif" splits on the dot into "3", which must parse as a number, e.g.
					// "3a.tif" fails here.
					String[] sArr_ = pageIndexAndExtensionStr.split("\\.");
					String pageIndexStr = sArr_[0];
					Long.parseLong(pageIndexStr);
					
					if(doc.getId()==docId) {
						atLeastOneDocFound = true;
						
						break;
					}
					
				} catch (NumberFormatException e) {
					throw new ReleaseException(String.format("The Images Export 'Filename' parameter does not have the expected format "
							+ "('${DocumentID}_${PageIndex}'). Filename: %s", fName));
				}
				
			}
			
			// Reached when every name is well-formed but none of them matches the first document's
			// id.
			if(!atLeastOneDocFound) {
				// almost impossible to get here
				throw new ReleaseException(String.format("The Images Export 'Filename' parameter does not have the expected format "
						+ "('${DocumentID}_${PageIndex}'). Filename: %s. No documents found!", allFiles.get(0).getName()));
			}
			
		}
}
