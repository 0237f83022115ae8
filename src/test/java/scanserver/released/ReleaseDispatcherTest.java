/*
 * Tests the dispatcher's searchable-PDF path. Each test builds a temporary home in the development
 * layout, reads the configuration from it, initialises the dispatcher with that configuration and
 * calls the dispatcher's PDF method on a generated page image; the dispatcher is stopped in a
 * finally block. The methods run in a fixed order because the first test relies on no licence
 * permit being registered yet in this JVM. The second test registers a permit itself and makes
 * every recognition in the workers fail, so the allowed failure share decides whether a PDF is
 * made.
 */
package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miriria.tc.model.object.NuanceOcrConfig;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.ResourceSemaphore;
import daltetec.model.release.ImageOutputUtils.TifCompression;
import daltetec.nuancelib.NuanceLib;

import scanserver.licensing.ResourceSemaphoreImpl;
import scanserver.released.rdpi.ReleaseException;

/**
 * The searchable PDF of the images export: made by the OCR engine in worker JVMs that the
 * dispatcher starts, only while a licence permit for the engine is held, and page by page without
 * text when the engine fails and the configuration allows it.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReleaseDispatcherTest {

	/**
	 * A fresh home per test; the dispatcher reads released.properties and the build folders from
	 * it.
	 */
	@TempDir
	Path home;

	/** the development layout of the home, from which the workers are started, and its settings */
	private void startDispatcher(String settings) throws Exception {
		// The location of the compiled classes. The home links to it and to the sibling
		// released/lib, so that workers start from that layout.
		Path classes = Paths.get(Main.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		Files.createDirectories(home.resolve("build/released"));
		Files.createSymbolicLink(home.resolve("build/classes"), classes);
		Files.createSymbolicLink(home.resolve("build/released/lib"), classes.resolveSibling("released").resolve("lib"));
		Files.writeString(home.resolve("released.properties"), settings);
		// The home and the netbeans flag are set only while initConfig reads them and are cleared
		// in finally, so later tests in this JVM do not inherit them.
		System.setProperty(Main.PROPERTY_HOME_DIRECTORY, home.toString());
		System.setProperty("netbeans", "true");
		try {
			Main.initConfig();
		} finally {
			System.clearProperty(Main.PROPERTY_HOME_DIRECTORY);
			System.clearProperty("netbeans");
		}
		// Must follow initConfig, because the dispatcher is built from the configuration that
		// initConfig produced.
		ReleaseDispatcher.initialize(Main.getConfigurationBuilder());
	}

	private File page() throws Exception {
		File page = home.resolve("page.png").toFile();
		// A 1400x500 white canvas with 80-point black text drawn at (60,260); the first test looks
		// for this exact text in the PDF.
		BufferedImage img = new BufferedImage(1400, 500, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = img.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 1400, 500);
		g.setColor(Color.BLACK);
		g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 80));
		g.drawString("INVOICE NUMBER 4711", 60, 260);
		g.dispose();
		ImageIO.write(img, "png", page);
		return page;
	}

	@Test
	@Order(1) // before any permit is registered in this JVM
	void searchablePdfIsMadeInAWorkerJvmUnderALicencePermit() throws Exception {
		startDispatcher("");
		try {
			File page = page();
			File pdf = home.resolve("out.pdf").toFile();
			// With no permit registered, the call must fail. The expected message can sit on any
			// cause, so the loop below gathers the messages of the whole cause chain.
			ReleaseException refused = assertThrows(ReleaseException.class, () -> ReleaseDispatcher.createPdfNuance(
					new File[] {page}, pdf, null, TifCompression.NUANCE_TIF_G4, TifCompression.NUANCE_JPEG_GOOD, false,
					new NuanceOcrConfig(), 0, "test", "test"));
			String causes = "";
			for (Throwable t = refused; t != null; t = t.getCause()) {
				causes += t.getMessage() + "\n";
			}
			assertTrue(causes.contains("No ResourceSemaphore registered"), causes);

			// After a one-permit semaphore is registered for the engine attribute, the same call
			// must succeed. The page is passed twice, giving the two pages checked below.
			ResourceSemaphore.registerForAttribute(LicenseAttribute.NUANCE_MAX_USERS,
					new ResourceSemaphoreImpl(LicenseAttribute.NUANCE_MAX_USERS, 1));
			ReleaseDispatcher.createPdfNuance(new File[] {page, page}, pdf, null, TifCompression.NUANCE_TIF_G4,
					TifCompression.NUANCE_JPEG_GOOD, true, new NuanceOcrConfig(), 0, "test", "test");

			try (PDDocument doc = PDDocument.load(pdf)) {
				assertEquals(2, doc.getNumberOfPages());
				String text = new PDFTextStripper().getText(doc);
				// Whitespace runs are collapsed first, so line breaks introduced by text
				// extraction do not break the match.
				assertTrue(text.replaceAll("\\s+", " ").contains("INVOICE NUMBER 4711"), text);
				assertNotNull(doc.getDocumentCatalog().getMetadata(), "PDF/A identification");
			}
			// Recognition happened in a worker, so the library was never initialised in the test
			// JVM.
			assertFalse(NuanceLib.isInitialized(), "the OCR engine runs in the worker JVM, not here");
		} finally {
			ReleaseDispatcher.stop();
		}
	}

	@Test
	@Order(2)
	void pagesTheEngineFailsOnAreAddedWithoutTextWithinTheAllowedShare() throws Exception {
		// every recognition fails in the workers; the options reach them as separate arguments
		startDispatcher("dispatcher.worker.jvm.options=--add-opens=java.base/java.lang=ALL-UNNAMED -Dtesseract.command=false\n");
		try {
			ResourceSemaphore.registerForAttribute(LicenseAttribute.NUANCE_MAX_USERS,
					new ResourceSemaphoreImpl(LicenseAttribute.NUANCE_MAX_USERS, 1));
			File page = page();
			File pdf = home.resolve("out.pdf").toFile();
			// Both pages fail, which is a 100% failure share. With a limit of 50 that exceeds the
			// allowance, so no PDF is accepted and the call throws.
			assertThrows(ReleaseException.class, () -> ReleaseDispatcher.createPdfNuance(new File[] {page, page}, pdf, null,
					TifCompression.NUANCE_TIF_G4, TifCompression.NUANCE_JPEG_GOOD, false, new NuanceOcrConfig(), 50, "test", "test"));

			// With a limit of 100, both failed pages are still added, as images without text.
			ReleaseDispatcher.createPdfNuance(new File[] {page, page}, pdf, null, TifCompression.NUANCE_TIF_G4,
					TifCompression.NUANCE_JPEG_GOOD, false, new NuanceOcrConfig(), 100, "test", "test");
			try (PDDocument doc = PDDocument.load(pdf)) {
				assertEquals(2, doc.getNumberOfPages());
				// Empty text after trimming shows that neither page received a text layer.
				assertEquals("", new PDFTextStripper().getText(doc).trim());
			}
		} finally {
			ReleaseDispatcher.stop();
		}
	}
}
