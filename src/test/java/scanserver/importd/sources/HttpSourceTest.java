/*
 * Starts a daemon whose conf folder holds a single HTTP source configuration, waits for its
 * servlet in the embedded Tomcat, then sends it requests through PushedSources. A request without
 * a body is refused with 405. A valid JSON application gives 200 and a batchId, whose batch
 * belongs to the named job and carries the application's fields as properties. An unknown or
 * missing job name also gives 200 but with ERROR in the body, and a body that is not JSON gives
 * 400.
 */
package scanserver.importd.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import scanclient.util.ObjUtils;

import scanserver.importd.ImportDaemon;
import scanserver.importd.ImportdTestServer;

/**
 * The HTTP source in the daemon's embedded Tomcat: a batch request becomes a batch on the server.
 */
class HttpSourceTest {

	private static final String PATH = "/http/api/v1/batch";

	@Test
	void postedApplicationBecomesABatchWithItsPropertiesAndGetIsRefused() throws Exception {
		PushedSources.port();
		try (ImportdTestServer server = ImportdTestServer.start("importd_http")) {
			File confDir = new File(server.base, "conf");
			confDir.mkdirs();
			HttpSourceConfiguration conf = new HttpSourceConfiguration();
			conf.setName("http");
			ObjUtils.objToXml(conf, new File(confDir, "http.xml"));
			ImportDaemon daemon = server.newDaemon(confDir);
			daemon.start();
			try {
				// Requests before the servlet is registered would not reach the source.
				PushedSources.awaitServlet(PATH, null);
				assertEquals(405, PushedSources.request(PATH, null).code());

				PushedSources.Answer answer = PushedSources.request(PATH, "{\"applicationId\": \"app-7\", \"jobName\": \"" + server.job.getName()
						+ "\", \"metadata\": [{\"name\": \"region\", \"value\": \"north\"}],"
						+ " \"images\": [{\"externalImageId\": \"img-1\", \"awsImageUrl\": \"https://images.invalid/1\", \"mimeType\": \"image/tiff\"}]}");
				assertEquals(200, answer.code());
				// Reads the batch id out of the answer with a pattern instead of parsing the JSON.
				Matcher m = Pattern.compile("\"batchId\"\\s*:\\s*(\\d+)").matcher(answer.body());
				assertTrue(m.find(), answer.body());
				long batchId = Long.parseLong(m.group(1));
				assertEquals(List.of(server.job.getId()), server.query("select jobId from batches where id = ?", batchId));
				assertEquals(List.of("app-7"), property(server, batchId, "http.application.applicationId"));
				// Each metadata entry is stored as http.application.metadata followed by the
				// entry's name.
				assertEquals(List.of("north"), property(server, batchId, "http.application.metadata.region"));
				// The image list is stored as a single value that contains each image's id.
				assertTrue(((String) property(server, batchId, "http.application.images").get(0)).contains("img-1"));

				answer = PushedSources.request(PATH, "{\"applicationId\": \"app-8\", \"jobName\": \"no such job\", \"metadata\": [], \"images\": []}");
				assertTrue(answer.body().contains("\"ERROR\""), answer.body());
				// Without a jobName the answer is still 200, with the error in the body.
				answer = PushedSources.request(PATH, "{\"applicationId\": \"app-9\", \"metadata\": [], \"images\": []}");
				assertEquals(200, answer.code());
				assertTrue(answer.body().contains("\"ERROR\""), answer.body());
				assertEquals(400, PushedSources.request(PATH, "not json").code());
			} finally {
				daemon.stop();
			}
		}
	}

	private static List<Object> property(ImportdTestServer server, long batchId, String name) {
		// Every value the node has under the name, in a list.
		return server.query("select propValue from NodeProperties where nodeId = ? and propName = ?", batchId, name);
	}
}
