/*
 * Stand-in for the Foxit Rendition service (a commercial REST server that renders and compresses
 * PDFs), which cannot be had here. It serves the calls of com.miriria.foxit.FoxitRenditionApi and
 * FoxitRenditionService on a local HTTP server: conversions with their input files (announced,
 * then uploaded), a start that renders every input into a new PDF with pdfbox (the pages of a PDF
 * drawn again as JPEG images at 100 dpi, an image as one page), the state poll, the output list
 * with download links, the download and the delete. Start: see README, "Stand-ins".
 */
package stubs.foxit;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.JPEGFactory;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Each conversion is rendered synchronously inside the start request, so once start has answered
 * 200 a state poll always finds finishTime set. The strategy and callerId sent to start are stored
 * but play no part in rendering. Whatever the input, each output is a PDF of JPEG images at
 * quality 0.6.
 */
public class FoxitRenditionStandIn {

	private static final float DPI = 100f;

	/** An input or output file of a conversion. */
	public static class FileEntry {
		public final String name, mimeType;
		public byte[] data;
		public String originalFileName;

		FileEntry(String name, String mimeType) {
			this.name = name;
			this.mimeType = mimeType;
		}
	}

	/** A conversion: its inputs, its outputs once started, and when it finished. */
	public static class Conversion {
		public final List<FileEntry> inputs = new ArrayList<>();
		public final List<FileEntry> outputs = new ArrayList<>();
		public String strategy, callerId, finishTime;
	}

	private final Gson gson = new Gson();
	private final Map<String, Conversion> conversions = new ConcurrentHashMap<>();
	private final List<Conversion> finished = new ArrayList<>();
	private HttpServer server;
	private String baseUrl;

	/** Conversions that finished, including deleted ones. */
	public synchronized List<Conversion> getFinishedConversions() {
		return new ArrayList<>(finished);
	}

	/** Serves the API at http://127.0.0.1:port/rendition/ (port 0: a free one); returns that base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/rendition/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/rendition/";
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String[] p = ex.getRequestURI().getPath().substring("/rendition/".length()).split("/");
			String method = ex.getRequestMethod();
			if (!"conversions".equals(p[0])) {
				send(ex, 404, null);
				return;
			}
			if (p.length == 1 && method.equals("POST")) {
				String uuid = UUID.randomUUID().toString();
				conversions.put(uuid, new Conversion());
				send(ex, 200, gson.toJson(uuid));
				return;
			}
			Conversion c = conversions.get(p[1]);
			if (c == null) {
				send(ex, 404, null);
				return;
			}
			if (p.length == 2 && method.equals("GET")) {
				JsonObject state = new JsonObject();
				state.addProperty("finishTime", c.finishTime);
				send(ex, 200, gson.toJson(state));
			} else if (p.length == 2 && method.equals("DELETE")) {
				conversions.remove(p[1]);
				send(ex, 204, null);
			} else if (p.length == 3 && p[2].equals("inputs") && method.equals("POST")) {
				JsonObject f = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
				synchronized (c) {
					c.inputs.add(new FileEntry(f.get("name").getAsString(), f.get("mimeType").getAsString()));
					send(ex, 200, gson.toJson(c.inputs.size() - 1));
				}
			} else if (p.length == 4 && p[2].equals("inputs") && method.equals("GET")) {
				FileEntry f = c.inputs.get(Integer.parseInt(p[3]));
				send(ex, f.data == null ? 404 : 200, gson.toJson(fileJson(f, null)));
			} else if (p.length == 5 && p[2].equals("inputs") && p[4].equals("content") && method.equals("PUT")) {
				c.inputs.get(Integer.parseInt(p[3])).data = ex.getRequestBody().readAllBytes();
				send(ex, 204, null);
			} else if (p.length == 3 && p[2].equals("start") && method.equals("POST")) {
				JsonObject params = gson.fromJson(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), JsonObject.class);
				c.strategy = params.get("strategy").getAsString();
				c.callerId = params.get("callerId").getAsString();
				render(c);
				send(ex, 200, gson.toJson(p[1]));
			} else if (p.length == 3 && p[2].equals("outputs") && method.equals("GET")) {
				List<Map<String, Object>> list = new ArrayList<>();
				for (int i = 0; i < c.outputs.size(); i++)
					list.add(fileJson(c.outputs.get(i), baseUrl + "conversions/" + p[1] + "/outputs/" + i + "/content"));
				send(ex, 200, gson.toJson(Map.of("collection", list)));
			} else if (p.length == 5 && p[2].equals("outputs") && p[4].equals("content") && method.equals("GET")) {
				FileEntry f = c.outputs.get(Integer.parseInt(p[3]));
				ex.sendResponseHeaders(200, f.data.length);
				try (OutputStream out = ex.getResponseBody()) {
					out.write(f.data);
				}
			} else {
				send(ex, 404, null);
			}
		} catch (RuntimeException e) {
			send(ex, 500, gson.toJson(e.toString()));
		} finally {
			ex.close();
		}
	}

	/** Renders each uploaded input into a PDF output and marks the conversion finished. */
	private void render(Conversion c) throws IOException {
		for (FileEntry in : c.inputs) {
			if (in.data == null)
				continue;
			FileEntry out = new FileEntry(in.name.replaceAll(".*[/\\\\]", ""), "application/pdf");
			out.originalFileName = in.name;
			out.data = toPdf(in.data);
			c.outputs.add(out);
		}
		c.finishTime = OffsetDateTime.now().toString();
		synchronized (this) {
			finished.add(c);
		}
	}

	private static byte[] toPdf(byte[] data) throws IOException {
		List<BufferedImage> pages = new ArrayList<>();
		List<PDRectangle> sizes = new ArrayList<>();
		if (new String(data, 0, Math.min(5, data.length), StandardCharsets.ISO_8859_1).equals("%PDF-")) {
			try (PDDocument src = PDDocument.load(data)) {
				PDFRenderer renderer = new PDFRenderer(src);
				for (int i = 0; i < src.getNumberOfPages(); i++) {
					pages.add(renderer.renderImageWithDPI(i, DPI));
					sizes.add(src.getPage(i).getMediaBox());
				}
			}
		} else {
			BufferedImage img = ImageIO.read(new ByteArrayInputStream(data));
			if (img == null)
				throw new IOException("Input is neither a PDF nor a readable image");
			pages.add(img);
			sizes.add(new PDRectangle(img.getWidth() * 72f / DPI, img.getHeight() * 72f / DPI));
		}
		try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			for (int i = 0; i < pages.size(); i++) {
				PDPage page = new PDPage(sizes.get(i));
				doc.addPage(page);
				PDImageXObject img = JPEGFactory.createFromImage(doc, pages.get(i), 0.6f);
				try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
					cs.drawImage(img, 0, 0, sizes.get(i).getWidth(), sizes.get(i).getHeight());
				}
			}
			doc.getDocumentInformation().setProducer("Foxit Rendition stand-in");
			doc.save(out);
			return out.toByteArray();
		}
	}

	private static Map<String, Object> fileJson(FileEntry f, String href) {
		List<Map<String, String>> metadata = new ArrayList<>();
		if (f.originalFileName != null)
			metadata.add(Map.of("name", "OriginalFileName", "value", f.originalFileName));
		List<Map<String, String>> links = new ArrayList<>();
		if (href != null)
			links.add(Map.of("href", href));
		return Map.of("name", f.name, "metadata", metadata, "links", links);
	}

	private static void send(HttpExchange ex, int status, String json) throws IOException {
		byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json");
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0)
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
	}

	/** java stubs.foxit.FoxitRenditionStandIn [port]: serves until killed. */
	public static void main(String[] args) throws Exception {
		System.out.println("Foxit Rendition stand-in at "
				+ new FoxitRenditionStandIn().start(args.length > 0 ? Integer.parseInt(args[0]) : 9090));
	}
}
