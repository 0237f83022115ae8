package scanserver.importd.sources;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import scanserver.importd.AppScope;

/**
 * What the tests of the sources that take their input over HTTP share: the daemon's settings
 * (AppScope, initialized once per JVM, here or by an earlier test, on a temporary home whose
 * embedded Tomcat listens on a free port), requests to that Tomcat, a page image, waiting.
 */
final class PushedSources {

	private static int port;

	private PushedSources() {
	}

	/** The port of the daemon's embedded Tomcat. */
	static synchronized int port() throws IOException {
		if (port == 0) {
			File home = Files.createTempDirectory("importd-http").toFile();
			try (ServerSocket socket = new ServerSocket(0)) {
				port = socket.getLocalPort();
			}
			Files.writeString(new File(home, "importd.properties").toPath(), "importd.embedded.http.port=" + port
					+ "\nimportd.embedded.http.serverroot=" + new File(home, "tomcat").getPath().replace('\\', '/') + "\n");
			// the first test of the JVM to initialize AppScope decides its settings, the port too
			AppScope.init(home, false);
			port = AppScope.getHttpConfig().getImportdEmbeddedHttpPort();
		}
		return port;
	}

	/** The answer of the daemon's Tomcat to a request. */
	record Answer(int code, String body) {
	}

	/** A request to the daemon's Tomcat: a POST of the JSON body, or a GET when it is null. */
	static Answer request(String path, String body) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL("http://127.0.0.1:" + port() + path).openConnection();
		if (body != null) {
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/json");
			con.getOutputStream().write(body.getBytes(StandardCharsets.UTF_8));
		}
		int code = con.getResponseCode();
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		String text = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
		con.disconnect();
		return new Answer(code, text);
	}

	/** Waits until the daemon's Tomcat answers on path with a status other than 404. */
	static void awaitServlet(String path, String body) throws Exception {
		long deadline = System.currentTimeMillis() + 30000;
		for (;;) {
			try {
				if (request(path, body).code() != 404) {
					return;
				}
			} catch (IOException notListeningYet) {
			}
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("no servlet at " + path);
			}
			Thread.sleep(200);
		}
	}

	/** A small PNG page with the text on it. */
	static byte[] png(String text) throws IOException {
		BufferedImage image = new BufferedImage(200, 100, BufferedImage.TYPE_INT_RGB);
		image.getGraphics().drawString(text, 20, 50);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	static void await(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > deadline) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(200);
		}
	}
}
