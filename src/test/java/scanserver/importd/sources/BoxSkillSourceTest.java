package scanserver.importd.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static scanserver.importd.sources.PushedSources.await;

import com.miriria.importd.persist.HibernateUtil;

import java.io.File;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;
import java.util.List;

import org.hibernate.SessionFactory;
import org.junit.jupiter.api.Test;

import scanclient.util.ObjUtils;

import scanserver.importd.ImportDaemon;
import scanserver.importd.ImportdTestServer;

import stubs.box.BoxStandIn;

/**
 * The Box Skills source in the daemon's embedded Tomcat, against the Box API stand-in.
 */
class BoxSkillSourceTest {

	@Test
	void skillInvocationDownloadsTheFileMakesABatchAndWritesItsMetadata() throws Exception {
		int port = PushedSources.port();
		BoxStandIn box = new BoxStandIn("key-1");
		System.setProperty("importd.box.api.url", box.start(0));
		try (ImportdTestServer server = ImportdTestServer.start("importd_boxskill")) {
			// Set before the daemon starts, so the store lands under the test's own folder and the
			// lock check at the end finds it.
			System.setProperty("importd.h2.dir", new File(server.base, "h2").getPath());
			BoxSkillSourceConfiguration conf = new BoxSkillSourceConfiguration();
			conf.setName("boxskill");
			conf.setJobInstanceId(server.job.getInstanceId());
			File download = new File(server.base, "download");
			download.mkdirs();
			conf.setDownloadDirectory(download.getPath());
			conf.setAddMetadata(true);
			// The invocation below comes from "someone", not "robot", so it is not ignored.
			conf.setIgnoreFromUsers("robot");
			conf.setPrimarySignatureKey("key-1");
			File confDir = new File(server.base, "conf");
			confDir.mkdirs();
			ObjUtils.objToXml(conf, new File(confDir, "boxskill.xml"));
			// Kept so the wait below can tell the factory the daemon opens from one left over by
			// an earlier test.
			SessionFactory before = sessionFactory();
			ImportDaemon daemon = server.newDaemon(confDir);
			daemon.start();
			try {
				// started: its local store is open
				await(() -> sessionFactory() != null && sessionFactory() != before);
				String fileId = box.addFile("scan.png", "folder-9", PushedSources.png("box"));
				assertEquals(200, box.invokeSkill("http://127.0.0.1:" + port + "/", fileId, "someone"));
				// The import runs apart from the invocation's answer, so this waits until a
				// document carries the Box file id.
				await(() -> server.query("select nodeId from NodeProperties where propName = 'sys.boximport.boxfileid' and propValue = ?", fileId) != null);
				long docId = ((Number) server.query("select nodeId from NodeProperties where propName = 'sys.boximport.boxfileid'"
						+ " and propValue = ?", fileId).get(0)).longValue();
				// The document's parent node, its batch, carries the Box folder the file was added
				// to.
				assertEquals(List.of("folder-9"), server.query("select p.propValue from Nodes d join NodeProperties p on p.nodeId = d.pid"
						+ " where d.id = ? and p.propName = 'sys.importd.boxskill.parentid'", docId));
				// With addMetadata on, the source writes its status back to the file's metadata on
				// Box.
				assertEquals("downloaded", box.getFile(fileId).metadata.get("boximport.status").getAsString());
			} finally {
				daemon.stop();
				box.stop();
			}
			// stopped: its local store is closed, so that another program can open it
			try (FileChannel store = FileChannel.open(new File(server.base, "h2/sources.mv.db").toPath(), StandardOpenOption.WRITE)) {
				// tryLock returns null when another process holds the file; a lock here shows the
				// daemon let go of the store.
				assertNotNull(store.tryLock());
			}
		}
	}

	@Test
	void skillInvocationNotSignedWithTheSourcesKeyIsRefusedAndStoresNoSkill() throws Exception {
		int port = PushedSources.port();
		BoxStandIn box = new BoxStandIn("another-key");
		System.setProperty("importd.box.api.url", box.start(0));
		try (ImportdTestServer server = ImportdTestServer.start("importd_boxskill_unsigned")) {
			System.setProperty("importd.h2.dir", new File(server.base, "h2").getPath());
			BoxSkillSourceConfiguration conf = new BoxSkillSourceConfiguration();
			conf.setName("boxskill");
			conf.setJobInstanceId(server.job.getInstanceId());
			conf.setDownloadDirectory(server.folder("download").getPath());
			conf.setIgnoreFromUsers("robot");
			conf.setPrimarySignatureKey("key-1");
			File confDir = server.folder("conf");
			ObjUtils.objToXml(conf, new File(confDir, "boxskill.xml"));
			SessionFactory before = sessionFactory();
			ImportDaemon daemon = server.newDaemon(confDir);
			daemon.start();
			try {
				await(() -> sessionFactory() != null && sessionFactory() != before);
				String fileId = box.addFile("scan.png", "folder-9", PushedSources.png("box"));
				assertEquals(403, box.invokeSkill("http://127.0.0.1:" + port + "/", fileId, "someone"));
				// Counts the skill rows in the daemon's local store through the shared Hibernate
				// session factory.
				assertEquals(0L, HibernateUtil.<Long>doWork(s -> s.createQuery("select count(*) from BoxSkillDAO", Long.class)
						.getSingleResult(), "count skills"));
			} finally {
				daemon.stop();
				box.stop();
			}
		}
	}

	/**
	 * Turns the exception thrown before any factory exists into null, so the wait conditions can
	 * run before the daemon has opened its store.
	 */
	private static SessionFactory sessionFactory() {
		try {
			return HibernateUtil.getSessionFactory();
		} catch (RuntimeException notInitialized) {
			return null;
		}
	}


}
