/*
 * Builds a watch folder with a PNG page, a two-page PDF and a batch XML that names the test
 * server's job and both pages, then runs a single poll of an XmlDocumentSource over it and checks
 * the result in the database and on disk. The batch is found by its name and node type 'B', its
 * pages are counted two levels below it, and all three input files, not only the XML, must end up
 * in the success folder.
 */
package scanserver.importd.sources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanserver.importd.ImportdTestServer;

/**
 * The batch-XML source against the web app.
 */
class XmlDocumentSourceTest {

	private static ImportdTestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = ImportdTestServer.start("importd_xml");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@Test
	void batchXmlNamingAJobAndTwoPageFilesBecomesABatch() throws Exception {
		File watch = server.folder("watch"), success = server.folder("success"), failure = server.folder("failure");
		// The first page of the document is this blank gray image, written straight into the
		// watched folder.
		ImageIO.write(new BufferedImage(200, 100, BufferedImage.TYPE_BYTE_GRAY), "png", new File(watch, "p1.png"));
		// the second page is the second image of a PDF ("file|index"), rendered
		try (PDDocument pdf = new PDDocument()) {
			pdf.addPage(new PDPage());
			pdf.addPage(new PDPage());
			pdf.save(new File(watch, "p2.pdf"));
		}
		File xml = new File(watch, "batch.xml");
		Files.writeString(xml.toPath(), "<ImageTrust><Batch name=\"from-xml\" jobName=\"" + server.job.getName() + "\"><Document>"
				+ "<Page fileName=\"p1.png\"/><Page fileName=\"p2.pdf|1\"/>"
				+ "</Document></Batch></ImageTrust>");
		// Backdating the XML by a minute keeps it older than the modification threshold set below,
		// so the one poll takes it instead of waiting for the file to settle.
		xml.setLastModified(System.currentTimeMillis() - 60_000);

		XmlDocumentSourceConfiguration conf = new XmlDocumentSourceConfiguration();
		conf.setName("xml");
		conf.setWatchDirectory(watch.getPath());
		// Only the XML matches the mask and becomes an item; the PNG and PDF are reached through
		// its Page elements, yet they are moved to the success folder along with it.
		conf.setFileMask("*.xml");
		conf.setModificationThreshold(1);
		conf.setSuccessAction(PostProcessItemAction.MoveToDirectory);
		conf.setSuccessMoveToFolder(success.getPath());
		conf.setFailureMoveToFolder(failure.getPath());
		XmlDocumentSource source = new XmlDocumentSource(server.engine);
		source.setConfiguration(conf);
		source.start();
		// start and poll are called directly on the test thread, so the batch already exists when
		// the queries below run.
		source.poll();

		long batchId = ((Number) server.query("select id from Nodes where ntype = 'B' and name = 'from-xml'").get(0)).longValue();
		// A page's pid is its document and the document's pid is the batch, so this counts pages
		// two levels down: one from the PNG plus one rendered from the PDF gives 2.
		assertEquals(2L, ((Number) server.query("select count(*) from Nodes p join Nodes d on d.id = p.pid"
				+ " where p.ntype = 'P' and d.pid = ?", batchId).get(0)).longValue());
		String[] done = success.list();
		// File.list gives no fixed order, so the names are sorted before they are compared.
		Arrays.sort(done);
		assertArrayEquals(new String[] {"batch.xml", "p1.png", "p2.pdf"}, done);
	}
}
