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
import java.lang.reflect.Method;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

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
 * announced to it or missed become batches, the health check, a restart after a reconnect.
 */
class InfuseSourceTest {

	private static final String ORG = "org1", PLUGIN = "Importd Test", PATH = "/importdtest";
	private static ImportdTestServer server;
	private static InfuseStandIn infuse;
	private static ImportDaemon daemon;

	@BeforeAll
	static void start() throws Exception {
		int port = PushedSources.port();
		server = ImportdTestServer.start("importd_infuse");
		infuse = new InfuseStandIn();
		infuse.addOrganization(ORG, "api-key", null);
		String infuseUrl = infuse.start(0);
		System.setProperty("importd.h2.dir", new File(server.base, "h2").getPath());

		// the plugin registered as the configuration tool registers it
		InfuseManagementApiConfig mgmt = new InfuseManagementApiConfig();
		mgmt.setInfuseUrl(infuseUrl);
		mgmt.setParentOrgId(ORG);
		mgmt.setParentApiKey("api-key");
		mgmt.setName(PLUGIN);
		mgmt.setServiceName("Destination Service");
		mgmt.setUrl("http://127.0.0.1:" + port + PATH);
		String pluginKey = new InfuseManagementApiConnector(() -> mgmt).registerDestinationPlugin().key;

		InfuseSourceConfiguration conf = new InfuseSourceConfiguration();
		conf.setName("infuse");
		conf.setJobInstanceId(server.job.getInstanceId());
		conf.setMaxRetries(2);
		File download = new File(server.base, "download");
		download.mkdirs();
		conf.setDownloadDirectory(download.getPath());
		conf.setOrgId(ORG);
		conf.setPluginKey(EncryptUtils.encryptString(pluginKey));
		conf.setPluginName(PLUGIN);
		conf.setInfuseUrl(infuseUrl);
		conf.setDestinationServiceUrl(infuseUrl);
		conf.setMaxRetriesInfuseApi(2);
		conf.setFeedbackMessageBatchCreated("Batch ${BatchID} with ${FilesCount} files");
		File confDir = new File(server.base, "conf");
		confDir.mkdirs();
		ObjUtils.objToXml(conf, new File(confDir, "infuse.xml"));
		daemon = server.newDaemon(confDir);
		daemon.start();
		awaitUp();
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
		String id = infuse.addDocument(ORG, PLUGIN, images(2));
		assertEquals(200, infuse.announce(id));
		await(() -> infuse.getDeletedDocuments().contains(id));
		long batchId = batchOf(id);
		assertEquals(List.of("Batch " + batchId + " with 2 files", "SUCCESS"), infuse.getFeedback().stream()
				.filter(f -> f.documentId.equals(id)).map(f -> List.of(f.message, f.level)).findFirst().orElseThrow());
		assertEquals(List.of(2), server.query("select pageCount from Nodes where id = ?", batchId));
	}

	@Test
	void documentsNobodyAnnouncedAreFoundByTheMissedDocumentsWatcher() throws Exception {
		String first = infuse.addDocument(ORG, PLUGIN, images(1));
		String second = infuse.addDocument(ORG, PLUGIN, images(1));
		InfuseService service = InfuseSource.ServletPluginMapper.get("importdtest");
		InfuseDestinationApiConnector connector = new InfuseDestinationApiConnector(new OkHttpClient());
		connector.setInfuseSourceConfiguration(service.getInfuseSourceConfiguration());
		new MissedDocumentsWatcher(service.getInfuseSourceConfiguration(), connector, service).run();
		assertTrue(infuse.getDeletedDocuments().containsAll(List.of(first, second)));
		batchOf(first);
		batchOf(second);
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
		String id = infuse.addDocument(ORG, PLUGIN, images(1));
		assertEquals(200, infuse.announce(id));
		await(() -> infuse.getDeletedDocuments().contains(id));
		batchOf(id);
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
