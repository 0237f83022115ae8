package daltetec.model.release;

import com.miriria.tc.model.object.OcrConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.annotations.Annotation;

/**
 * Writes page images to image files (TIFF, PNG, JPEG, ...) and to PDF, with annotations burnt in
 * on request.
 */
public class ImageOutputUtils {

	private static final Logger LOG = LogManager.getLogger(ImageOutputUtils.class);

	/** resolution assumed for images that do not state one */
	public static final int DEFAULT_DPI = 200;

	public enum ImageFormat {
		TIFF("tif"), PNG("png"), JPEG("jpg"), JPEG2000("jp2"), WBMP("wbmp"), PDF("pdf"), PNM("pnm"), GIF("gif"), BMP("bmp"),
		PDFA1a("pdf"), PDFA1b("pdf"), PDFA2a("pdf"), PDFA2b("pdf"), PDFA3a("pdf"), PDFA3b("pdf"),
		PDFplusTEXT_NUANCE("pdf"), PDFplusTEXTPDFA_NUANCE("pdf"), PDFplusTEXT_TESSERACT("pdf");

		private final String ext;

		ImageFormat(String ext) {
			this.ext = ext;
		}

		/**
		 * @return the file extension, without dot
		 */
		public String ext() {
			return ext;
		}

		/**
		 * @return the extension to append to a name made from the template: empty when the
		 *         template already ends with it
		 */
		public String ext(String filenameTemplate) {
			return filenameTemplate != null && filenameTemplate.toLowerCase(Locale.ROOT).endsWith("." + ext) ? "" : ext;
		}

		/**
		 * @return the PDF/A part and level (e.g. "1B"), or null for formats that are not PDF/A
		 */
		public String getPDFAConformance() {
			String n = name();
			return n.startsWith("PDFA") && n.length() == 6 ? n.substring(4).toUpperCase(Locale.ROOT) : null;
		}
	}

	public enum TifCompression {
		CCITT_T_6, JPEG, JPEG2000, JPEG2000_LOSSLESS,
		NUANCE_JPEG_MIN, NUANCE_JPEG_GOOD, NUANCE_JPEG_LOSSLESS,
		NUANCE_JPEG2000_MIN, NUANCE_JPEG2000_GOOD, NUANCE_JPEG2000_LOSSLESS,
		NUANCE_TIF_G4
	}

	public enum AnnotationsOutput {
		BURN, NOBURN
	}

	/**
	 * What the writers need to know of a page besides its image file.
	 */
	public interface PageInfoEx {

		double getDpiX();

		double getDpiY();

		/** annotations to burn into the image */
		List<Annotation> getAnnotations();

		/** bookmark of the page in a PDF, or null */
		String getBookmark();
	}

	/**
	 * @return per page {dpiX, dpiY}; null when there are no page infos
	 */
	public static double[][] getDpiInfo(PageInfoEx[] pageInfos) {
		if (pageInfos == null) {
			return null;
		}
		double[][] dpi = new double[pageInfos.length][];
		for (int i = 0; i < pageInfos.length; i++) {
			dpi[i] = new double[] {dpiOf(pageInfos[i].getDpiX()), dpiOf(pageInfos[i].getDpiY())};
		}
		return dpi;
	}

	static double dpiOf(double dpi) {
		return dpi > 0 ? dpi : DEFAULT_DPI;
	}

	/**
	 * Writes the input images to the output files: all pages to one file when one output file
	 * is given, else one page per output file. The OCR settings are not used by these formats
	 * (searchable PDFs are made by the release dispatcher).
	 *
	 * @param pdfProperties document information for PDF formats (Title, Author, ...), or null
	 * @param progress told of each page, or null
	 * @param tmpDir folder for intermediate files, or null for the system's
	 * @return the input files that could not be written into the output (e.g. documents that are
	 *         neither images nor PDFs)
	 */
	public static List<File> saveImageFiles(File[] inputFiles, File[] outputFiles, PageInfoEx[] pageInfos, ImageFormat format,
			TifCompression bwCompr, TifCompression clrCompr, AnnotationsOutput annOutput, float jpegQuality, boolean binaryOnly,
			boolean binaryDithering, boolean dropTransparency, OcrConfig ocrConfig, String ocrProfileName,
			Map<String, String> pdfProperties, ImageOutputUtilsPdf.ProgressCallback progress, File tmpDir, String producer)
			throws IOException {
		if (format.ext().equals("pdf")) {
			if (format.name().startsWith("PDFplusTEXT")) {
				throw new IOException("Searchable PDFs are made through the release dispatcher, not " + format);
			}
			if (outputFiles.length == 1) {
				return ImageOutputUtilsPdf_PdfBox.imagesToPdf(inputFiles, outputFiles[0], pageInfos, bwCompr, clrCompr, annOutput,
						jpegQuality, binaryOnly, binaryDithering, producer, format.getPDFAConformance(), pdfProperties, progress);
			}
			List<File> skipped = new ArrayList<>();
			for (int i = 0; i < inputFiles.length; i++) {
				skipped.addAll(ImageOutputUtilsPdf_PdfBox.imagesToPdf(new File[] {inputFiles[i]}, outputFiles[i],
						pageInfos == null ? null : new PageInfoEx[] {pageInfos[i]}, bwCompr, clrCompr, annOutput, jpegQuality,
						binaryOnly, binaryDithering, producer, format.getPDFAConformance(), pdfProperties, progress));
			}
			return skipped;
		}
		List<File> skipped = new ArrayList<>();
		List<BufferedImage> images = new ArrayList<>();
		for (int i = 0; i < inputFiles.length; i++) {
			if (progress != null) {
				progress.doFile(i, inputFiles.length, inputFiles[i]);
			}
			BufferedImage img = ImageIO.read(inputFiles[i]);
			if (img == null) {
				LOG.warn("Not an image, skipped: {}", inputFiles[i]);
				skipped.add(inputFiles[i]);
				if (outputFiles.length != 1) {
					images.add(null);
				}
				continue;
			}
			images.add(prepareImage(img, pageInfos == null ? null : pageInfos[i], annOutput, binaryOnly, binaryDithering,
					dropTransparency || format == ImageFormat.JPEG || format == ImageFormat.BMP));
		}
		if (outputFiles.length == 1) {
			writeImages(images, outputFiles[0], format, bwCompr, clrCompr, jpegQuality);
		} else {
			for (int i = 0; i < images.size(); i++) {
				if (images.get(i) != null) {
					writeImages(Collections.singletonList(images.get(i)), outputFiles[i], format, bwCompr, clrCompr, jpegQuality);
				}
			}
		}
		return skipped;
	}

	/**
	 * Makes the images the OCR engine reads: annotations burnt in and binarized where asked.
	 * Input images that need no change are used as they are.
	 *
	 * @param useFiles filled with the file to use for each input
	 * @return the temporary files made, for the caller to delete (null entries for inputs used as
	 *         they are)
	 */
	public static File[] prepareImageFiles_nuance(File[] inputFiles, File[] useFiles, PageInfoEx[] pageInfos,
			AnnotationsOutput annOutput, boolean binaryOnly, boolean binaryDithering,
			ImageOutputUtilsPdf.ProgressCallback progress, File tmpDir, String producer) throws IOException {
		File[] tmpFiles = new File[inputFiles.length];
		for (int i = 0; i < inputFiles.length; i++) {
			if (progress != null) {
				progress.doFile(i, inputFiles.length, inputFiles[i]);
			}
			PageInfoEx info = pageInfos == null ? null : pageInfos[i];
			if (!burns(info, annOutput) && !binaryOnly) {
				useFiles[i] = inputFiles[i];
				continue;
			}
			BufferedImage img = ImageIO.read(inputFiles[i]);
			if (img == null) {
				throw new IOException("Cannot read image " + inputFiles[i]);
			}
			img = prepareImage(img, info, annOutput, binaryOnly, binaryDithering, true);
			tmpFiles[i] = File.createTempFile("ocrin", ".png", tmpDir);
			ImageIO.write(img, "png", tmpFiles[i]);
			useFiles[i] = tmpFiles[i];
		}
		return tmpFiles;
	}

	/**
	 * Burns the annotations, converts to black and white, drops transparency, as asked.
	 */
	static BufferedImage prepareImage(BufferedImage img, PageInfoEx info, AnnotationsOutput annOutput, boolean binaryOnly,
			boolean dithering, boolean dropTransparency) {
		if (burns(info, annOutput)) {
			img = copy(img, BufferedImage.TYPE_INT_RGB);
			Graphics2D g = img.createGraphics();
			try {
				g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
				for (Annotation a : info.getAnnotations()) {
					AnnotationBurner.burn(g, a, img.getWidth(), img.getHeight());
				}
			} finally {
				g.dispose();
			}
		}
		if (binaryOnly && img.getType() != BufferedImage.TYPE_BYTE_BINARY) {
			img = toBinary(img, dithering);
		} else if (dropTransparency && img.getColorModel().hasAlpha()) {
			img = copy(img, BufferedImage.TYPE_INT_RGB);
		}
		return img;
	}

	private static boolean burns(PageInfoEx info, AnnotationsOutput annOutput) {
		return annOutput == AnnotationsOutput.BURN && info != null && info.getAnnotations() != null && !info.getAnnotations().isEmpty();
	}

	static boolean isBinary(BufferedImage img) {
		return img.getColorModel().getPixelSize() == 1;
	}

	public static BufferedImage copy(BufferedImage img, int type) {
		BufferedImage out = new BufferedImage(img.getWidth(), img.getHeight(), type);
		Graphics2D g = out.createGraphics();
		try {
			g.setColor(Color.WHITE);
			g.fillRect(0, 0, img.getWidth(), img.getHeight());
			g.drawImage(img, 0, 0, null);
		} finally {
			g.dispose();
		}
		return out;
	}

	/**
	 * Black and white by threshold at mid grey, or by Floyd-Steinberg error diffusion.
	 */
	public static BufferedImage toBinary(BufferedImage img, boolean dithering) {
		int w = img.getWidth(), h = img.getHeight();
		float[] grey = new float[w * h];
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int rgb = img.getRGB(x, y);
				int a = rgb >>> 24;
				float v = 0.299f * ((rgb >> 16) & 0xff) + 0.587f * ((rgb >> 8) & 0xff) + 0.114f * (rgb & 0xff);
				grey[y * w + x] = (v * a + 255f * (255 - a)) / 255f;
			}
		}
		BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				float old = grey[y * w + x];
				float nv = old < 128 ? 0 : 255;
				out.setRGB(x, y, nv == 0 ? 0xff000000 : 0xffffffff);
				if (dithering) {
					float err = old - nv;
					if (x + 1 < w) grey[y * w + x + 1] += err * 7 / 16;
					if (y + 1 < h) {
						if (x > 0) grey[(y + 1) * w + x - 1] += err * 3 / 16;
						grey[(y + 1) * w + x] += err * 5 / 16;
						if (x + 1 < w) grey[(y + 1) * w + x + 1] += err / 16;
					}
				}
			}
		}
		return out;
	}

	private static void writeImages(List<BufferedImage> images, File out, ImageFormat format, TifCompression bwCompr,
			TifCompression clrCompr, float jpegQuality) throws IOException {
		if (images.isEmpty()) {
			throw new IOException("No page images to write to " + out);
		}
		String formatName;
		switch (format) {
			case TIFF: formatName = "tiff"; break;
			case PNG: formatName = "png"; break;
			case JPEG: formatName = "jpeg"; break;
			case GIF: formatName = "gif"; break;
			case BMP: formatName = "bmp"; break;
			case WBMP: formatName = "wbmp"; break;
			default: throw new IOException("Image format " + format + " cannot be written");
		}
		if (images.size() > 1 && format != ImageFormat.TIFF) {
			throw new IOException(String.format("Image format %s holds one page, not %d", format, images.size()));
		}
		ImageWriter writer = ImageIO.getImageWritersByFormatName(formatName).next();
		out.delete();
		try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
			writer.setOutput(ios);
			if (images.size() > 1) {
				writer.prepareWriteSequence(null);
			}
			for (BufferedImage img : images) {
				if (format == ImageFormat.WBMP && !isBinary(img)) {
					img = toBinary(img, false);
				}
				ImageWriteParam param = writer.getDefaultWriteParam();
				if (format == ImageFormat.TIFF) {
					setTiffCompression(param, isBinary(img) ? bwCompr : clrCompr, jpegQuality, isBinary(img));
				} else if (format == ImageFormat.JPEG) {
					param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					param.setCompressionQuality(jpegQuality);
				}
				IIOImage iio = new IIOImage(img, null, null);
				if (images.size() > 1) {
					writer.writeToSequence(iio, param);
				} else {
					writer.write(null, iio, param);
				}
			}
			if (images.size() > 1) {
				writer.endWriteSequence();
			}
		} finally {
			writer.dispose();
		}
	}

	private static void setTiffCompression(ImageWriteParam param, TifCompression compr, float jpegQuality, boolean binary) {
		String type;
		if (compr == null) {
			type = binary ? "CCITT T.6" : "LZW";
		} else {
			switch (compr) {
				case CCITT_T_6: case NUANCE_TIF_G4: type = binary ? "CCITT T.6" : "LZW"; break;
				case JPEG: case NUANCE_JPEG_MIN: case NUANCE_JPEG_GOOD: case NUANCE_JPEG_LOSSLESS: type = binary ? "CCITT T.6" : "JPEG"; break;
				default: type = "LZW"; break;
			}
		}
		param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
		param.setCompressionType(type);
		if (type.equals("JPEG")) {
			param.setCompressionQuality(jpegQuality);
		}
	}
}
