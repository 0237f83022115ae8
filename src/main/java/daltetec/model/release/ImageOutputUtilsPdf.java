package daltetec.model.release;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.nuancelib.NuanceException;
import daltetec.nuancelib.NuanceLib;
import daltetec.nuancelib.ReturnStatus;
import daltetec.pdf.pdfbox.PdfBoxUtils;

/**
 * Searchable PDFs through the OCR engine (daltetec.nuancelib).
 */
public class ImageOutputUtilsPdf {

	private static final Logger LOG = LogManager.getLogger(ImageOutputUtilsPdf.class);

	/** where the engine runs: in the server itself or in a dispatcher worker */
	public enum NuanceEnvironment {
		Server, ExportDispatcher
	}

	public interface ProgressCallback {
		void doFile(int idx, int total, File file);
	}

	private static NuanceEnvironment environment;

	/**
	 * Loads the OCR engine where it runs: in a worker JVM. The server only records its
	 * environment and leaves the engine to its workers.
	 *
	 * @param binDir folder of the engine's native libraries, or null to use the library path
	 */
	public static synchronized void initializeNuance(NuanceEnvironment env, File binDir) {
		environment = env;
		if (env == NuanceEnvironment.ExportDispatcher) {
			if (binDir != null) {
				// native libraries of the engine are loaded through JNA, which searches this path first
				String jnaLibPath = System.getProperty("jna.library.path");
				System.setProperty("jna.library.path", binDir.getAbsolutePath() + (jnaLibPath == null ? "" : File.pathSeparator + jnaLibPath));
			}
			try {
				NuanceLib.initialize();
			} catch (NuanceException ex) {
				LOG.error("OCR engine not available, searchable PDFs will fail", ex);
			}
		}
	}

	/**
	 * Recognizes each image and writes them, in order, into one searchable PDF.
	 *
	 * @param dpiInfos per page {dpiX, dpiY}, or null
	 * @param csdkIds languages of the text
	 * @param pdfa write PDF/A-1b
	 */
	public static void imagesToPdfNuance(File[] images, File outFile, double[][] dpiInfos, ImageOutputUtils.TifCompression bwCompr,
			ImageOutputUtils.TifCompression clrCompr, boolean langAutoDetect, int[] csdkIds, boolean pdfa, boolean useAccurateEngine,
			ProgressCallback progress) throws NuanceException {
		LOG.debug("Making searchable PDF {} of {} images in environment {}", outFile, images.length, environment);
		List<File> pages = new ArrayList<>(images.length);
		try {
			for (int i = 0; i < images.length; i++) {
				if (progress != null) {
					progress.doFile(i, images.length, images[i]);
				}
				File page = new File(outFile.getAbsolutePath() + "." + i + ".pdf");
				pages.add(page);
				NuanceLib.imageToSearchablePdf(images[i], dpiInfos == null ? null : dpiInfos[i], csdkIds, langAutoDetect,
						useAccurateEngine, page);
			}
			try {
				PdfBoxUtils.mergePdfFiles(pages, outFile, pdfa ? ImageOutputUtils.ImageFormat.PDFA1b.getPDFAConformance() : null, null);
			} catch (IOException ex) {
				throw new NuanceException(new ReturnStatus(ReturnStatus.ReturnCode.RC_OUTPUT_ERROR, "FILE_WRITE_ERR", ex.toString()));
			}
		} finally {
			for (File page : pages) {
				page.delete();
			}
		}
	}
}
