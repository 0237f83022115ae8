/*
 * Replaces the PDF files produced by an earlier export step with versions compressed by a remote
 * Foxit rendition service. configure validates the parameters and builds the config, start builds
 * the service client, and release processes the current item. release hashes each PDF, skips files
 * whose marker shows they were already handled, reuses downloads left by an earlier run, and sends
 * the rest as one remote conversion. Every remote step is a bounded retry loop, and the flow is
 * prepare, add, upload, verify, start, poll, list output, download, delete. Downloads are then
 * moved over the originals, and the release fails if too few files were converted.
 */
package scanserver.released.dests;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.miriria.foxit.DTOs;
import com.miriria.foxit.FoxitRenditionConfig;
import com.miriria.foxit.FoxitRenditionService;
import com.miriria.tc.model.object.IBatch;
import com.miriria.tc.model.object.IDocument;
import com.miriria.tc.model.object.IFolder;
import com.miriria.tc.model.object.INode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.file.Files;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.Request;

import retrofit2.Response;

import scanclient.util.AtomicFile;
import scanclient.util.FileType;
import scanclient.util.FileUtils;
import scanclient.util.MD5Checksum;

import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseContext;
import scanserver.released.rdpi.ReleaseDestination;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;
import scanserver.released.rdpi.ReleaseLog;

/**
 * configure must run before start, and start before release, because getMaxConcurrentThreads reads
 * foxitRenditionConfig and release reads service.
 */
public class FoxitRenditionRelease implements ReleaseDestination {
    private ReleaseLog LOG;
    private FoxitRenditionService service = null;
    private FoxitRenditionConfig foxitRenditionConfig = null;
    /**
     * Attempt budget for each remote call and the failure budget for polling; the 5 applies only
     * until configure replaces it with the configured maximum.
     */
    private int retries = 5;
    private static final String DEFAULT_MIME_TYPE = "application/pdf";
    /**
     * Upper bound of the configured polling time (maxWaitPollingTimeInMinutes), in whole minutes.
     */
    private static final int MAX_POLLING_WAIT_TIME_IN_MINUTES = 40;
	/**
	 * Suffix of marker files named "<original dir>/<hash>.compr" that record a file as already
	 * replaced.
	 */
	private static final String COMPRESSED_FLAG = ".compr";

    private static final Gson gson = new GsonBuilder()
            .setDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ")
            .setPrettyPrinting()
            .create();

    /**
     * Parameters are read before validation, but any configured parameter with an empty name or a
     * null or empty value aborts configuration. Turning the strings into numbers is left to
     * FoxitRenditionConfig.
     */
    @Override
    public void configure(ReleaseDestinationConfiguration configuration, ReleaseLog log) throws ConfigurationException {
        this.LOG = log;
        String baseApiUrl = configuration.getParameter("baseApiUrl");
        String strategy = configuration.getParameter("strategy");
        String callerId = configuration.getParameter("callerID");
        String failedDocumentsConversionThreshold = configuration.getParameter("failedDocumentsConversionThreshold");
        String maxRetries = configuration.getParameter("maxRetries");
        String maxThreads = configuration.getParameter("maxConcurrentThreads");
        String maxWaitPollingTimeInMinutes = configuration.getParameter("maxWaitPollingTimeInMinutes");
        String globalTimeoutSeconds = configuration.getParameter("globalTimeoutSeconds");
        String enableHttpTrafficDebugLogs = configuration.getParameter("enableHttpTrafficDebugLogs");

        for (Map.Entry<String, String> parameter : configuration.getParameters().entrySet()) {
            assertConfigurationParameter(parameter.getKey(), parameter.getValue());
        }
        this.foxitRenditionConfig = new FoxitRenditionConfig(globalTimeoutSeconds, baseApiUrl, strategy, callerId, maxRetries, maxThreads, failedDocumentsConversionThreshold, maxWaitPollingTimeInMinutes);
        this.retries = foxitRenditionConfig.getMaxRetries();
        // An absent or empty value disables HTTP traffic logs; parseBoolean gives false for
        // anything other than a case-insensitive "true".
        if(enableHttpTrafficDebugLogs != null && !enableHttpTrafficDebugLogs.isEmpty()) {
        	foxitRenditionConfig.setEnableHTTPTrafficDebugLogs(Boolean.parseBoolean(enableHttpTrafficDebugLogs));
        } else {
        	foxitRenditionConfig.setEnableHTTPTrafficDebugLogs(false);
        }
    }

    @Override
    public int getMaxConcurrentThreads() {
        // Depends on configure having run, since foxitRenditionConfig is null before that.
        return foxitRenditionConfig.getMaxThreads();
    }

    @Override
    public void start() throws LifecycleException {
        LOG.info("Foxit Service is starting.");
        // A fresh client is built on each start from the config that configure stored.
        service = new FoxitRenditionService(foxitRenditionConfig);
        LOG.info("Foxit Service had started.");
    }

    @Override
    public void stop() throws LifecycleException {
        LOG.info("Foxit Service is stopping.");
    }
  
    /**
     * Any failure, including the missing shared map, the threshold check or a failed delete of an
     * original, reaches the caller as a ReleaseException.
     */
    @Override
	public void release(ReleaseContext context) throws ReleaseException {
		// The shared "GeneratedFiles" map holds lists of files keyed by a Long; its absence means
		// the export step that fills it did not run first.
		@SuppressWarnings("unchecked")
		Map<Long, List<File>> docFiles = (Map<Long, List<File>>) context.getSharedObject("GeneratedFiles");
        if (docFiles == null) {
            throw new ReleaseException("It seems that Images Export is not configured/added prior to this custom export destination. Please add!");
        }
        Map<File, String> hashOriginalFiles = new HashMap<>();
        Map<String, String> newCompressedFiles = new HashMap<>();
        List<File> compressedFiles = new ArrayList<>();
        List<File> toBeCompressed = new ArrayList<>();

		try {
			service.ensureFoxitIsReady();
			long totalFiles = 0L;
			long alreadyCompressed = 0L;
			for (Map.Entry<Long, List<File>> doc : docFiles.entrySet()) {
				for (File file : doc.getValue()) {
					// Non-PDF files are skipped and left out of totalFiles, so they do not count
					// toward the threshold.
					if (FileType.detect(file).getMimeType() != FileType.MimeType.PDF) {
                        LOG.warn("Not supported file type for this export.");
						continue;
					}
                    // The same File may appear in several lists, so only its first occurrence is
                    // counted, sent and swapped.
                    if (hashOriginalFiles.containsKey(file)) {
						continue;
					}
					totalFiles++;
					String hash = MD5Checksum.getMD5Checksum(file);
					hashOriginalFiles.put(file, hash);
                    // A marker named after this file's current hash means its content already is a
                    // compressed result, so it is skipped and counted as converted.
                    File f = getCompressedFileFlag(file, hash);
                    if (f.exists()) {
						alreadyCompressed++;
						continue;
                    }
					// "<path>.<hash>" is the download target; if it already exists, an earlier run
					// downloaded the result, and it is swapped in without being sent again.
					File nf = new File(file.getAbsolutePath() + "." + hash);
					if (nf.exists()) {
						compressedFiles.add(nf);
					} else {
						toBeCompressed.add(nf);
					}
				}
			}
			if (toBeCompressed.isEmpty()) {
                LOG.info("No file need to be send to Foxit for compression.");
			} else {
				// Files from this call are appended to compressedFiles, after any downloads that
				// were reused.
				sendDocumentsToFoxit(toBeCompressed, compressedFiles, hashOriginalFiles);
			}
			
			// Reached with everything empty only when no PDF was found at all.
			if (hashOriginalFiles.isEmpty() && compressedFiles.isEmpty() && toBeCompressed.isEmpty()) {
                LOG.info("Nothing to convert at Foxit.");
				return;
			}
			// Each compressed file is hashed before the swap, so its marker carries the hash the
			// replaced file will have after the move.
			for (File newCompressedFile : compressedFiles) {
				String newHash = MD5Checksum.getMD5Checksum(newCompressedFile);
                newCompressedFiles.put(newCompressedFile.getAbsolutePath(), newHash);
				// For example "/out/a.pdf.9c1e" maps back to "/out/a.pdf".
				String originalFilePath = getOriginalFileName(newCompressedFile.getAbsolutePath());
				File oldFile = new File(originalFilePath);
                if (oldFile.exists()) {
                    LOG.debug("Original [" + oldFile.getAbsolutePath() + "] file is about to be deleted.");

							// If both File.delete and Files.delete fail, the exception from
							// Files.delete propagates and aborts the whole release.
							if (!oldFile.delete()) {
							LOG.warn("Original [" + oldFile.getAbsolutePath()
                                            + "] file failed to be deleted. Will try an alternative method.");
                                try {
                                    Files.delete(oldFile.toPath());
                                } catch (Exception e) {
								LOG.error("Original [" + oldFile.getAbsolutePath()
                                                + "] file failed to be deleted with the alternative method. Abord!");
									throw e;
								}
							}
						}
                // The marker is created before the move; if the run stops before deleteComprFiles,
                // a later run hashes the replaced file, finds this marker and skips the file.
                getCompressedFileFlag(oldFile, newHash).createNewFile();
				FileUtils.safeMoveFile(newCompressedFile, oldFile);
					}
            // On a full pass every marker created above is removed, so markers persist only after
            // an interrupted run.
            deleteComprFiles(newCompressedFiles);
			// Files skipped through a marker count as converted.
			verifySuccessConversionThreshold(compressedFiles.size() + alreadyCompressed, totalFiles);
		} catch (Exception e) {
			throw new ReleaseException("Failed to do the release for Foxit Rendition.", e);
		}
	}

    /**
     * Compares the share of converted files with the configured percentage; for example 8
     * converted of 10 with a threshold of 90 gives 0.8 < 0.9 and throws, while a threshold of 80
     * passes.
     */
    private void verifySuccessConversionThreshold(long total, long documentsSum) throws ReleaseException {
        int failedCoversionLimit = foxitRenditionConfig.getFailedDocumentsConversionThreshold();
        double successfullDocumentsConvertedPercent = (double) total / (double) documentsSum;
        double failedConversionPercent = (double) failedCoversionLimit / 100;
        if (successfullDocumentsConvertedPercent < failedConversionPercent) {
            throw new ReleaseException("Thresehold limit of succesfully converted documents did not met. Limit: " + failedCoversionLimit + " Total converted: " + total);
        }
    }
	
	/**
	 * An empty or null id means no conversion exists, so there is nothing to remove remotely.
	 */
	private void deleteCurrentFoxitConversion(String uuidStr) throws Exception {
		if (uuidStr == null || uuidStr.isEmpty()) {
            LOG.debug("Conversion never started on Foxit, dont bother deleting anything.");
			return;
		}
		Response<Void> response = null;
		// As in the other remote calls, an unsuccessful HTTP status retries at once, while an
		// IOException waits 5 seconds before the next attempt.
		for (int i = 0; i < retries; i++) {
			try {
				long start = System.currentTimeMillis();
                LOG.debug("TRACKING - Step7 - DeleteConversion - beforesending - currentTimeMillis: " + start);
				response = service.foxitApi.deleteConversion(uuidStr).execute();
				long end = System.currentTimeMillis();
                LOG.debug("TRACKING - Step7 - DeleteConversion - acknowledge - currentTimeMillis: " + end);
				long count = end - start;
                LOG.debug("TRACKING - Step7 - DeleteConversion - acknowledge - duration: " + count / 1000 + " seconds");
				if (!response.isSuccessful()) {
					LOG.error("Conversion failed to get deleted. error: " + response.errorBody() + " uuid:" + uuidStr);
					continue;
				}
                LOG.debug("Conversion successfully deleted. uuid:" + uuidStr);
				return;
			} catch (IOException e) {
				LOG.warn((response != null ? response.errorBody() : null)
						+ "Could not delete Conversion batch from Foxit: , retrying attempt: " + i);
				Thread.sleep(5_000);
			}
		}
		throw new Exception("Failed to delete the batch conversion in Rendition for : " + uuidStr);
	}
	
	/**
	 * Returns the output listing from the first successful response; if every attempt fails it
	 * throws IOException, so no files are downloaded.
	 */
	private DTOs.ConversionFileCollection getCollectionOfConvertedFilesFoxit(String uuidStr) throws Exception {
		Response<DTOs.ConversionFileCollection> response = null;
		for (int i = 0; i < retries; i++) {
			try {
				long start = System.currentTimeMillis();
                LOG.debug("TRACKING - Step6 - RetrieveResults - beforesending - currentTimeMillis: " + start);
				response = service.foxitApi.getOutput(uuidStr).execute();
				long end = System.currentTimeMillis();
                LOG.debug("TRACKING - Step6 - RetrieveResults - acknowledge - currentTimeMillis: " + end);
				long count = end - start;
                LOG.debug("TRACKING - Step6 - RetrieveResults - acknowledge - duration: " + count / 1000 + " seconds");
				if (!response.isSuccessful()) {
					continue;
				}
				DTOs.ConversionFileCollection outputFiles = response.body();
				return outputFiles;
			} catch (IOException e) {
				LOG.warn("Could not collect converted files from Foxit: "
						+ (response != null ? response.errorBody() : null) + ", retrying attempt: " + i);
				Thread.sleep(5_000);
			}
		}
		throw new IOException("Could not collect converted files from Foxit.");
	}

	/**
	 * Confirms that the server recorded the uploaded input under the same absolute path that
	 * addFileInfoForCurrentConversion sent as its name.
	 */
	private void verifyUploadedFile(String uuidStr,
			long fileIndex, File file) throws Exception {
		Response<DTOs.ConversionFile> response = null;
		for (int i = 0; i < retries; i++) {
			try {
				response = service.foxitApi.getInputFileStats(uuidStr, fileIndex).execute();
				// A name mismatch counts like a failed response and retries without waiting.
				if (response == null || !response.isSuccessful() || !response.body().name.equals(file.getAbsolutePath())) {
					continue;
				}
                LOG.debug("Input file uploaded successfully to rendtion server, uuid:" + uuidStr);
				return;
			} catch (IOException e) {
				LOG.warn("Input file uploaded verification failed to Foxit service: "
						+ (response != null ? response.errorBody() : null) + ", retrying attempt: " + i);
				Thread.sleep(5_000);
			}
		}
		throw new Exception("File did no managed to get uploaded successfully. Name:" + file.getAbsolutePath() + " uuid:" + uuidStr);
	}

    /**
     * Registers the file in the conversion and returns the index the server assigns, which the
     * upload and its check then use to address that input.
     */
    private long addFileInfoForCurrentConversion(File file, String uuidStr) throws Exception {
		Response<Long> response = null;
		for (int i = 0; i < retries; i++) {
			try {
				DTOs.ConversionFileForCreation dto = new DTOs.ConversionFileForCreation();
                // The MIME type is always PDF, matching the filter in release.
                dto.mimeType = DEFAULT_MIME_TYPE;
				dto.name = file.getAbsolutePath();
				long start = System.currentTimeMillis();
                LOG.debug("TRACKING - Step2 - AddFiles - beforesending - currentTimeMillis: " + start);
				response = service.foxitApi.addInputFile(uuidStr, dto).execute();
				long end = System.currentTimeMillis();
                LOG.debug("TRACKING - Step2 - AddFiles - acknowledge - currentTimeMillis: " + end);
				long count = end - start;
                LOG.debug("TRACKING - Step2 - AddFiles - acknowledge - duration: " + count / 1000 + " seconds");
				if (!response.isSuccessful()) {
					LOG.error(
							"Could not addInputFile to Foxit: " + response.errorBody() + ", retrying attempt: " + i);
					continue;
				}
				long fileIndex = response.body();
                LOG.debug("Input file added to current conversion with id : " + fileIndex + " uuid:" + uuidStr);
				return fileIndex;
			} catch (IOException e) {
				LOG.warn("Could not addInputFile to Foxit: " + (response != null ? response.errorBody() : null)
						+ ", retrying attempt: " + i);
				Thread.sleep(5_000);
			}
		}
		throw new Exception("Add input file information failed for file: " + file.getAbsolutePath() + " uuid: " + uuidStr);
	}

    /**
     * Creates the remote conversion and returns its UUID as a string; every later step is
     * addressed by this id.
     */
    private String prepareConversion() throws Exception {
		Response<UUID> response = null;
		for (int i = 0; i < retries; i++) {
			try {
				long start = System.currentTimeMillis();
                LOG.debug("TRACKING - Step1 - CreateConversion - beforesending - currentTimeMillis: " + start);
				response = service.foxitApi.prepareConversion().execute();
				long end = System.currentTimeMillis();
                LOG.debug("TRACKING - Step1 - CreateConversion - acknowledge - currentTimeMillis: " + end);
				long count = end - start;
                LOG.debug("TRACKING - Step1 - CreateConversion - acknowledge - duration: " + count / 1000 + " seconds");
				if (!response.isSuccessful()) {
                    LOG.error(response.errorBody() + " Could not prepareConversion, uuid not generated.");
					continue;
				}
				String uuidStr = response.body().toString();
                LOG.debug("Foxit new Conversion created with uuid: " + uuidStr);
				return uuidStr;
			} catch (IOException e) {
				LOG.warn("Prepare Conversion failed. error: " + (response != null ? response.errorBody() : null)
						+ " Retry attempt:" + i);
				Thread.sleep(5_000);
			}
		}
        throw new Exception("Foxit new Conversion failed after retries.");
	}

	/**
	 * Sends the configured strategy and caller id; the conversion only begins processing after
	 * this call succeeds.
	 */
	private void tryStartConversion(String uuidStr) throws Exception {
		Response<UUID> response = null;
		for (int i = 0; i < retries; i++) {
			try {
				DTOs.ConversionParameters params = new DTOs.ConversionParameters();
				params.strategy = foxitRenditionConfig.getStrategy();
				params.callerId = foxitRenditionConfig.getCallerId();
				long start = System.currentTimeMillis();
                LOG.debug("TRACKING - Step4 - StartConversion - beforesending - currentTimeMillis: " + start);
				response = service.foxitApi.startConversion(uuidStr, params).execute();
				long end = System.currentTimeMillis();
                LOG.debug("TRACKING - Step4 - StartConversion - acknowledge - currentTimeMillis: " + end);
				long count = end - start;
                LOG.debug("TRACKING - Step4 - StartConversion - acknowledge - duration: " + count / 1000 + " seconds");
				if (!response.isSuccessful()) {
					LOG.error("Conversion of batch failed to start. error: " + response.errorBody() + " uuid:"
							+ uuidStr);
					continue;
				}
                LOG.debug("Conversion of batch started successfully. uuid:" + uuidStr);
				return;
			} catch (IOException e) {
				LOG.warn("Conversion could not be started. uuid:" + uuidStr + " error:"
						+ (response != null ? response.errorBody() : null) + " retry attempt:" + i);
				Thread.sleep(5_000);
			}
		}
		throw new Exception("Conversion could not be started after retries. uuid:" + uuidStr);
	}

	/**
	 * Files without an "OriginalFileName" metadata entry, or whose name has no hash in the map,
	 * are logged and skipped. Such files, and those whose downloads fail, are missing from
	 * compressedFiles and count against the threshold.
	 */
	private void downloadConvertedFilesWithRetries(DTOs.ConversionFileCollection outputFiles, String uuid,
			List<File> compressedFiles, Map<File, String> hashOriginalFiles) throws Exception {
		// iterate over converted files, download them and name each file using its
		// original name (received as custom metadata) plus the MD5 hash of the original file
		for (DTOs.ConversionFile conversionFile : outputFiles.collection) {
			DTOs.NamedValue originalFilename = conversionFile.metadata.stream()
					.filter(item -> item.name.equals("OriginalFileName")).findAny().orElse(null);
			if (originalFilename == null) {
				LOG.error("While trying download converted file from Foxit, original name did not found for: "
						+ conversionFile.name + " uuid: " + uuid);
				continue;
			}
			String filenameWithPath = originalFilename.value;
			// File equality compares path strings, so the metadata value must match the path of
			// the File key stored in release.
			String hash = hashOriginalFiles.get(new File(filenameWithPath));
			if (hash == null || hash.isEmpty()) {
				LOG.error("Hash not found for " + filenameWithPath + " uuid:" + uuid);
				continue;
			}
			// Ends after the first successful download; if every attempt fails, the file is
			// dropped without an exception.
			for (int i = 0; i < retries; i++) {
				String downloadFileUrl = null;
				try {
					// A missing link throws, and the attempt is spent without waiting.
					downloadFileUrl = conversionFile.links.get(0).href;
				} catch (RuntimeException re) {
					LOG.error("downloadFileUrl is not valid. uuid:" + uuid, re);
					continue;
				}
				File compressedFile = downloadAndWriteFileFromFoxit(downloadFileUrl, filenameWithPath, hash, uuid);
				if (compressedFile != null) {
					compressedFiles.add(compressedFile);
					break;
				}
				Thread.sleep(5_000);
			}
		}
	}
	
	/**
	 * Returns the finished file, or null after an error status or an IOException so that the
	 * caller can retry.
	 */
	private File downloadAndWriteFileFromFoxit(String fileUrl, String filename, String originalHash, String uuid) {
		Request request = new Request.Builder().url(fileUrl).build();
		FileOutputStream out = null;
		// Writes to the same "<original>.<hash>" name that release looks for, so a download that
		// is complete but not yet swapped in is reused on the next run.
		AtomicFile convertedFileHashed = new AtomicFile(filename + "." + originalHash);
		try (okhttp3.Response response = service.httpClient.newCall(request).execute()) {
			if (!response.isSuccessful()) {
				LOG.warn("Failed to download a converted file: " + fileUrl + ", but still retrying. HTTP " + response.code());
				return null;
			}
			InputStream in = response.body().byteStream();
			ReadableByteChannel rbc = Channels.newChannel(in);
			out = convertedFileHashed.startWrite();
			// With a count of Long.MAX_VALUE the transfer copies from the blocking stream until it
			// ends.
			out.getChannel().transferFrom(rbc, 0, Long.MAX_VALUE);
			convertedFileHashed.finishWrite(out);
            LOG.debug("File " + fileUrl + " downloaded successfully from Foxit service for uuid: " + uuid);
			return convertedFileHashed.getBaseFile();
		} catch (IOException e) {
			// Discards the partial write so that no incomplete file sits at the target name.
			convertedFileHashed.failWrite(out);
			LOG.warn("Failed to download a converted file: " + fileUrl + ", but still retrying. error:" + e);
		}
		return null;
	}

    /**
     * Returns normally whether the conversion finished, the failure budget ran out or the time cap
     * passed, so the caller fetches output in every case.
     */
    private void waitForConversionToFinishWithRetries(String uuidStr) throws Exception {
		int retryCounter = 0;
		LocalDateTime now = LocalDateTime.now();
		Duration duration = Duration.ZERO;

        // Only failures use up retryCounter; an unfinished conversion is polled every 5 seconds
        // until the configured polling time (at most 40 minutes).
        while (retryCounter < retries && duration.toMinutes() < Math.min(foxitRenditionConfig.getMaxWaitPollingTimeInMinutes(), MAX_POLLING_WAIT_TIME_IN_MINUTES)) {
			try {
				long start = System.currentTimeMillis();
                LOG.debug("TRACKING - Step5 - WaitingForTheResult (retryCounter=" + retryCounter + ") - beforesending - currentTimeMillis: "
						+ start);
				Response<DTOs.ConversionRequest> response = service.foxitApi.getConversionInfo(uuidStr, "false").execute();
				long end = System.currentTimeMillis();
                LOG.debug("TRACKING - Step5 - WaitingForTheResult (retryCounter=" + retryCounter + ") - acknowledge - currentTimeMillis: "
						+ end);
				long count = end - start;
                LOG.debug("TRACKING - Step5 - WaitingForTheResult (retryCounter=" + retryCounter + ") - acknowledge - duration: "
						+ count / 1000 + " seconds");

				if (!response.isSuccessful()) {
					Thread.sleep(5_000);
					LOG.warn("Waiting for conversion to finish failed, retrying in 5 sec. uuid:" + uuidStr + " error:"
							+ response.errorBody());
					retryCounter++;
				} else {

					DTOs.ConversionRequest conversionRequest = response.body();
					// An empty body counts as a failure and waits 10 seconds in total, sleeping
					// before and after the log.
					if (conversionRequest == null) {
						Thread.sleep(5_000);
						LOG.warn(
								"Waiting for conversion to finish failed, retrying in 5 sec. Cannot deserialize response. uuid:"
										+ uuidStr);
						retryCounter++;
						Thread.sleep(5_000);
					} else if (conversionRequest.finishTime == null || conversionRequest.finishTime.isEmpty()) {
						Thread.sleep(5_000);
					} else {
                        LOG.info("Foxit Conversion service had been completed at: " + conversionRequest.finishTime + ". uuid:" + uuidStr);
						break;
					}
				}
				// Elapsed time is measured from the start of polling and is updated only when no
				// exception occurs. Because toMinutes truncates, 39 min 59 s still continues.
				duration = Duration.between(now, LocalDateTime.now());
			} catch (IOException | InterruptedException e) {
				LOG.error("Unexpected exception occurred, retrying in 5secs.", e);
				retryCounter++;
				Thread.sleep(5_000);
			}
		}
	}

	/**
	 * A batch or folder yields its own document list; any other node is cast to IDocument and
	 * wrapped in a one-element list.
	 */
	private List<IDocument> getDocumentsFromBatchOrSingleFile(ReleaseContext context) throws ReleaseException {
		INode node = context.getReleaseItem();
		
		List<IDocument> documents;
		if (node instanceof IBatch || node instanceof IFolder) {
			documents = node.getDocuments();
		} else {
			documents = new ArrayList<>(1);
			documents.add((IDocument) node);
		}
		return documents;
	}
    
	/**
	 * The name must be non-null and non-empty, and the value non-null and non-empty; otherwise
	 * configuration fails with a message for that case.
	 */
	private void assertConfigurationParameter(String paramName, String paramValue) throws ConfigurationException {
        if (paramName != null && !paramName.isEmpty()) {
            if (paramValue == null) {
                throw new ConfigurationException("No value for parameter " + paramName);
            }
            if (paramValue.isEmpty()) {
                throw new ConfigurationException("Empty value for parameter " + paramName);
            }
            return;
        }
        throw new ConfigurationException("Not allowed empty parameter name");
    }

    /**
     * Cuts the hash suffix after the last ".", so "/x/a.pdf.ab12" becomes "/x/a.pdf" and
     * "/x/a.ab12" becomes "/x/a". A path without a "." after its first character is returned
     * unchanged.
     */
    private String getOriginalFileName(String filePathWithHash) {
        int idx = filePathWithHash.lastIndexOf('.');
		if (idx > 0) {
			return filePathWithHash.substring(0, idx);
		}
		return filePathWithHash;
    }

    /**
     * Keys are paths of downloaded "<original>.<hash>" files, which share the original's
     * directory, so each marker resolves to the one created during the swap.
     */
    private void deleteComprFiles(Map<String, String> newCompressedFiles) {
    	newCompressedFiles.entrySet()
    	.forEach(p -> getCompressedFileFlag(new File(p.getKey()), p.getValue()).delete());
    }
    
    /**
     * All pending files go into one remote conversion. A failure for one file only drops that
     * file, but a failure in any later step throws and skips the final delete.
     */
    private void sendDocumentsToFoxit(List<File> toBeCompressed, List<File> compressedFiles,
			Map<File, String> hashOriginalFiles) throws Exception {
		String uuidStr = prepareConversion();
        toBeCompressed.forEach(f -> {
        	File file = null;
			try {
				// The pending entry is the hash-suffixed target, so the original path is recovered
				// from it before uploading.
				file = new File(getOriginalFileName(f.getAbsolutePath()));
				long fileIndex = addFileInfoForCurrentConversion(file, uuidStr);
				// The upload is addressed by the index the server just returned and uses the same
				// retry budget.
				service.uploadFileAsStream(file.getAbsolutePath(), uuidStr, fileIndex, retries);
				verifyUploadedFile(uuidStr, fileIndex, file);
			} catch (Exception e) {
                LOG.warn("Failed attempt to upload file: " + f.getName() + " error:" + e);
			}
		});
		// Starts even when every upload failed; the threshold check in release then decides the
		// outcome.
		tryStartConversion(uuidStr);
		waitForConversionToFinishWithRetries(uuidStr);
		DTOs.ConversionFileCollection conversionFilesCollection = getCollectionOfConvertedFilesFoxit(uuidStr);
		downloadConvertedFilesWithRetries(conversionFilesCollection, uuidStr, compressedFiles, hashOriginalFiles);
		deleteCurrentFoxitConversion(uuidStr);
	}

	/**
	 * For example a file in "/out" with hash "ab12" gives "/out/ab12.compr"; only the directory
	 * and the hash matter, not the file name.
	 */
	private File getCompressedFileFlag(File file, String hash) {
		return new File(file.getParent() + File.separator + hash + COMPRESSED_FLAG);
	}

}
