/*
 * Runs ImportDaemon instances against one ImportdTestServer started for the whole class, each test
 * with its own configuration folder from the server. The tests use await to wait for effects that
 * the daemon produces on its own threads. Configurations are RecordingSource kinds written as XML,
 * and RecordingSource.RUNNING holds the names of the sources that have started. Every test stops
 * its daemon in a finally block so that no daemon keeps running into the next test.
 */
package scanserver.importd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miriria.importd.sources.DocumentSourceConfiguration;
import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanclient.util.ObjUtils;

/**
 * The daemon's own jobs: hot reload of the configuration folder, re-login, the global-script
 * notification and the post-process purge.
 */
class ImportDaemonTest {

	private static ImportdTestServer server;

	@BeforeAll
	static void startServer() throws Exception {
		server = ImportdTestServer.start("importd_daemon");
	}

	@AfterAll
	static void stopServer() throws Exception {
		server.close();
	}

	@Test
	void configurationAddedWhileRunningIsStartedAndRemovingItStopsIt() throws Exception {
		File confDir = server.folder("conf-reload");
		ImportDaemon daemon = server.newDaemon(confDir);
		daemon.start();
		try {
			RecordingSource.Folder conf = new RecordingSource.Folder();
			conf.setName("added");
			conf.setWatchDirectory(server.folder("in").getPath());
			// Written while the daemon is running, so only the hot reload of the folder can start
			// it.
			File file = write(conf, confDir, "added.xml");
			await(() -> RecordingSource.RUNNING.contains("added"));
			// Deleting the file must stop the source it started.
			Files.delete(file.toPath());
			await(() -> !RecordingSource.RUNNING.contains("added"));
		} finally {
			daemon.stop();
		}
	}

	@Test
	void lostSessionIsLoggedInAgainWithTheServersSettings() throws Exception {
		ImportDaemon daemon = server.newDaemon(server.folder("conf-relogin"));
		daemon.start();
		try {
			// The test waits for the first login before the sessions are expired, so the next
			// login is a re-login.
			await(() -> daemon.user != null);
			// The parameter is stored on the server; after the re-login the daemon should have it
			// as a system property.
			server.query("insert into ConfigurationParameters (name, value) values (?, ?) returning name", "scanapp.client.relogin", "yes");
			server.expireSessions();
			await(() -> "yes".equals(System.getProperty("scanapp.client.relogin")));
		} finally {
			daemon.stop();
			// The server's own connector is logged in again after the sessions were expired, for
			// the tests that follow.
			server.connector.loginClientComponent();
		}
	}

	@Test
	void changedGlobalScriptIsFetchedAgainAfterTheHeartbeatTellsOfIt() throws Exception {
		ImportDaemon daemon = server.newDaemon(server.folder("conf-script"));
		daemon.start();
		try {
			await(() -> daemon.user != null);
			// A first fetch gives the script a known state before the heartbeat reports the
			// change.
			daemon.srvConn.getGlobalScript();
			// The upsert replaces the global script whether or not a row already exists.
			server.query("insert into ClientStore (ClientID, Storage) values ('global:conf:script', ?) "
					+ "on conflict (ClientID) do update set Storage = excluded.Storage returning ClientID", "var changed = 1;");
			await(() -> {
				try {
					return "var changed = 1;".equals(daemon.srvConn.getGlobalScript());
				} catch (Exception ex) {
					throw new IllegalStateException(ex);
				}
			});
		} finally {
			daemon.stop();
		}
	}

	@Test
	void oldFileInAPurgeEnabledSuccessFolderIsDeleted() throws Exception {
		File confDir = server.folder("conf-purge");
		File success = server.folder("success");
		File old = new File(success, "old.tif");
		Files.write(old.toPath(), new byte[] {1});
		// Two hours old, past the one-hour purge interval, while recent.tif has just been written
		// and must stay.
		old.setLastModified(System.currentTimeMillis() - 2 * 3600 * 1000L);
		File recent = new File(success, "recent.tif");
		Files.write(recent.toPath(), new byte[] {1});

		RecordingSource.Folder files = new RecordingSource.Folder();
		files.setName("files");
		files.setWatchDirectory(server.folder("watch").getPath());
		purgeAfterAnHour(files, success);
		write(files, confDir, "files.xml");
		// a configuration of another kind with a purge, which the daemon's map holds before the
		// files: its purge must not end the purge task
		RecordingSource.Other other = new RecordingSource.Other();
		other.setName("other");
		purgeAfterAnHour(other, server.folder("other-done"));
		write(other, confDir, "infuse.xml");

		ImportDaemon daemon = server.newDaemon(confDir);
		daemon.start();
		try {
			await(() -> !old.exists());
			assertTrue(recent.exists());
		} finally {
			daemon.stop();
		}
	}

	private static void purgeAfterAnHour(DocumentSourceConfiguration conf, File successFolder) {
		conf.setSuccessAction(PostProcessItemAction.MoveToDirectory);
		conf.setSuccessMoveToFolder(successFolder.getPath());
		conf.setSuccessMovePurgeEnabled(true);
		// A purge interval of one hour, against which old.tif is two hours old.
		conf.setSuccessMovePurgeHourInterval(1);
	}

	/** Writes the configuration as the configuration tool does, then moves it into place at once. */
	private static File write(DocumentSourceConfiguration conf, File confDir, String name) throws Exception {
		// The file is written outside the configuration folder and then moved in atomically, so
		// the daemon never sees a partly written file.
		File tmp = new File(server.base, name + ".tmp");
		ObjUtils.objToXml(conf, tmp);
		return Files.move(tmp.toPath(), new File(confDir, name).toPath(), StandardCopyOption.ATOMIC_MOVE).toFile();
	}

	private static void await(BooleanSupplier condition) throws InterruptedException {
		// The test polls every 100 ms and fails with "timed out" after 30 seconds.
		long deadline = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			assertTrue(System.currentTimeMillis() < deadline, "timed out");
			Thread.sleep(100);
		}
	}
}
