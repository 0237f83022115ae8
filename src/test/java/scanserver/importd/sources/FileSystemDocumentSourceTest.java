/*
 * Drives the watch-folder source directly, without a daemon, against a shared test server. start
 * builds a configuration whose watch, success and failure folders each test makes on the server,
 * then starts the source; each test calls poll itself and checks the database, the folders and the
 * source's ignore list. Every input file is back-dated by sixty seconds so that it is already past
 * the modification threshold of 1 and is taken on the first poll.
 */
package scanserver.importd.sources;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanserver.importd.ImportdTestServer;
import scanserver.importd.sources.FileSystemDocumentSourceConfiguration.BatchCreationMethod;

/**
 * The watch-folder source against the web app: its files become a batch of the job, or take the
 * failure path.
 */
class FileSystemDocumentSourceTest {

	/**
	 * One server for the class; each test uses folders of its own.
	 */
	private static ImportdTestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = ImportdTestServer.start("importd_fs");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@Test
	void twoImageFilesBecomeOneBatchOfTwoWatermarkedPagesAndGoToTheSuccessFolder() throws Exception {
		File watch = server.folder("watch"), success = server.folder("success"), failure = server.folder("failure");
		image(new File(watch, "a.png"), "png");
		image(new File(watch, "b.tif"), "tiff");

		FileSystemDocumentSource source = start(watch, success, failure);
		source.poll();

		// The batch this poll made is the type 'B' node with the highest id.
		long batchId = ((Number) server.query("select max(id) from Nodes where ntype = 'B'").get(0)).longValue();
		// Pages hang under documents, which hang under the batch, so the count follows two parent
		// links.
		assertEquals(2L, ((Number) server.query("select count(*) from Nodes p join Nodes d on d.id = p.pid"
				+ " where p.ntype = 'P' and d.pid = ?", batchId).get(0)).longValue());
		// the commit ended the job's batch creation
		assertTrue(((Number) server.query("select count(*) from WFCompletedSteps c join WFProcesses p on p.id = c.processId"
				+ " where p.nodeId = ?", batchId).get(0)).longValue() >= 1);
		// Both inputs moved to the success folder; the names are sorted because list order is not
		// fixed.
		assertArrayEquals(new String[] {"a.png", "b.tif"}, sorted(success.list()));
		assertEquals(0, watch.list().length);
		// no licence: the page images carry the watermark
		String page = (String) server.query("select min(p.fileName) from Nodes p join Nodes d on d.id = p.pid where d.pid = ?", batchId).get(0);
		BufferedImage img;
		try (Stream<Path> files = Files.walk(server.base.toPath())) {
			img = ImageIO.read(files.filter(f -> f.getFileName().toString().equals(page)).findFirst().get().toFile());
		}
		// More than 100 non-white pixels below the black bar mean something was drawn on the white
		// part of the image.
		assertTrue(notWhite(img) > 100);
	}

	@Test
	void fileThatCannotBeImportedGoesToTheFailureFolderOrElseOnTheIgnoreList() throws Exception {
		File watch = server.folder("watch-bad"), success = server.folder("success-bad"), failure = server.folder("failure-bad");
		Files.writeString(new File(watch, "notes.txt").toPath(), "not an image");
		old(new File(watch, "notes.txt"));
		FileSystemDocumentSource source = start(watch, success, failure);
		source.poll();
		// the job takes no eDocs: the file fails for good at once (no retries) and is moved
		assertArrayEquals(new String[] {"notes.txt"}, failure.list());

		// a failed file that cannot be moved either goes on the ignore list and is left alone
		File other = new File(watch, "other.txt");
		Files.writeString(other.toPath(), "not an image");
		old(other);
		// With the failure folder gone, the next failed file cannot be moved.
		FileUtils.deleteDirectory(failure);
		source.poll();
		assertTrue(other.exists());
		// The ignore file kept in the watch folder lists the file by its absolute path.
		assertTrue(Files.readString(new File(watch, BaseFileSystemDocumentSource.IGNORE_FILENAME).toPath()).contains(other.getAbsolutePath()));
		// A further poll leaves the ignored file alone, so the failure folder is not made again.
		source.poll();
		assertFalse(failure.exists());
	}

	@Test
	void subDirectoryThatFailsAndCannotBeMovedIsLeftAloneByLaterPolls() throws Exception {
		File watch = server.folder("watch-dirs"), success = server.folder("success-dirs"), failure = server.folder("failure-dirs");
		File bad = new File(watch, "bad");
		bad.mkdir();
		Files.writeString(new File(bad, "notes.txt").toPath(), "not an image");
		old(new File(bad, "notes.txt"));
		old(bad);
		// Each subdirectory of the watch folder becomes its own batch.
		FileSystemDocumentSource source = start(watch, success, failure, BatchCreationMethod.OneForEverySubDirectory);
		// a file in place of the failure folder: the directory cannot be moved and goes on the ignore list
		FileUtils.deleteDirectory(failure);
		Files.writeString(failure.toPath(), "");
		// Fails the test if poll does not return within 60 s.
		assertTimeoutPreemptively(Duration.ofSeconds(60), source::poll);
		assertTrue(bad.isDirectory());

		// Even with the failure folder back, the ignored directory is not taken again.
		Files.delete(failure.toPath());
		failure.mkdir();
		source.poll();
		assertTrue(new File(bad, "notes.txt").exists());
		assertEquals(0, failure.list().length);
	}

	private static FileSystemDocumentSource start(File watch, File success, File failure) throws Exception {
		return start(watch, success, failure, BatchCreationMethod.OneWithAllContents);
	}

	private static FileSystemDocumentSource start(File watch, File success, File failure, BatchCreationMethod batches) throws Exception {
		FileSystemDocumentSourceConfiguration conf = new FileSystemDocumentSourceConfiguration();
		conf.setBatchCreationMethod(batches);
		conf.setName(watch.getName());
		conf.setJobInstanceId(server.job.getInstanceId());
		conf.setWatchDirectory(watch.getPath());
		// The mask "*" takes every file, and the threshold of 1 lets files back-dated by sixty
		// seconds through.
		conf.setFileMask("*");
		conf.setModificationThreshold(1);
		conf.setSuccessAction(PostProcessItemAction.MoveToDirectory);
		conf.setSuccessMoveToFolder(success.getPath());
		conf.setFailureAction(PostProcessItemAction.MoveToDirectory);
		conf.setFailureMoveToFolder(failure.getPath());
		FileSystemDocumentSource source = new FileSystemDocumentSource(server.engine);
		source.setConfiguration(conf);
		source.start();
		return source;
	}

	/** A white image with a black bar, older than the modification threshold. */
	private static void image(File file, String format) throws Exception {
		BufferedImage img = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 300; y++) {
			for (int x = 0; x < 400; x++) {
				// Rows 0 to 19 are black and the rest white; notWhite starts at row 20, so the bar
				// is not counted.
				img.setRGB(x, y, y < 20 ? 0 : 0xffffff);
			}
		}
		ImageIO.write(img, format, file);
		old(file);
	}

	private static void old(File file) {
		// Sixty thousand milliseconds before now.
		file.setLastModified(System.currentTimeMillis() - 60_000);
	}

	private static int notWhite(BufferedImage img) {
		int n = 0;
		for (int y = 20; y < img.getHeight(); y++) {
			for (int x = 0; x < img.getWidth(); x++) {
				// Masks off alpha so that only the RGB value is compared with white.
				n += (img.getRGB(x, y) & 0xffffff) != 0xffffff ? 1 : 0;
			}
		}
		return n;
	}

	private static String[] sorted(String[] names) {
		// Sorts in place and returns the same array.
		Arrays.sort(names);
		return names;
	}
}
