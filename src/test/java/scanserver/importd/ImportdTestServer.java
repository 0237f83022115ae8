package scanserver.importd;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.List;

import org.apache.catalina.Session;
import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;

import container.TomcatLauncher;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.model.Job;

import scanserver.TestDatabases;

/**
 * The scan server of the import daemon's tests, one per test class (start in @BeforeAll, close in
 * @AfterAll): a database made by the DB tooling as the README makes it (create_everything,
 * initialize; standalone, so the predefined job is published), the web app in-process as the
 * README starts it (TomcatLauncher on server/), and the daemon's pieces logged in to it: a
 * ServerConnector and the ImportEngineImpl over it. Everything lives in a temporary folder.
 */
public final class ImportdTestServer implements AutoCloseable {

	/** The temporary folder: server/, persistence/, images/ and what the tests put there. */
	public final File base;
	public final String db;
	/** The web app's URL, as importd.server.url takes it. */
	public final String url;
	public final ServerConnector connector;
	public final ImportEngineImpl engine;
	/** The published job of the initialized database. */
	public final Job job;
	private final Tomcat tomcat;

	private ImportdTestServer(String name) throws Exception {
		// the process id keeps builds of several worktrees apart
		db = "t_" + name + "_" + ProcessHandle.current().pid();
		base = Files.createTempDirectory(db).toFile();
		System.setProperty("scanapp.standalone", "true");
		try {
			TestDatabases.install(base, db, "server");
		} finally {
			System.clearProperty("scanapp.standalone");
		}
		tomcat = TomcatLauncher.start(new File(base, "server"), 0);
		url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/scanserver";
		connector = newConnector();
		connector.loginClientComponent();
		engine = new ImportEngineImpl(connector, new File(base, "ignore-info"), new File(base, "permanent-failures"));
		job = connector.getJobByInstanceId(connector.getPublishedJobsInfo().get(0).getInstanceId());
	}

	/**
	 * @param name a short lower-case name of the test, part of the database's name
	 */
	public static ImportdTestServer start(String name) throws Exception {
		return new ImportdTestServer(name);
	}

	/**
	 * A daemon over the configuration folder with a connector of its own (it logs in and out by
	 * itself), its ignore-info and permanent-failure folders those of the engine; not started.
	 */
	public ImportDaemon newDaemon(File confDir) {
		ServerConnector daemonConnector = newConnector();
		return new ImportDaemon(confDir, engine.getIgnoreInfoDirectory(), engine.getPermanentFailureDirectory(), daemonConnector,
				new ImportEngineImpl(daemonConnector, engine.getIgnoreInfoDirectory(), engine.getPermanentFailureDirectory()));
	}

	/** A connector of the admin (the empty password) to this server, not logged in. */
	public ServerConnector newConnector() {
		return new ServerConnector(new ClientComponentInfo(ClientComponentInfo.ComponentType.ImportDaemon, "importd-test", base.getPath()),
				url, "admin", "", true);
	}

	/**
	 * A copy of the repository's importd/ home in the base folder, its importd.properties pointed
	 * at this server and its embedded Tomcat at a free port in the home.
	 */
	public File newHome() throws Exception {
		File home = new File(base, "importd");
		FileUtils.copyDirectory(new File("importd"), home);
		File props = new File(home, "importd.properties");
		Files.writeString(props.toPath(), Files.readString(props.toPath())
				.replace("importd.server.url=http://127.0.0.1:8080/scanserver", "importd.server.url=" + url)
				+ "importd.embedded.http.port=" + freePort() + "\nimportd.embedded.http.serverroot=" + new File(home, "work/tomcat").getPath() + "\n");
		return home;
	}

	private static int freePort() throws IOException {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A folder of that name in the base folder, made if missing. */
	public File folder(String name) {
		File dir = new File(base, name);
		dir.mkdirs();
		return dir;
	}

	/** Ends every session of the web app, as a restart of the server would. */
	public void expireSessions() {
		for (Session session : ((org.apache.catalina.Context) tomcat.getHost().findChild("/scanserver")).getManager().findSessions()) {
			session.expire();
		}
	}

	/** The first row of the query on the server database, null when it has none. */
	public List<Object> query(String sql, Object... params) {
		return TestDatabases.row(db + "?currentSchema=scanapp", sql, params);
	}

	@Override
	public void close() throws Exception {
		try {
			connector.logoutClientComponent();
		} finally {
			TomcatLauncher.stop(tomcat);
			TestDatabases.drop(db);
			FileUtils.deleteQuietly(base);
		}
	}
}
