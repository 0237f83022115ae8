/*
 * Runs the release daemon end to end. BeforeAll creates a seeded database and the daemon home with
 * its properties and template, starts the web app through which a ServerConnector commits batches,
 * and stores the destinations from their helpers' definitions. The tests run in @Order: the daemon
 * is started, batches are committed to jobs whose release configurations are read from the
 * database, and the daemon is stopped, then restarted to resume a locked process and stopped
 * again. Progress is observed by polling database rows with waitFor and by searching the daemon's
 * output, which a reader thread copies into daemonLog.
 */
package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Color;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.apache.catalina.startup.Tomcat;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.hibernate.LockMode;
import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import container.TomcatLauncher;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.annotations.RectangleAnnotation;
import scanclient.util.EncryptUtils;
import scanclient.util.MD5Checksum;
import scanclient.util.ObjUtils;

import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;
import com.telnotra.p8.dto.FilenetP8DocumentClass;
import com.telnotra.p8.dto.FilenetP8ObjectStore;
import com.telnotra.p8.dto.FilenetP8TypeMapping;

import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;
import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.WorkflowUtils;

import scanserver.TestDatabases;
import scanserver.importd.ImportEngineImpl;
import scanserver.importd.ServerConnector;
import scanserver.importd.sources.FileSystemDocumentSource;
import scanserver.importd.sources.FileSystemDocumentSourceConfiguration;
import scanserver.released.dests.File360Helper;
import scanserver.released.dests.FilenetP8Helper;
import scanserver.released.dests.FoxitRenditionHelper;
import scanserver.util.hibernate.HibernateUtil;
import stubs.filenet.P8ContentEngineStandIn;
import stubs.filenet.P8ContentEngineStandIn.P8Object;
import stubs.foxit.FoxitRenditionStandIn;

/**
 * The release daemon as it is installed: a database made and seeded by the DB tooling, the daemon
 * started from its home with the README command, batches committed by a client component through
 * the web app's client API (one by the import daemon's watch-folder source) and released by the
 * daemon to the destinations, and its stop.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ReleasedTest {

	/**
	 * The process id of the build in the name keeps the databases of concurrent builds apart.
	 */
	private static final String DB = "t_release_daemon_" + ProcessHandle.current().pid();

	/**
	 * Static, so one folder serves the whole class: the web app folder, daemon home, outputs, page
	 * images, watch folder and the batch images written before upload.
	 */
	@TempDir
	static Path root;

	private static Path home;
	private static Path out;
	/**
	 * Replaced by each startDaemon call; AfterAll kills it if it is still alive.
	 */
	private static Process daemon;
	private static Thread reader;
	/**
	 * StringBuffer is synchronized, so the reader thread can append while tests search and slice
	 * it.
	 */
	private static final StringBuffer daemonLog = new StringBuffer();
	private static Tomcat webapp;
	private static ServerConnector conn;

	@BeforeAll
	static void createDatabaseAndHome() throws Exception {
		TestDatabases.install(root.toFile(), DB, "server");

		home = Files.createDirectories(root.resolve("released"));
		out = Files.createDirectories(root.resolve("out"));
		// The daemon is started in home with -Dreleased.home=., so it finds its logging setup, XML
		// template and properties there.
		Files.copy(Paths.get("released/log4j2.properties"), home.resolve("log4j2.properties"));
		Files.copy(Paths.get("released/XmlReleaseTemplate.vm"), home.resolve("XmlReleaseTemplate.vm"));
		// Allows two release attempts per batch. assertReleased relies on this when it treats
		// ERROR with attempts >= 2 as final.
		Files.writeString(home.resolve("released.properties"), "released.page.image.directory=" + root.resolve("images") + "\n"
				+ "released.batch.release.max.attempts=2\n");

		// the web app (which also sets Hibernate up in this JVM), where a client component commits the batches
		webapp = TomcatLauncher.start(root.resolve("server").toFile(), 0);
		// Batches are committed by a client component of the import daemon type. The watch-folder
		// source later reuses this connector.
		conn = new ServerConnector(new ClientComponentInfo(ClientComponentInfo.ComponentType.ImportDaemon, "importd-1", root.toString()),
				"http://127.0.0.1:" + webapp.getConnector().getLocalPort() + "/scanserver", "admin", "", false);
		conn.loginClientComponent();

		// the File360, FileNet P8 and Foxit Rendition destinations, as the installer stores them from their helpers
		Session s = HibernateUtil.getSession();
		try {
			s.beginTransaction();
			// These saves go through the Hibernate that the web app set up in this JVM, so the
			// destinations exist before any job refers to them. conf and updateDestinationParams
			// look them up by handler class.
			s.save(new File360Helper().getDefinition());
			s.save(new FilenetP8Helper().getDefinition());
			s.save(new FoxitRenditionHelper().getDefinition());
			s.getTransaction().commit();
		} finally {
			HibernateUtil.closeSession(s);
		}
	}

	@AfterAll
	static void dropDatabase() throws Exception {
		if (daemon != null && daemon.isAlive()) {
			// The daemon is killed and awaited before the web app and Hibernate are shut down and
			// the database it uses is dropped.
			daemon.destroyForcibly().waitFor();
		}
		if (webapp != null) {
			TomcatLauncher.stop(webapp);
		}
		HibernateUtil.shutdown();
		TestDatabases.drop(DB);
	}

	@Test
	@Order(2)
	void daemonStartsOnTheInitializedDatabaseAndRecordsItsInstanceAndHeartbeat() throws Exception {
		startDaemon();

		assertEquals("UP", query("select status from ComponentInstances where compType = 'RELEASED'"));
		Timestamp first = (Timestamp) query("select lastHeartbeat from ComponentInstances where compType = 'RELEASED'");
		// The heartbeat must move past the first value read within 40 seconds, which shows that
		// the daemon keeps updating its row.
		waitFor(40, () -> first.before((Timestamp) query("select lastHeartbeat from ComponentInstances where compType = 'RELEASED'")));
	}

	@Test
	@Order(3)
	void batchOfTwoDocumentsIsReleasedToEveryDestination() throws Exception {
		// One file in a folder for FileMoveRelease. The checks later expect the file under moved
		// and the source folder itself gone.
		Path moveFrom = Files.createDirectories(out.resolve("tomove"));
		Files.writeString(moveFrom.resolve("a.txt"), "a");
		Files.createDirectories(out.resolve("f360"));
		// These are destination-wide values: the output root of File360Release, and keeping the
		// images export files, which its own configuration does not override.
		updateDestinationParams("scanserver.released.dests.File360Release", "OutputRootPath", out.resolve("f360").toString(),
				"DeleteImagesExportFiles", "false");
		// destination-wide settings (parameters the configurations cannot override)
		updateDestinationParams("scanserver.released.dests.DiskRelease", "OutputDirectory", out.resolve("disk").toString(),
				"OutputFilename", "${ID}.xml");
		// One job with six configurations: XML to disk, images as TIFF and as PDF with annotations
		// burnt in, a folder move, a script that writes the document count, and the File360Release
		// export.
		Job job = saveJob(
				conf("scanserver.released.dests.DiskRelease"),
				conf("scanserver.released.dests.ImagesRelease", "OutputDirectory", out.resolve("tif").toString(), "OutputFilename", "${ID}",
						"ImageFormat", "TIFF", "Level", "DOCUMENT", "AnnotationsOutput", "BURN"),
				conf("scanserver.released.dests.ImagesRelease", "OutputDirectory", out.resolve("pdf").toString(), "OutputFilename", "${ID}",
						"ImageFormat", "PDF", "Level", "DOCUMENT", "AnnotationsOutput", "BURN"),
				conf("scanserver.released.dests.FileMoveRelease", "FileToMove", moveFrom.toString(), "MoveTo", out.resolve("moved").toString()),
				conf("scanserver.released.dests.ScriptingRelease", "ScriptRelease",
						"function release(context) { var Files = Java.type('java.nio.file.Files');"
						+ " Files.writeString(java.nio.file.Paths.get('" + out.resolve("script.txt") + "'),"
						+ " 'released ' + context.getReleaseItem().getDocuments().size()); }"),
				conf("scanserver.released.dests.File360Release", "ClientNo", "7", "ApplicationNo", "42"));
		long batchId = createBatchAtExport(job);

		// Waits up to 120 seconds for the release run row of this batch to report finished.
		waitFor(120, () -> "Y".equals(query("select finished from BatchReleaseRuns where nodeId = " + batchId)));
		// the commit ended the job's first step, the daemon its second
		assertEquals("Scan,Export", query("select string_agg(s.name, ',' order by c.idx) from WFCompletedSteps c join WFSteps s on s.id = c.stepId"
				+ " join WFProcesses p on p.id = c.processId where p.nodeId = " + batchId));

		String xml = Files.readString(out.resolve("disk").resolve(batchId + ".xml"));
		// Counts "<Document " by splitting: the split yields one more piece than there are
		// matches, so 2 documents give 3 pieces.
		assertEquals(2, xml.split("<Document ").length - 1, xml);
		File[] tifs = out.resolve("tif").toFile().listFiles();
		File[] pdfs = out.resolve("pdf").toFile().listFiles();
		assertEquals(2, tifs.length);
		assertEquals(2, pdfs.length);
		// The lower id is the first document, whose page carries the annotation.
		long docId = (Long) query("select min(id) from Nodes where ntype = 'D' and pid = " + batchId);
		// the annotation of the first document's page is burnt into its images
		assertTrue(darkPixels(ImageIO.read(out.resolve("tif").resolve(docId + ".tif").toFile())) > 100);
		try (PDDocument pdf = PDDocument.load(out.resolve("pdf").resolve(docId + ".pdf").toFile())) {
			// The first PDF page is rendered at 100 dpi and must also show the burnt annotation. A
			// blank white page would count no dark pixels.
			assertTrue(darkPixels(new PDFRenderer(pdf).renderImageWithDPI(0, 100)) > 100);
		}
		assertTrue(Files.exists(out.resolve("moved/a.txt")) && !Files.exists(moveFrom));
		assertEquals("released 2", Files.readString(out.resolve("script.txt")));
		Path f360 = out.resolve("f360");
		// The output root must hold a Batches.ini that starts with an [ALLOC] section, and the
		// batch folder Batch<id> must contain an IDX.DAT file somewhere inside it.
		assertTrue(Files.readString(f360.resolve("Batches.ini")).startsWith("[ALLOC]"));
		try (var files = Files.walk(f360.resolve("Batch" + batchId))) {
			assertTrue(files.anyMatch(p -> p.getFileName().toString().endsWith("IDX.DAT")));
		}
	}

	@Test
	@Order(4)
	void failingDestinationLeavesTheProcessInErrorWithItsAttemptCounted() throws Exception {
		// The template file is not in the daemon home, so this DiskRelease configuration fails on
		// every attempt.
		Job job = saveJob(conf("scanserver.released.dests.DiskRelease", "Template", "missing.vm"));
		long batchId = createBatchAtExport(job);
		// The process must end in ERROR, with at least one attempt counted and the run still not
		// finished.
		waitFor(90, () -> "ERROR".equals(query("select stepState from WFProcesses where nodeId = " + batchId)));
		assertTrue((Integer) query("select attempts from BatchReleaseRuns where nodeId = " + batchId) >= 1);
		assertEquals("N", query("select finished from BatchReleaseRuns where nodeId = " + batchId));
	}

	@Test
	@Order(5)
	void watchFolderBatchOfAGrayPageWithAlphaIsReleasedToPdf() throws Exception {
		Job job = saveJob(conf("scanserver.released.dests.ImagesRelease", "OutputDirectory", out.resolve("imported").toString(),
				"OutputFilename", "${ID}", "ImageFormat", "PDF", "Level", "DOCUMENT"));
		// Publishes the job and makes it its own instance, because the watch source below is given
		// job.getId() as its job instance id.
		execute("update Jobs set published = true, instanceId = id where id = " + job.getId());
		File watch = Files.createDirectories(root.resolve("watch")).toFile(), png = new File(watch, "gray.png");
		ComponentColorModel grayAlpha = new ComponentColorModel(ColorSpace.getInstance(ColorSpace.CS_GRAY), true, false,
				Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
		// An 850x1100 gray image with an alpha channel; the PDF export must handle this color
		// model and yield one page.
		ImageIO.write(new BufferedImage(grayAlpha, grayAlpha.createCompatibleWritableRaster(850, 1100), false, null), "png", png);
		png.setLastModified(System.currentTimeMillis() - 60_000);
		FileSystemDocumentSourceConfiguration watchConf = new FileSystemDocumentSourceConfiguration();
		watchConf.setName("watch");
		watchConf.setJobInstanceId(job.getId());
		watchConf.setWatchDirectory(watch.getPath());
		watchConf.setFileMask("*");
		watchConf.setFailureAction(PostProcessItemAction.Delete);
		FileSystemDocumentSource source = new FileSystemDocumentSource(new ImportEngineImpl(conn, root.resolve("ignore").toFile(),
				root.resolve("failures").toFile()));
		source.setConfiguration(watchConf);
		source.start();
		// One poll imports the file and commits it as a new batch through conn, so the newest
		// batch node is taken to be that batch.
		source.poll();

		long batchId = (Long) query("select max(id) from Nodes where ntype = 'B'");
		waitFor(120, () -> "Y".equals(query("select finished from BatchReleaseRuns where nodeId = " + batchId)));
		// The query expects exactly one document, because one file was imported.
		long docId = (Long) query("select id from Nodes where ntype = 'D' and pid = " + batchId);
		try (PDDocument pdf = PDDocument.load(out.resolve("imported").resolve(docId + ".pdf").toFile())) {
			assertEquals(1, pdf.getNumberOfPages());
		}
	}

	@Test
	@Order(6)
	void batchOfTwoDocumentsIsReleasedToFoxitRenditionAndFileNetP8() throws Exception {
		FoxitRenditionStandIn foxit = new FoxitRenditionStandIn();
		// A rendition server and a content engine are started on free ports, and their URLs are
		// written into the destination-wide parameters. The job then renders the PDFs, replaces
		// them with renditions and sends the result to the engine.
		P8ContentEngineStandIn ce = new P8ContentEngineStandIn("P8Domain", "p8user", "p8secret");
		ce.addObjectStore("{OS1}", "OS1");
		ce.addDocumentClass("{OS1}", "{DC1}", "Invoice", "Invoice");
		try {
			updateDestinationParams("scanserver.released.dests.FoxitRenditionRelease", "baseApiUrl", foxit.start(0));
			// The password is stored encrypted here; the engine compares the login with the plain
			// value given at its construction.
			updateDestinationParams("scanserver.released.dests.FileNetP8ReleaseIt", "WSURL", ce.start(0), "WSUser", "p8user",
					"WSPassword", EncryptUtils.encryptString("p8secret"));
			Job job = saveJob(
					conf("scanserver.released.dests.ImagesRelease", "OutputDirectory", out.resolve("rendered").toString(),
							"OutputFilename", "${ID}", "ImageFormat", "PDF", "Level", "DOCUMENT"),
					conf("scanserver.released.dests.FoxitRenditionRelease"),
					conf("scanserver.released.dests.FileNetP8ReleaseIt",
							"ObjectStore", ObjUtils.objToXml(new FilenetP8ObjectStore("{OS1}", "OS1")),
							"DocClass", ObjUtils.objToXml(new FilenetP8DocumentClass("{DC1}", "Invoice")),
							"FolderPathFormat", "Scans/${BatchID}",
							"IndexFieldMapper", ObjUtils.objToXml(new ArrayList<>(List.of(
									new FilenetP8TypeMapping("DocumentTitle", "Document Title", "String", "Doc ${DocumentID}", true))))));
			long batchId = createBatchAtExport(job);

			waitFor(120, () -> "Y".equals(query("select finished from BatchReleaseRuns where nodeId = " + batchId)));

			// the Images Export's PDFs were replaced by the renditions, which went to FileNet
			assertEquals(2, foxit.getFinishedConversions().get(0).outputs.size());
			List<P8Object> docs = ce.getDocuments("{OS1}");
			assertEquals(2, docs.size());
			for (P8Object doc : docs) {
				// Titles follow "Doc ${DocumentID}", so removing the prefix gives the id that
				// names the rendered file.
				String docId = doc.getString("DocumentTitle").substring("Doc ".length());
				File pdf = out.resolve("rendered").resolve(docId + ".pdf").toFile();
				try (PDDocument rendered = PDDocument.load(pdf)) {
					assertEquals("Foxit Rendition stand-in", rendered.getDocumentInformation().getProducer());
				}
				assertTrue(doc.checkedIn);
				assertEquals("application/pdf", doc.content.get(0).contentType);
				// The bytes stored in the engine equal the rendition on disk, which shows the
				// replaced file is the one that was sent.
				assertTrue(Arrays.equals(Files.readAllBytes(pdf.toPath()), doc.content.get(0).data));
				// Comes from FolderPathFormat Scans/${BatchID}; for example, batch 57 is filed
				// under /Scans/57.
				assertEquals(List.of("/Scans/" + batchId), doc.folderPaths);
			}
			// the connector logs through the log4j 1 API, the connection pool through SLF4J: both reach Log4j 2
			assertTrue(daemonLog.indexOf("FilenetP8Connector - FilenetP8Connector constructed with wsdlLocation=") >= 0, daemonLog::toString);
			assertTrue(daemonLog.indexOf("SLF4J: ") < 0, daemonLog::toString);
		} finally {
			foxit.stop();
			ce.stop();
		}
	}

	@Test
	@Order(6)
	void pdfsNamedWithAnUppercaseExtensionAreReplacedByTheirRenditions() throws Exception {
		FoxitRenditionStandIn foxit = new FoxitRenditionStandIn();
		try {
			updateDestinationParams("scanserver.released.dests.FoxitRenditionRelease", "baseApiUrl", foxit.start(0));
			Path dir = out.resolve("foxitUpper");
			// Files named <id>.PDF must still be recognised as PDFs and replaced by their
			// renditions.
			assertReleased(batchToFoxit(dir, "DOCUMENT", "${ID}.PDF"));
			assertRenditions(dir, 2);
		} finally {
			foxit.stop();
		}
	}

	@Test
	@Order(6)
	void pdfsListedForTheBatchAndForTheirPagesAreSentOnce() throws Exception {
		FoxitRenditionStandIn foxit = new FoxitRenditionStandIn();
		try {
			updateDestinationParams("scanserver.released.dests.FoxitRenditionRelease", "baseApiUrl", foxit.start(0));
			Path dir = out.resolve("foxitPages");
			// At page level, each PDF is listed under its page and again under the batch. The
			// single conversion must still hold 2 outputs, not 4.
			assertReleased(batchToFoxit(dir, "PAGE", "${ID}"));
			assertEquals(2, foxit.getFinishedConversions().get(0).outputs.size());
			assertRenditions(dir, 2);
		} finally {
			foxit.stop();
		}
	}

	@Test
	@Order(6)
	void retryAfterAnInterruptedRunCountsThePdfsAlreadyReplacedAsConverted() throws Exception {
		int port;
		// Binding port 0 and then closing the socket yields a free port. Nothing listens on it, so
		// the first attempt cannot connect.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// the first attempt finds no rendition server; meanwhile the PDFs get the markers that a run
		// stopped after its swaps leaves
		updateDestinationParams("scanserver.released.dests.FoxitRenditionRelease", "baseApiUrl", "http://127.0.0.1:" + port + "/rendition/",
				"maxRetries", "1");
		try {
			Path dir = out.resolve("foxitRetry");
			// The log length before this batch, so the search below matches only this run's
			// failure message.
			int from = daemonLog.length();
			long batchId = batchToFoxit(dir, "DOCUMENT", "${ID}");
			waitFor(120, () -> daemonLog.indexOf("Prepare Conversion failed", from) >= 0);
			for (File pdf : dir.toFile().listFiles()) {
				// A .compr file named after a PDF's MD5 checksum is the marker that the retry
				// reads as "already replaced".
				Files.createFile(dir.resolve(MD5Checksum.getMD5Checksum(pdf) + ".compr"));
			}
			FoxitRenditionStandIn foxit = new FoxitRenditionStandIn();
			// The server now answers on the same port. The retry must release the batch without
			// sending anything, so no conversion may finish.
			foxit.start(port);
			try {
				assertReleased(batchId);
				assertTrue(foxit.getFinishedConversions().isEmpty());
			} finally {
				foxit.stop();
			}
		} finally {
			// Restores maxRetries for any later use of this destination, even when the test fails.
			updateDestinationParams("scanserver.released.dests.FoxitRenditionRelease", "maxRetries", "5");
		}
	}

	@Test
	@Order(7)
	void daemonStopsCleanly() throws Exception {
		daemon.toHandle().destroy(); // SIGTERM, like Ctrl-C; Process.destroy would also close its output
		assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
		// The reader stops when the output closes. Joining it makes sure the log is complete
		// before it is checked.
		reader.join(10000);
		// Only the last 3000 characters are checked, which is where the stop messages appear.
		String log = daemonLog.substring(Math.max(0, daemonLog.length() - 3000));
		assertTrue(log.contains("Release Daemon stopped."), log);
		assertTrue(log.contains("Release Daemon main thread exits"), log);
	}

	/** starts the daemon in its home with the README command and waits until it is up */
	private static void startDaemon() throws Exception {
		// Uses the test JVM's java and class path, the module opens, and the home as the working
		// directory with -Dreleased.home=.
		List<String> cmd = new ArrayList<>(List.of(javaExe(), "--add-opens=java.base/java.lang=ALL-UNNAMED",
				"--add-opens=java.base/java.util=ALL-UNNAMED", "-Dreleased.home=.", "-cp", System.getProperty("java.class.path"),
				Main.class.getName()));
		// Cleared for each start, so searches see only this daemon's output; offsets taken before
		// a restart no longer apply.
		daemonLog.setLength(0);
		// stderr is merged into stdout so that a single reader gets all output.
		daemon = new ProcessBuilder(cmd).directory(home.toFile()).redirectErrorStream(true).start();
		reader = new Thread(() -> {
			try (InputStream in = daemon.getInputStream()) {
				byte[] buf = new byte[8192];
				// Appends each chunk as it arrives and ends at end of stream, when read returns
				// -1.
				for (int n; (n = in.read(buf)) > 0;) {
					daemonLog.append(new String(buf, 0, n, StandardCharsets.UTF_8));
				}
			} catch (IOException ex) {
				// daemon ended
			}
		});
		// A daemon thread, so a read that stays blocked never keeps the test JVM alive.
		reader.setDaemon(true);
		reader.start();
		// Also stops waiting if the process has died; the next assertion then fails with the log
		// as its message.
		waitFor(90, () -> daemonLog.indexOf("Release Daemon successfully initialized") >= 0 || !daemon.isAlive());
		assertTrue(daemon.isAlive(), daemonLog::toString);
	}

	@Test
	@Order(8)
	void processLeftLockedByThisInstanceIsResumedAtTheNextStart() throws Exception {
		Job job = saveJob(conf("scanserver.released.dests.DiskRelease"));
		long batchId = createBatchAtExport(job);
		// The instance UUID that the daemon keeps in its home. Prefixed with ExportActor-, it is
		// the actor name this daemon recognises as its own.
		Properties uuid = new Properties();
		try (InputStream in = Files.newInputStream(home.resolve("uuid.properties"))) {
			uuid.load(in);
		}
		// as a stop in the middle of a release leaves it
		execute("update WFProcesses set stepState = 'PROCESSING', assignedActor = 'ExportActor-"
				+ uuid.getProperty("released.instance.uuid") + "' where nodeId = " + batchId);
		// The previous test stopped the daemon, so this start must find the PROCESSING process it
		// owns and release it to disk.
		startDaemon();
		waitFor(60, () -> "Y".equals(query("select finished from BatchReleaseRuns where nodeId = " + batchId)));
		assertTrue(Files.exists(out.resolve("disk").resolve(batchId + ".xml")));
		// Stopped again, so AfterAll finds no running daemon before dropping the database.
		daemon.toHandle().destroy();
		assertTrue(daemon.waitFor(60, TimeUnit.SECONDS));
	}

	// ---- batches through the client API

	/** a batch of two documents of one white page each, committed through ServerConnector; the first page has an annotation */
	private static long createBatchAtExport(Job job) throws Exception {
		// The transaction is opened before the uploads and committed with the batch last. The
		// returned value is the new batch id.
		ProcessImpl proc = conn.startBatchTransaction(job.getId());
		Batch batch = new Batch();
		job.add(batch);
		for (int d = 0; d < 2; d++) {
			Document doc = new Document();
			batch.add(doc);
			Page page = new Page();
			page.setFileName("p" + d + ".tif");
			page.setDpiX(100);
			page.setDpiY(100);
			page.setImageWidth(850);
			page.setImageHeight(1100);
			// Only the first page gets a black "APPROVED" rectangle annotation, sized 400x80 at
			// (425,300). The burn checks expect its dark pixels.
			if (d == 0) {
				RectangleAnnotation a = new RectangleAnnotation();
				a.setDisplayText("APPROVED");
				a.setFont("SansSerif:bold:40");
				a.setTextColor(Color.BLACK);
				a.setPosition(425, 300);
				a.setSize(400, 80);
				page.getAnnotations().add(a);
			}
			doc.add(page);
			BufferedImage white = new BufferedImage(850, 1100, BufferedImage.TYPE_BYTE_GRAY);
			white.getGraphics().fillRect(0, 0, 850, 1100);
			// The image is written under root with the page's file name and uploaded under that
			// same name, which ties it to the page.
			File img = root.resolve(page.getFileName()).toFile();
			ImageIO.write(white, "tiff", img);
			conn.uploadFile(proc, img, page.getFileName());
		}
		return conn.saveBatchAndCommitTransaction(batch, proc);
	}

	/** a batch at export of a job that exports it to PDF files in the folder, at the level and with the file name given, for Foxit Rendition */
	private static long batchToFoxit(Path dir, String level, String filename) throws Exception {
		return createBatchAtExport(saveJob(
				conf("scanserver.released.dests.ImagesRelease", "OutputDirectory", dir.toString(), "OutputFilename", filename,
						"ImageFormat", "PDF", "Level", level),
				conf("scanserver.released.dests.FoxitRenditionRelease")));
	}

	/** waits until the batch is released or has failed its last attempt, and asserts that it was released */
	private static void assertReleased(long batchId) throws InterruptedException {
		String finished = "select finished from BatchReleaseRuns where nodeId = " + batchId;
		// Stops at success, or at ERROR once attempts reached the two set in released.properties.
		// A failed batch therefore ends the wait early, and the assertion below then prints the
		// last 6000 log characters.
		waitFor(150, () -> "Y".equals(query(finished)) || "ERROR".equals(query("select p.stepState from WFProcesses p join BatchReleaseRuns r"
				+ " on r.nodeId = p.nodeId where r.attempts >= 2 and p.nodeId = " + batchId)));
		assertEquals("Y", query(finished), () -> daemonLog.substring(Math.max(0, daemonLog.length() - 6000)));
	}

	/** asserts that the folder holds the given number of files, each a rendition of the stand-in */
	private static void assertRenditions(Path dir, int count) throws IOException {
		File[] files = dir.toFile().listFiles();
		assertEquals(count, files.length, Arrays.toString(files));
		for (File pdf : files) {
			try (PDDocument rendered = PDDocument.load(pdf)) {
				assertEquals("Foxit Rendition stand-in", rendered.getDocumentInformation().getProducer());
			}
		}
	}

	private static ReleaseConfiguration conf(String handlerClass, String... params) {
		Session s = HibernateUtil.getSession();
		try {
			ReleaseDestination rd = s.createQuery("from ReleaseDestination where releaseHandlerClass = :c", ReleaseDestination.class)
					.setParameter("c", handlerClass).setMaxResults(1).uniqueResult();
			// The configuration is named after the handler's simple class name. The params
			// alternate name and value, and each value is set on the destination's parameter of
			// that name.
			ReleaseConfiguration conf = new ReleaseConfiguration(handlerClass.substring(handlerClass.lastIndexOf('.') + 1), rd);
			for (int i = 0; i < params.length; i += 2) {
				param(conf.getParameters(), params[i]).setValue(params[i + 1]);
			}
			return conf;
		} finally {
			HibernateUtil.closeSession(s);
		}
	}

	private static ReleaseParam param(List<ReleaseParam> params, String name) {
		// An unknown name throws, so a misspelt parameter fails the test at once instead of being
		// ignored.
		return params.stream().filter(p -> p.getName().equals(name)).findFirst()
				.orElseThrow(() -> new IllegalArgumentException("no parameter " + name));
	}

	private static void updateDestinationParams(String handlerClass, String... params) {
		Session s = HibernateUtil.getSession();
		try {
			s.beginTransaction();
			// uniqueResult expects at most one destination stored for the handler class.
			ReleaseDestination rd = s.createQuery("from ReleaseDestination where releaseHandlerClass = :c", ReleaseDestination.class)
					.setParameter("c", handlerClass).uniqueResult();
			for (int i = 0; i < params.length; i += 2) {
				param(rd.getParameters(), params[i]).setValue(params[i + 1]);
			}
			// a new version, as when the destination is saved, makes the daemon reconfigure a started destination
			s.lock(rd, LockMode.OPTIMISTIC_FORCE_INCREMENT);
			s.getTransaction().commit();
		} finally {
			HibernateUtil.closeSession(s);
		}
	}

	private static Job saveJob(ReleaseConfiguration... confs) {
		Session s = HibernateUtil.getSession();
		try {
			s.beginTransaction();
			Job job = Job.createJobForStandalone();
			// nanoTime keeps the names of jobs saved in the same run distinct.
			job.setName("job" + System.nanoTime());
			// A standalone job with the Scan-Export workflow; every configuration is added to its
			// batch index class, and the job is saved under the entity name JobTpl.
			job.setWorkflow(WorkflowUtils.createWorkflow_ScanExport());
			for (ReleaseConfiguration c : confs) {
				job.getBatchIndexClass().addReleaseConfiguration(c);
			}
			s.save("JobTpl", job);
			s.getTransaction().commit();
			return job;
		} finally {
			HibernateUtil.closeSession(s);
		}
	}

	// ---- helpers

	private static int darkPixels(BufferedImage img) {
		int n = 0;
		for (int y = 0; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// The low byte of getRGB is the blue channel. On gray images and black burnt text
				// it reflects brightness: black (0) counts, white (255) does not.
				if ((img.getRGB(x, y) & 0xff) < 100) {
					n++;
				}
			}
		}
		return n;
	}

	private static Object query(String sql) {
		// Reads a single value from the scanapp schema of this class's database.
		return TestDatabases.value(DB + "?currentSchema=scanapp", sql);
	}

	private static void execute(String sql) throws Exception {
		TestDatabases.execute(DB + "?currentSchema=scanapp", sql);
	}

	private static String javaExe() {
		return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
	}

	/**
	 * Polls every 500 ms. For example, 40 seconds sets the deadline 40000 ms ahead, and once it
	 * passes, the assertion fails with the whole daemon log.
	 */
	private static void waitFor(int seconds, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + seconds * 1000L;
		while (!done.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < end, () -> "timed out; daemon log:\n" + daemonLog);
			Thread.sleep(500);
		}
	}
}
