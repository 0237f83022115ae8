/*
 * Merges PDF files with pdfbox into a temporary file next to the output, then reloads it, stamps
 * the producer and dates, and saves the result to the final file. For PDF/A, it also writes XMP
 * identification metadata and an sRGB output intent. mergePdfFiles applies finish to the merged
 * copy, but finish also works on its own on any open document. Both the merge and the reload use
 * the memory setting from PdfBoxEng.
 */
package daltetec.pdf.pdfbox;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.common.PDMetadata;
import org.apache.pdfbox.pdmodel.graphics.color.PDOutputIntent;

import daltetec.pdf.PdfBoxEng;

/**
 * PDF helpers on pdfbox.
 */
public class PdfBoxUtils {

	/**
	 * Merges the PDF files, in order, into one.
	 *
	 * @param conformance PDF/A part and level, e.g. "1B", or null for plain PDF
	 * @param producer producer written into the document information, or null
	 */
	public static void mergePdfFiles(List<File> pdfFiles, File outFile, String conformance, String producer) throws IOException {
		PDFMergerUtility merger = new PDFMergerUtility();
		for (File f : pdfFiles) {
			merger.addSource(f);
		}
		// The merge writes to the output path plus ".merge", e.g. out.pdf.merge, so finish can
		// work on a loaded copy before outFile is written.
		File tmp = new File(outFile.getAbsolutePath() + ".merge");
		merger.setDestinationFileName(tmp.getAbsolutePath());
		try {
			merger.mergeDocuments(PdfBoxEng.memoryUsage());
		} catch (IOException | RuntimeException e) {
			tmp.delete();
			throw e;
		}
		try (PDDocument doc = PDDocument.load(tmp, PdfBoxEng.memoryUsage())) {
			finish(doc, conformance, producer);
			doc.save(outFile);
		} finally {
			// Runs whether finishing or saving succeeded, so the temporary file never remains
			// after the call returns or throws.
			tmp.delete();
		}
	}

	/**
	 * Sets the producer and, for PDF/A, the XMP identification and the sRGB output intent.
	 */
	public static void finish(PDDocument doc, String conformance, String producer) throws IOException {
		PDDocumentInformation info = doc.getDocumentInformation();
		Calendar now = Calendar.getInstance();
		if (producer != null) {
			info.setProducer(producer);
		}
		// An existing creation date is kept and only a missing one takes the current time. The
		// modification date is always set to now.
		if (info.getCreationDate() == null) {
			info.setCreationDate(now);
		}
		info.setModificationDate(now);
		// Without a conformance, only the document information changes; no XMP or output intent is
		// added.
		if (conformance == null) {
			return;
		}
		// XMP times are formatted in UTC, which is why the pattern can end in a literal Z.
		SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		iso.setTimeZone(TimeZone.getTimeZone("UTC"));
		String date = iso.format(now.getTime());
		String createDate = iso.format(info.getCreationDate().getTime());
		// The conformance is split into part and level: "1b" gives part 1 and level B. An empty
		// string would throw at charAt(0). In the producer, & and < are escaped so the packet
		// stays well-formed XML.
		String xmp = "<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
				+ "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\"><rdf:RDF xmlns:rdf=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\">"
				+ "<rdf:Description rdf:about=\"\" xmlns:pdfaid=\"http://www.aiim.org/pdfa/ns/id/\">"
				+ "<pdfaid:part>" + conformance.charAt(0) + "</pdfaid:part>"
				+ "<pdfaid:conformance>" + conformance.substring(1).toUpperCase() + "</pdfaid:conformance></rdf:Description>"
				+ "<rdf:Description rdf:about=\"\" xmlns:xmp=\"http://ns.adobe.com/xap/1.0/\">"
				+ "<xmp:CreateDate>" + createDate + "</xmp:CreateDate><xmp:ModifyDate>" + date + "</xmp:ModifyDate></rdf:Description>"
				+ (producer == null ? "" : "<rdf:Description rdf:about=\"\" xmlns:pdf=\"http://ns.adobe.com/pdf/1.3/\"><pdf:Producer>"
						+ producer.replace("&", "&amp;").replace("<", "&lt;") + "</pdf:Producer></rdf:Description>")
				+ "</rdf:RDF></x:xmpmeta><?xpacket end=\"w\"?>";
		PDMetadata metadata = new PDMetadata(doc);
		metadata.importXMPMetadata(xmp.getBytes(StandardCharsets.UTF_8));
		doc.getDocumentCatalog().setMetadata(metadata);
		// An intent is added only when the document has none, so any existing output intent is
		// kept.
		if (doc.getDocumentCatalog().getOutputIntents().isEmpty()) {
			// The ICC bytes come from Java's built-in sRGB color space, matching the sRGB names
			// set below.
			byte[] icc = ICC_Profile.getInstance(ColorSpace.CS_sRGB).getData();
			PDOutputIntent intent = new PDOutputIntent(doc, new ByteArrayInputStream(icc));
			intent.setInfo("sRGB IEC61966-2.1");
			intent.setOutputCondition("sRGB IEC61966-2.1");
			intent.setOutputConditionIdentifier("sRGB IEC61966-2.1");
			intent.setRegistryName("http://www.color.org");
			doc.getDocumentCatalog().addOutputIntent(intent);
		}
	}
}
