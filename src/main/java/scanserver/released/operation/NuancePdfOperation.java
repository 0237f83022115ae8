/*
 * Converts the input image files into one PDF with Nuance OCR, written to the configured output
 * file. Conf collects the output path, per-image dpi, compression and the language and engine
 * settings taken from NuanceOcrConfig. createPdfNuance stamps lastProgress at start and on each
 * per-file progress callback. softTimeoutOccured compares the time since the last stamp with the
 * soft timeout. A Nuance failure becomes an OperationException that asks the worker to terminate
 * only for a general-protection fault during recognition.
 */
package scanserver.released.operation;

import com.miriria.tc.model.object.NuanceOcrConfig;

import java.io.File;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.licensing.LicenseAttribute;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.release.ImageOutputUtilsPdf;
import daltetec.nuancelib.NuanceException;
import daltetec.nuancelib.ReturnStatus;

import scanserver.dispatcher.Operation;
import scanserver.dispatcher.OperationException;

/**
 * Operation for creating PDF with Nuance OCR.
 * 
 */
public class NuancePdfOperation extends Operation<File[], File, NuancePdfOperation.Conf> {
	private static Logger logger = LogManager.getLogger(NuancePdfOperation.class);
	
	public final static String OP_ID = "NuancePdfOperation";
	
	/**
	 * Wall-clock time of the start or of the last progress callback; guarded by this object's lock, shared with
	 * softTimeoutOccured().
	 */
	private long lastProgress = 0;
	
	public static class Conf {
		public File outputFile;
		public double[][] dpiInfos;
		public ImageOutputUtils.TifCompression bwCompr;
		public ImageOutputUtils.TifCompression clrCompr;
		public boolean pdfa;
		public boolean langAutoDetect;
		public int[] csdkIds;
		public boolean useAccurateEngine;
		
		public Conf(File outputFile, double[][] dpiInfos, ImageOutputUtils.TifCompression bwCompr, ImageOutputUtils.TifCompression clrCompr,
		boolean pdfa, NuanceOcrConfig nuanceConfig) {
			this.outputFile = outputFile;
			this.dpiInfos = dpiInfos;
			this.bwCompr = bwCompr;
			this.clrCompr = clrCompr;
			this.pdfa = pdfa;
			this.langAutoDetect = false;
			this.csdkIds = null;
			this.useAccurateEngine = false;
			// Without a NuanceOcrConfig, auto-detection and the accurate engine stay off.
			if(nuanceConfig != null) {
				this.langAutoDetect = (nuanceConfig.getMode() == NuanceOcrConfig.NuanceOcrLangMode.SINGLE_LANG_AUTO);
				this.csdkIds = nuanceConfig.getLanguageCsdkIds();
				this.useAccurateEngine = nuanceConfig.getEngine() == NuanceOcrConfig.NuanceOcrEngine.ACCURATE;
			}
			// A null language list, from an absent config or from getLanguageCsdkIds, is replaced
			// by the one-element array {0}.
			if(this.csdkIds == null) {
				csdkIds = new int[] {0};
			}
		}
	}
	
	/**
	 * The timeouts are in milliseconds, and the operation needs a permit for the NUANCE_MAX_USERS
	 * licence resource.
	 */
	public NuancePdfOperation(File[] input, Conf configuration, int hardTimeout, int softTimeout, String codeBase) {
		super(OP_ID, input, configuration);
		setHardTimeoutMs(hardTimeout);
		setSoftTimeoutMs(softTimeout);
		setCodeBase(codeBase);
		setRequiredResource(LicenseAttribute.NUANCE_MAX_USERS.getId());
		// With a 10000 ms expiry and 5000 ms renewal, the permit is renewed twice within each
		// expiry window.
		setPermitExpTimeoutMs(10000);
		setPermitRenewalIntervalMs(5000);
	}

	/**
	 * Create Nuance PDF
	 * 
	 * @return Generated PDF file
	 * @throws OperationException
	 */
	public File createPdfNuance() {
		try {
			// The soft-timeout clock runs from the start until the first file is processed.
			synchronized (this) {lastProgress = System.currentTimeMillis();}
			File[] inputFiles = getInput();
			Conf conf = getConfiguration();
			ImageOutputUtilsPdf.ProgressCallback progCb = new ImageOutputUtilsPdf.ProgressCallback() {
				@Override
				public void doFile(int idx, int total, File file) {
					// The lock is taken on NuancePdfOperation.this rather than the callback
					// object, so it is the same lock softTimeoutOccured uses.
					synchronized (NuancePdfOperation.this) {lastProgress = System.currentTimeMillis();}
				}
			};
			ImageOutputUtilsPdf.imagesToPdfNuance(inputFiles, conf.outputFile, conf.dpiInfos, conf.bwCompr, conf.clrCompr, conf.langAutoDetect, conf.csdkIds,
					conf.pdfa, conf.useAccurateEngine, progCb);
			// Returns the configured output path; the file itself is written by imagesToPdfNuance.
			return conf.outputFile;
		
		} catch(NuanceException nex) {
			ReturnStatus.ReturnCode rc = nex.getReturnCode();
			String errorCode = nex.getRecApiErrorCode();
			// Only RC_IMG_RECOGNIZE_ERROR combined with the API code "API_GPFAULT_ERR" sets the
			// terminate flag; every other NuanceException is rethrown with the flag false, and
			// exceptions of other types propagate unchanged.
			boolean mustTerminate = rc == ReturnStatus.ReturnCode.RC_IMG_RECOGNIZE_ERROR && errorCode.equals("API_GPFAULT_ERR");
			if(mustTerminate) {
				logger.warn("Severe nuance error occured, worker process must terminate: {}", nex.toString());
				throw new OperationException("Nuance Error", nex, true);
			}
			logger.warn("Nuance error occured, worker process will continue: {}", nex.toString());
			throw new OperationException(nex.getMessage(), nex, false);
		}
	}
	
	@Override
	public boolean softTimeoutOccured() {
		synchronized (NuancePdfOperation.this) {
			// For example, with a soft timeout of 30000 and the last stamp 45000 ms ago, elapsed
			// exceeds the limit and the method returns false; at exactly 30000 it still returns
			// true.
			long elapsed = System.currentTimeMillis() - lastProgress;
			logger.debug("Soft timeout for operation {} with {} ms elapsed since last progress report", getId(), elapsed);
			if(elapsed > getSoftTimeoutMs()) {
				logger.warn("elapsed time {} ms since last progress report larger than soft timeout {}, worker process must terminate.",
						elapsed, getSoftTimeoutMs());
				return false;
			}
			return true;
		}
	}
}
