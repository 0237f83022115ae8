/*
 * Loads the first OCR kernel that ServiceLoader finds, initializes it once and keeps it in a
 * static field. imageToSearchablePdf calls initialize before each conversion. Any kernel status
 * other than RC_OK becomes a NuanceException.
 */
package daltetec.nuancelib;

import java.io.File;
import java.util.Iterator;
import java.util.ServiceLoader;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Wrapper around the OCR kernel: loads it once and turns its failures into
 * {@link NuanceException}s.
 */
public class NuanceLib {

	private static final Logger LOG = LogManager.getLogger(NuanceLib.class);

	private static KernelApi kernel;

	/**
	 * Loads and initializes the kernel; later calls return at once.
	 */
	public static synchronized void initialize() throws NuanceException {
		if (kernel != null) {
			return;
		}
		// Only the first provider found is used; any others are ignored.
		Iterator<KernelApi> it = ServiceLoader.load(KernelApi.class).iterator();
		if (!it.hasNext()) {
			throw new NuanceException(new ReturnStatus(ReturnStatus.ReturnCode.RC_INIT_ERROR, "API_INIT_ERR",
					"No OCR kernel library installed"));
		}
		KernelApi k = it.next();
		check(k.init());
		LOG.info("OCR kernel {} initialized", k.getClass().getName());
		// The kernel is stored only after init succeeds, so a failed init leaves it null and the
		// next call to initialize tries again.
		kernel = k;
	}

	public static synchronized boolean isInitialized() {
		return kernel != null;
	}

	/**
	 * @see KernelApi#imageToSearchablePdf
	 */
	public static void imageToSearchablePdf(File image, double[] dpi, int[] languageIds, boolean langAutoDetect,
			boolean accurate, File pdf) throws NuanceException {
		// Loads the kernel on first use, so callers need not call initialize beforehand.
		initialize();
		check(kernel.imageToSearchablePdf(image, dpi, languageIds, langAutoDetect, accurate, pdf));
	}

	private static void check(ReturnStatus status) throws NuanceException {
		if (status.getReturnCode() != ReturnStatus.ReturnCode.RC_OK) {
			throw new NuanceException(status);
		}
	}
}
