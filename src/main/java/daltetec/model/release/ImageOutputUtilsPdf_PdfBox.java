/*
 * Builds one PDF from a list of inputs. PDF files are loaded and their pages imported; other files
 * are read as images, prepared by ImageOutputUtils.prepareImage and placed each on its own page
 * sized from its resolution. An input's bookmark becomes an outline entry pointing at that input's
 * first page. Document properties are applied, then PdfBoxUtils.finish gets the conformance and
 * producer before the save. Loaded source documents stay open until after the save and are closed
 * in the finally block.
 */
package daltetec.model.release;

import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.CCITTFactory;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline;
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem;

import daltetec.pdf.PdfBoxEng;
import daltetec.pdf.pdfbox.PdfBoxUtils;

/**
 * Image-only PDFs (plain or PDF/A) with pdfbox. PDF inputs are taken over page by page.
 */
public class ImageOutputUtilsPdf_PdfBox {

	private static final Logger LOG = LogManager.getLogger(ImageOutputUtilsPdf_PdfBox.class);

	/**
	 * @param pageInfos per input, or null
	 * @param conformance PDF/A part and level, or null for plain PDF
	 * @return the inputs that are neither images nor PDFs
	 */
	public static List<File> imagesToPdf_pdfbox(File[] inputFiles, File outFile, ImageOutputUtils.PageInfoEx[] pageInfos,
			ImageOutputUtils.TifCompression bwCompr, ImageOutputUtils.TifCompression clrCompr,
			ImageOutputUtils.AnnotationsOutput annOutput, float jpegQuality, boolean binaryOnly, boolean binaryDithering,
			String producer, String conformance) throws IOException {
		// Passes no document properties and no progress callback.
		return imagesToPdf(inputFiles, outFile, pageInfos, bwCompr, clrCompr, annOutput, jpegQuality, binaryOnly, binaryDithering,
				producer, conformance, null, null);
	}

	static List<File> imagesToPdf(File[] inputFiles, File outFile, ImageOutputUtils.PageInfoEx[] pageInfos,
			ImageOutputUtils.TifCompression bwCompr, ImageOutputUtils.TifCompression clrCompr,
			ImageOutputUtils.AnnotationsOutput annOutput, float jpegQuality, boolean binaryOnly, boolean binaryDithering,
			String producer, String conformance, Map<String, String> pdfProperties, ImageOutputUtilsPdf.ProgressCallback progress)
			throws IOException {
		List<File> skipped = new ArrayList<>();
		// Imported pages are given the source pages' resources, so the source documents are closed
		// only in the finally block, after doc.save.
		List<PDDocument> sources = new ArrayList<>();
		try (PDDocument doc = new PDDocument(PdfBoxEng.memoryUsage())) {
			// The outline is created on the first bookmark, so a PDF without bookmarks gets no
			// outline.
			PDDocumentOutline outline = null;
			for (int i = 0; i < inputFiles.length; i++) {
				File in = inputFiles[i];
				if (progress != null) {
					progress.doFile(i, inputFiles.length, in);
				}
				ImageOutputUtils.PageInfoEx info = pageInfos == null ? null : pageInfos[i];
				PDPage first;
				// Inputs are told apart by a ".pdf" name ending in any letter case, not by their
				// content.
				if (in.getName().toLowerCase(Locale.ROOT).endsWith(".pdf")) {
					PDDocument src = PDDocument.load(in, PdfBoxEng.memoryUsage());
					sources.add(src);
					first = null;
					for (PDPage p : src.getPages()) {
						PDPage imported = doc.importPage(p);
						imported.setResources(p.getResources());
						// first keeps the first imported page so that the bookmark points at the
						// start of this input. A PDF with no pages leaves it null, and that input
						// gets no bookmark.
						first = first == null ? imported : first;
					}
				} else {
					BufferedImage img = ImageIO.read(in);
					if (img == null) {
						LOG.warn("Neither image nor PDF, skipped: {}", in);
						skipped.add(in);
						// A skipped input adds no page and no bookmark.
						continue;
					}
					// Transparency is dropped only for PDF/A output, that is, when conformance is
					// not null.
					img = ImageOutputUtils.prepareImage(img, info, annOutput, binaryOnly, binaryDithering, conformance != null);
					first = addImagePage(doc, img, info, bwCompr, clrCompr, jpegQuality);
				}
				String bookmark = info == null ? null : info.getBookmark();
				if (bookmark != null && first != null) {
					if (outline == null) {
						outline = new PDDocumentOutline();
						doc.getDocumentCatalog().setDocumentOutline(outline);
					}
					PDOutlineItem item = new PDOutlineItem();
					item.setTitle(bookmark);
					PDPageFitDestination dest = new PDPageFitDestination();
					dest.setPage(first);
					item.setDestination(dest);
					outline.addLast(item);
				}
			}
			// Reached when every input was skipped or the only inputs were PDFs without pages.
			if (doc.getNumberOfPages() == 0) {
				throw new IOException("No pages to write to " + outFile);
			}
			if (pdfProperties != null) {
				setProperties(doc.getDocumentInformation(), pdfProperties);
				// A Producer property is set by setProperties and also replaces the producer
				// argument handed to finish.
				if (pdfProperties.get("Producer") != null) {
					producer = pdfProperties.get("Producer");
				}
			}
			PdfBoxUtils.finish(doc, conformance, producer);
			doc.save(outFile);
		} finally {
			for (PDDocument src : sources) {
				src.close();
			}
		}
		return skipped;
	}

	private static PDPage addImagePage(PDDocument doc, BufferedImage img, ImageOutputUtils.PageInfoEx info,
			ImageOutputUtils.TifCompression bwCompr, ImageOutputUtils.TifCompression clrCompr, float jpegQuality) throws IOException {
		PDImageXObject xo;
		// Binary images are CCITT-encoded. Colour or grey images are JPEG-encoded only for the
		// JPEG, JPEG2000 or NUANCE_JPEG settings; any other setting, including null, gives a
		// lossless image.
		if (ImageOutputUtils.isBinary(img)) {
			xo = CCITTFactory.createFromImage(doc, img);
		} else if (clrCompr == ImageOutputUtils.TifCompression.JPEG || clrCompr == ImageOutputUtils.TifCompression.JPEG2000
				|| (clrCompr != null && clrCompr.name().startsWith("NUANCE_JPEG"))) {
			// pdfbox's JPEGFactory takes transparency only with RGB colours: other pages are laid on white first
			if (img.getColorModel().hasAlpha() && img.getColorModel().getColorSpace().getType() != ColorSpace.TYPE_RGB) {
				img = ImageOutputUtils.copy(img, BufferedImage.TYPE_INT_RGB);
			}
			xo = JPEGFactory.createFromImage(doc, img, jpegQuality);
		} else {
			xo = LosslessFactory.createFromImage(doc, img);
		}
		// An unknown or non-positive resolution falls back to DEFAULT_DPI (200).
		double dpiX = ImageOutputUtils.dpiOf(info == null ? 0 : info.getDpiX());
		double dpiY = ImageOutputUtils.dpiOf(info == null ? 0 : info.getDpiY());
		// Page size is in points, 72 per inch. For example, a 1700-pixel-wide image at 200 dpi
		// gives 1700 * 72 / 200 = 612 points.
		float w = (float) (img.getWidth() * 72 / dpiX);
		float h = (float) (img.getHeight() * 72 / dpiY);
		PDPage page = new PDPage(new PDRectangle(w, h));
		doc.addPage(page);
		try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
			// The image fills the whole page from the lower-left origin.
			cs.drawImage(xo, 0, 0, w, h);
		}
		return page;
	}

	/**
	 * Known keys go to the standard fields (dates as milliseconds), others become custom entries.
	 */
	private static void setProperties(PDDocumentInformation info, Map<String, String> props) {
		for (Map.Entry<String, String> e : props.entrySet()) {
			String v = e.getValue();
			// Keys are matched case-sensitively.
			switch (e.getKey()) {
				case "Title": info.setTitle(v); break;
				case "Author": info.setAuthor(v); break;
				case "Subject": info.setSubject(v); break;
				case "Keywords": info.setKeywords(v); break;
				case "Creator": info.setCreator(v); break;
				case "Producer": info.setProducer(v); break;
				case "CreationDate": case "ModDate":
					Calendar c = Calendar.getInstance();
					try {
						// The value must be epoch milliseconds. A value that does not parse is
						// logged and the field is left unset, since the break leaves the switch.
						c.setTimeInMillis(Long.parseLong(v));
					} catch (NumberFormatException ex) {
						LOG.warn("PDF property {} is not a date: {}", e.getKey(), v);
						break;
					}
					if (e.getKey().equals("CreationDate")) {
						info.setCreationDate(c);
					} else {
						info.setModificationDate(c);
					}
					break;
				// Any other key, including a known key in another letter case, becomes a custom
				// entry.
				default: info.setCustomMetadataValue(e.getKey(), v); break;
			}
		}
	}
}
