package daltetec.pdf;

import org.apache.pdfbox.io.MemoryUsageSetting;

/**
 * Settings of the PDF generation with pdfbox.
 */
public class PdfBoxEng {

	/** main memory a document may use before pdfbox spills to temporary files; 0 or less: no limit */
	public static int maxMemoryMb = 0;

	/**
	 * @return the memory setting for a new or loaded document
	 */
	public static MemoryUsageSetting memoryUsage() {
		return maxMemoryMb > 0 ? MemoryUsageSetting.setupMixed(maxMemoryMb * 1024L * 1024L)
				: MemoryUsageSetting.setupMainMemoryOnly();
	}
}
