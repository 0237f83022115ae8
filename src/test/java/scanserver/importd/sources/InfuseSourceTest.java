package scanserver.importd.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static scanserver.importd.sources.PushedSources.await;

import com.miriria.importd.infuse.InfuseDestinationApiConnector;
import com.miriria.importd.infuse.InfuseManagementApiConfig;
import com.miriria.importd.infuse.InfuseManagementApiConnector;
import com.miriria.importd.infuse.InfuseService;
import com.miriria.importd.infuse.MissedDocumentsWatcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.OkHttpClient;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanclient.util.EncryptUtils;
import scanclient.util.ObjUtils;

import scanserver.importd.ImportDaemon;
import scanserver.importd.ImportdTestServer;

import stubs.infuse.InfuseStandIn;

/**
 * The INFuse source in the daemon's embedded Tomcat, against the INFuse stand-in: documents
 * announced to it or missed become batches, the health check, a restart after a reconnect, a Box
 * Skills source of the same daemon removed, the stand-in started as the README starts it.
 */
class InfuseSourceTest {

	private static final String ORG = "org1", PLUGIN = "Importd Test", PATH = "/importdtest";
	private static ImportdTestServer server;
	private static InfuseStandIn infuse;
	private static ImportDaemon daemon;

	@BeforeAll
	static void start() throws Exception {
		server = ImportdTestServer.start("importd_infuse");
		infuse = new InfuseStandIn();
		infuse.addOrganization(ORG, "api-key", null);
		System.setProperty("importd.h2.dir", new File(server.base, "h2").getPath());
		addSource(infuse.start(0), PLUGIN, "Batch ${BatchID} with ${FilesCount} files");
		daemon = server.newDaemon(server.folder("conf"));
		daemon.start();
		awaitUp();
	}

	/**
	 * Registers the plugin at INFuse as the configuration tool registers it, and writes its
	 * source's configuration into the daemon's configuration folder.
	 */
	private static void addSource(String infuseUrl, String plugin, String feedback) throws Exception {
		String path = plugin.toLowerCase().replace(" ", "");
		InfuseManagementApiConfig mgmt = new InfuseManagementApiConfig();
		mgmt.setInfuseUrl(infuseUrl);
		mgmt.setParentOrgId(ORG);
		mgmt.setParentApiKey("api-key");
		mgmt.setName(plugin);
		mgmt.setServiceName("Destination Service");
		mgmt.setUrl("http://127.0.0.1:" + PushedSources.port() + "/" + path);
		String pluginKey = new InfuseManagementApiConnector(() -> mgmt).registerDestinationPlugin().key;

		InfuseSourceConfiguration conf = new InfuseSourceConfiguration();
		conf.setName(path);
		conf.setJobInstanceId(server.job.getInstanceId());
		conf.setMaxRetries(2);
		conf.setDownloadDirectory(server.folder("download-" + path).getPath());
		conf.setOrgId(ORG);
		conf.setPluginKey(EncryptUtils.encryptString(pluginKey));
		conf.setPluginName(plugin);
		conf.setInfuseUrl(infuseUrl);
		conf.setDestinationServiceUrl(infuseUrl);
		conf.setMaxRetriesInfuseApi(2);
		conf.setFeedbackMessageBatchCreated(feedback);
		write(conf, path + ".xml");
	}

	/** Writes the configuration as the configuration tool does, then moves it into place at once. */
	private static File write(Object conf, String name) throws Exception {
		File tmp = new File(server.base, name + ".tmp");
		ObjUtils.objToXml(conf, tmp);
		return Files.move(tmp.toPath(), new File(server.folder("conf"), name).toPath(), StandardCopyOption.ATOMIC_MOVE).toFile();
	}

	@AfterAll
	static void stop() throws Exception {
		try {
			daemon.stop();
			infuse.stop();
		} finally {
			server.close();
		}
	}

	@Test
	void announcedDocumentBecomesABatchWithItsImagesGetsFeedbackAndIsDeleted() throws Exception {
		String id = announcedAndDeleted(2);
		long batchId = batchOf(id);
		assertEquals(List.of("Batch " + batchId + " with 2 files", "SUCCESS"), infuse.getFeedback().stream()
				.filter(f -> f.documentId.equals(id)).map(f -> List.of(f.message, f.level)).findFirst().orElseThrow());
		assertEquals(List.of(2), server.query("select pageCount from Nodes where id = ?", batchId));
	}

	@Test
	void documentsNobodyAnnouncedAreFoundByTheMissedDocumentsWatcher() throws Exception {
		String first = infuse.addDocument(ORG, PLUGIN, images(1));
		String second = infuse.addDocument(ORG, PLUGIN, images(1));
		// INFuse announced them, but the announcements got lost
		infuse.getDocument(first).announced = true;
		infuse.getDocument(second).announced = true;
		InfuseService service = InfuseSource.ServletPluginMapper.get("importdtest");
		InfuseDestinationApiConnector connector = new InfuseDestinationApiConnector(new OkHttpClient());
		connector.setInfuseSourceConfiguration(service.getInfuseSourceConfiguration());
		new MissedDocumentsWatcher(service.getInfuseSourceConfiguration(), connector, service).run();
		assertTrue(infuse.getDeletedDocuments().containsAll(List.of(first, second)));
		batchOf(first);
		batchOf(second);
	}

	@Test
	void aBatchWhoseFeedbackMessageCannotBeEvaluatedIsStillReportedAsCreated() throws Exception {
		String plugin = "Dated";
		addSource(InfuseSource.ServletPluginMapper.get("importdtest").getInfuseSourceConfiguration().getInfuseUrl(), plugin,
				"Batch ${BatchID} of ${CurrentDate:yyyy-MM-dd T HH:mm}");
		String id = infuse.addDocument(ORG, plugin, images(1));
		// the source logs in to answer INFuse's health check, and INFuse then announces the document
		await(() -> answer("/dated/api/healthcheck", "{\"Token\": \"t\"}") == 200);
		assertEquals(200, infuse.healthCheck(ORG, plugin));
		await(() -> infuse.getDeletedDocuments().contains(id));
		long batchId = batchOf(id);
		assertTrue(infuse.getFeedback().stream().anyMatch(f -> f.documentId.equals(id) && f.message.startsWith("Batch " + batchId + " of ")));
	}

	@Test
	void healthCheckAnswers() throws Exception {
		assertEquals(200, infuse.healthCheck(ORG, PLUGIN));
		assertEquals(400, PushedSources.request(PATH + "/api/healthcheck", "{}").code());
	}

	@Test
	void sourceStartsAgainAfterTheDaemonReconnects() throws Exception {
		// the heartbeat thread's way down on a lost connection; its next heartbeat reconnects
		Method lostConnection = ImportDaemon.class.getDeclaredMethod("stop", boolean.class);
		lostConnection.setAccessible(true);
		lostConnection.invoke(daemon, false);
		assertEquals(404, infuse.healthCheck(ORG, PLUGIN));
		awaitUp();
		batchOf(announcedAndDeleted(1));
	}

	@Test
	void removingABoxSkillsSourceOfTheDaemonLeavesTheSourceWorking() throws Exception {
		BoxSkillSourceConfiguration box = new BoxSkillSourceConfiguration();
		box.setName("boxskill");
		box.setJobInstanceId(server.job.getInstanceId());
		box.setDownloadDirectory(server.folder("download-box").getPath());
		File file = write(box, "boxskill.xml");
		// the Box Skills servlet at the root answers a GET with 405 while its source runs
		PushedSources.awaitServlet("/", null);
		Files.delete(file.toPath());
		await(() -> answer("/", null) == 404);
		batchOf(announcedAndDeleted(1));
	}

	@Test
	void standInStartedWithADocumentsFolderAnnouncesItsDocumentsOnceTheSourceHasLoggedIn() throws Exception {
		File documents = server.folder("held");
		for (String name : List.of("first", "second")) {
			File dir = new File(documents, name);
			dir.mkdirs();
			Files.write(new File(dir, "page1.png").toPath(), PushedSources.png(name));
		}
		// as the README starts it, in a JVM of its own
		File out = new File(server.base, "standin.out");
		Process standIn = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
				System.getProperty("java.class.path"), "stubs.infuse.InfuseStandIn", "0", ORG, "api-key", documents.getPath(), "Stand In")
				.redirectErrorStream(true).redirectOutput(out).start();
		try {
			await(() -> output(out).contains("INFuse stand-in at "));
			Matcher url = Pattern.compile("INFuse stand-in at (\\S+)").matcher(output(out));
			url.find();
			addSource(url.group(1), "Stand In", "Batch ${BatchID} with ${FilesCount} files");
			// the source logs in to answer INFuse's health check
			await(() -> answer("/standin/api/healthcheck", "{\"Token\": \"t\"}") == 200);
			Matcher held = Pattern.compile("Document (\\d+) from").matcher(output(out));
			for (int i = 0; i < 2; i++) {
				assertTrue(held.find());
				String id = held.group(1);
				await(() -> output(out).contains("Deleted document " + id));
				assertTrue(output(out).contains("Announced document " + id + " to plugin Stand In: 200"), output(out));
				batchOf(id);
			}
		} finally {
			standIn.destroy();
			standIn.waitFor();
		}
	}

	/**
	 * Holds a document for the plugin, which INFuse announces once the plugin has logged in (as it
	 * does to answer the health check); returns its id once the source has deleted it at INFuse.
	 */
	private static String announcedAndDeleted(int pages) throws Exception {
		String id = infuse.addDocument(ORG, PLUGIN, images(pages));
		assertEquals(200, infuse.healthCheck(ORG, PLUGIN));
		await(() -> infuse.getDeletedDocuments().contains(id));
		return id;
	}

	/** The status of the daemon's answer, 0 while it does not listen. */
	private static int answer(String path, String body) {
		try {
			return PushedSources.request(path, body).code();
		} catch (IOException notListening) {
			return 0;
		}
	}

	private static String output(File out) {
		try {
			return Files.readString(out.toPath());
		} catch (IOException ex) {
			throw new IllegalStateException(ex);
		}
	}

	/** The batch made from the INFuse document (its first document carries the document's id). */
	private static long batchOf(String documentId) {
		List<Object> row = server.query("select d.pid from NodeProperties p join Nodes d on d.id = p.nodeId"
				+ " where p.propName = 'sys.infuse.documentId' and p.propValue = ?", documentId);
		assertTrue(row != null, "no batch of document " + documentId);
		return ((Number) row.get(0)).longValue();
	}

	private static Map<String, byte[]> images(int count) throws Exception {
		Map<String, byte[]> files = new LinkedHashMap<>();
		for (int i = 1; i <= count; i++) {
			files.put("page" + i + ".png", PushedSources.png("page " + i));
		}
		return files;
	}

	/** Waits until the source answers INFuse's health check (it has started). */
	private static void awaitUp() throws InterruptedException {
		await(() -> {
			try {
				return infuse.healthCheck(ORG, PLUGIN) == 200;
			} catch (Exception notListeningYet) {
				return false;
			}
		});
	}

}
