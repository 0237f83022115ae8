/*
 * Runs the daemon's Main in a child JVM that uses the test's class path, inside a home copied from
 * the repository and pointed at an in-process scan server. The test follows the daemon through one
 * output file, waiting for login, start and a first heartbeat in that order, then ends the process
 * and checks the shutdown messages.
 */
package scanserver.importd;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.jupiter.api.Test;

/**
 * The import daemon as the README starts it (its own JVM in a copy of importd/, java
 * -Dimportd.home=. scanserver.importd.Main) against the web app, stopped as Ctrl-C or kill stops it.
 */
class MainTest {

	@Test
	void daemonStartsLogsInHeartbeatsAndStopsCleanly() throws Exception {
		try (ImportdTestServer server = ImportdTestServer.start("importd_main")) {
			File home = server.newHome();
			// the heartbeats are logged at trace level
			Files.writeString(new File(home, "log4j2.properties").toPath(),
					"logger.daemon.name = scanserver.importd.ImportDaemon\nlogger.daemon.level = trace\n",
					java.nio.file.StandardOpenOption.APPEND);
			File out = new File(server.base, "importd.out");
			// Standard error is merged into the output file, so awaitLog sees a message on
			// whichever stream it is written.
			Process daemon = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
					"-Dimportd.home=.", "-cp", System.getProperty("java.class.path"), "scanserver.importd.Main")
					.directory(home).redirectErrorStream(true).redirectOutput(out).start();
			try {
				awaitLog(out, "Logged in with user admin");
				awaitLog(out, "Import daemon state=Started");
				awaitLog(out, "Sending heartbeat...");
			} finally {
				// Destroying in finally stops the child JVM even when a wait fails.
				daemon.destroy();
			}
			// The exit is awaited before reading, so the shutdown messages are already in the
			// file.
			daemon.waitFor();
			String log = Files.readString(out.toPath());
			assertTrue(log.contains("Logged out"), log);
			assertTrue(log.contains("Daemon stopped at state Stopped"), log);
			assertTrue(new File(home, "uuid.properties").isFile());
		}
	}

	private static void awaitLog(File out, String text) throws Exception {
		// Re-reads the whole file every 200 ms for up to 30 s; on failure the message shows the
		// log as it then stands.
		long deadline = System.currentTimeMillis() + 30000;
		while (!Files.readString(out.toPath()).contains(text)) {
			assertTrue(System.currentTimeMillis() < deadline, () -> "no '" + text + "' in the log: " + read(out));
			Thread.sleep(200);
		}
	}

	private static String read(File out) {
		try {
			return Files.readString(out.toPath());
		} catch (Exception ex) {
			return ex.toString();
		}
	}
}
