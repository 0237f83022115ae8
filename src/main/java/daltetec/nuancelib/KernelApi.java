package daltetec.nuancelib;

import java.io.File;

/**
 * The calls of the OCR kernel library that this wrapper uses. An implementation is found with
 * {@link java.util.ServiceLoader}.
 */
public interface KernelApi {

	/**
	 * Loads the engine.
	 */
	ReturnStatus init();

	/**
	 * Recognizes one page image and writes it as a one-page PDF: the image with its text
	 * beneath.
	 *
	 * @param dpi horizontal and vertical resolution of the image
	 * @param languageIds CSDK language ids (0 = English)
	 * @param langAutoDetect let the engine pick the language
	 * @param accurate use the slower, more accurate engine
	 */
	ReturnStatus imageToSearchablePdf(File image, double[] dpi, int[] languageIds, boolean langAutoDetect,
			boolean accurate, File pdf);
}
