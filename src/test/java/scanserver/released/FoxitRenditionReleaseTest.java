package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.released.dests.FoxitRenditionHelper;
import stubs.foxit.FoxitRenditionStandIn;

/**
 * Job: the PDFs that an Images Export made for a batch of two documents are sent to Foxit
 * Rendition (the stand-in) and its rendered PDFs replace them in place, with no working files left.
 */
class FoxitRenditionReleaseTest {

	@TempDir
	Path tmp;

	@Test
	void batchOfTwoDocumentsIsRenderedByFoxit() throws Exception {
		FoxitRenditionStandIn foxit = new FoxitRenditionStandIn();
		String url = foxit.start(0);
		try {
			HashMap<Long, List<File>> generated = new HashMap<>();
			for (long doc = 11; doc <= 12; doc++) {
				File pdf = tmp.resolve("doc" + doc + ".pdf").toFile();
				writeImagePdf(pdf);
				generated.put(doc, new ArrayList<>(List.of(pdf)));
			}
			Map<String, Serializable> shared = new HashMap<>();
			shared.put("GeneratedFiles", generated);
			Map<String, String> values = new HashMap<>();
			values.put("baseApiUrl", url);

			DestinationRun.release(new FoxitRenditionHelper(), values, DestinationRun.batchOfTwoDocuments(), shared);

			assertEquals(1, foxit.getFinishedConversions().size());
			FoxitRenditionStandIn.Conversion conversion = foxit.getFinishedConversions().get(0);
			assertEquals("Vector", conversion.strategy);
			assertEquals("0001", conversion.callerId);
			assertEquals(2, conversion.outputs.size());
			for (List<File> files : generated.values()) {
				File pdf = files.get(0);
				try (PDDocument doc = PDDocument.load(pdf)) {
					assertEquals("Foxit Rendition stand-in", doc.getDocumentInformation().getProducer());
					assertEquals(1, doc.getNumberOfPages());
				}
			}
			assertEquals(Arrays.asList("doc11.pdf", "doc12.pdf"), sortedNames(tmp));
		} finally {
			foxit.stop();
		}
	}

	private static List<String> sortedNames(Path dir) throws Exception {
		List<String> names = new ArrayList<>();
		try (var s = Files.list(dir)) {
			s.forEach(p -> names.add(p.getFileName().toString()));
		}
		names.sort(null);
		assertFalse(names.isEmpty());
		return names;
	}

	/** A one-page PDF holding a scanned-like image, as the Images Export writes it. */
	private static void writeImagePdf(File file) throws Exception {
		BufferedImage img = new BufferedImage(850, 1100, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 850, 1100);
		g.setColor(Color.BLACK);
		g.drawString("Document " + file.getName(), 100, 100);
		g.dispose();
		try (PDDocument doc = new PDDocument()) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDImageXObject x = LosslessFactory.createFromImage(doc, img);
			try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
				cs.drawImage(x, 0, 0, page.getMediaBox().getWidth(), page.getMediaBox().getHeight());
			}
			doc.save(file);
		}
		assertTrue(file.length() > 0);
	}
}
