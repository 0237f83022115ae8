/*
 * Stand-in for INFuse (a cloud scanning service that cannot be had here): its API (plugin login,
 * feedback), its Destination Service (the document list, a document's metadata.json and files,
 * delete) and its management API (destination services and plugins, register and update a plugin,
 * buttons), all on one local HTTP server with the data in memory. It serves the calls of
 * com.miriria.importd.infuse.InfuseDestinationApiConnector and InfuseManagementApiConnector, and,
 * as INFuse does, announces each held document to the URL of its destination plugin
 * (POST <plugin url>/api/document/<id>) once the plugin has logged in with its key (again at a
 * later login until the plugin has answered 200), and asks a plugin for its health
 * (POST <plugin url>/api/healthcheck). It prints a line for each announcement, feedback message
 * and deletion. Start: see README, "Stand-ins".
 */
package stubs.infuse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.StandInHttp.body;
import static stubs.StandInHttp.post;
import static stubs.StandInHttp.send;

public class InfuseStandIn {

	/** An organization: its API key, parent (null for a parent), plugins and scanner buttons. */
	public static class Org {
		public final String id, apiKey, parentId;
		public final Map<String, JsonObject> plugins = new LinkedHashMap<>();
		public final Map<String, JsonObject> buttons = new LinkedHashMap<>();

		Org(String id, String apiKey, String parentId) {
			this.id = id;
			this.apiKey = apiKey;
			this.parentId = parentId;
		}
	}

	/** A scanned document held for a destination plugin until the plugin deletes it. */
	public static class Document {
		public final String id, orgId, pluginName, token = UUID.randomUUID().toString(),
				feedbackToken = UUID.randomUUID().toString();
		public final Map<String, byte[]> files = new LinkedHashMap<>();
		public boolean lockedByOther;
		/** Whether the plugin has accepted an announcement of it. */
		public boolean announced;

		Document(String id, String orgId, String pluginName) {
			this.id = id;
			this.orgId = orgId;
			this.pluginName = pluginName;
		}
	}

	/** A feedback message that a plugin sent about a document. */
	public static class Feedback {
		public final String documentId, message, level;
		public final boolean done;

		Feedback(String documentId, String message, String level, boolean done) {
			this.documentId = documentId;
			this.message = message;
			this.level = level;
			this.done = done;
		}
	}

	private final Map<String, Org> orgs = new ConcurrentHashMap<>();
	private final Map<String, Document> documents = new ConcurrentHashMap<>();
	/** Plugin login tokens: token to {orgId, pluginName}. */
	private final Map<String, String[]> loginTokens = new ConcurrentHashMap<>();
	private final List<Feedback> feedback = new ArrayList<>();
	private final List<String> deleted = new ArrayList<>();
	private final AtomicLong nextDocumentId = new AtomicLong(System.currentTimeMillis());
	private HttpServer server;
	private String baseUrl;

	/** Serves everything at http://127.0.0.1:port/ (port 0: a free one); returns that base URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	public Org addOrganization(String orgId, String apiKey, String parentOrgId) {
		Org org = new Org(orgId, apiKey, parentOrgId);
		orgs.put(orgId, org);
		return org;
	}

	/** Adds a scanner button of an organization whose first destination is the given plugin. */
	public JsonObject addButton(String orgId, String name, String pluginName) {
		JsonObject infuse = new JsonObject();
		infuse.addProperty("pluginName", pluginName);
		infuse.addProperty("streamImagesWhileScanning", false);
		JsonObject destination = new JsonObject();
		destination.add("infuse", infuse);
		JsonArray destinations = new JsonArray();
		destinations.add(destination);
		JsonObject button = new JsonObject();
		button.addProperty("id", UUID.randomUUID().toString());
		button.addProperty("name", name);
		button.addProperty("number", orgs.get(orgId).buttons.size() + 1);
		button.add("destinations", destinations);
		orgs.get(orgId).buttons.put(button.get("id").getAsString(), button);
		return button;
	}

	/** The plugin of an organization, as registered through the management API, or null. */
	public JsonObject getPlugin(String orgId, String pluginName) {
		return orgs.get(orgId).plugins.get(pluginName);
	}

	/** Holds a new document for a plugin, with the files in the given order; returns its id. */
	public String addDocument(String orgId, String pluginName, Map<String, byte[]> files) {
		Document doc = new Document(String.valueOf(nextDocumentId.incrementAndGet()), orgId, pluginName);
		doc.files.putAll(files);
		documents.put(doc.id, doc);
		return doc.id;
	}

	public Document getDocument(String documentId) {
		return documents.get(documentId);
	}

	public synchronized List<Feedback> getFeedback() {
		return new ArrayList<>(feedback);
	}

	public synchronized List<String> getDeletedDocuments() {
		return new ArrayList<>(deleted);
	}

	/**
	 * Tells the document's plugin (at its registered URL) that the document has arrived; returns
	 * the HTTP status of its answer.
	 */
	private int announce(Document doc) throws IOException {
		JsonObject state = new JsonObject();
		state.addProperty("Token", doc.token);
		state.addProperty("Url", baseUrl + "api/document/" + doc.id);
		state.addProperty("INfuseUrl", baseUrl);
		state.addProperty("State", "arrived");
		return post(pluginUrl(doc.orgId, doc.pluginName) + "/api/document/" + doc.id, state);
	}

	/** Asks a plugin whether it is up; returns the HTTP status of its answer. */
	public int healthCheck(String orgId, String pluginName) throws IOException {
		JsonObject request = new JsonObject();
		request.addProperty("Token", UUID.randomUUID().toString());
		return post(pluginUrl(orgId, pluginName) + "/api/healthcheck", request);
	}

	/** Announces the plugin's held documents that it has not accepted an announcement of yet. */
	private void announcePending(String orgId, String pluginName) {
		for (Document doc : documents.values()) {
			if (doc.orgId.equals(orgId) && doc.pluginName.equals(pluginName)) {
				synchronized (doc) {
					try {
						if (!doc.announced) {
							int status = announce(doc);
							doc.announced = status == 200;
							System.out.println("Announced document " + doc.id + " to plugin " + pluginName + ": " + status);
						}
					} catch (IOException e) {
						System.out.println("Announcing document " + doc.id + " to plugin " + pluginName + " failed: " + e);
					}
				}
			}
		}
	}

	private String pluginUrl(String orgId, String pluginName) {
		String url = orgs.get(orgId).plugins.get(pluginName).get("url").getAsString();
		return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
	}


	private void handle(HttpExchange ex) throws IOException {
		try {
			// the raw target, since a doubled slash ("//api/...") would read as a host
			String path = ex.getRequestURI().toString().replaceAll("\\?.*", "").replaceAll("/+", "/");
			String method = ex.getRequestMethod();
			String[] p = path.substring(1).split("/");
			if (path.startsWith("/api/organization/") || path.startsWith("/api/button")) {
				management(ex, method, p);
			} else if (path.equals("/api/pluginlogin") && method.equals("POST")) {
				JsonObject cred = JsonParser.parseString(body(ex)).getAsJsonObject();
				Org org = orgs.get(cred.get("OrgId").getAsString());
				String key = cred.get("PluginKey").getAsString();
				JsonObject plugin = org == null ? null : org.plugins.values().stream()
						.filter(pl -> key.equals(pl.get("key").getAsString())).findFirst().orElse(null);
				if (plugin == null) {
					send(ex, 401, "Invalid organization or plugin key");
					return;
				}
				String token = UUID.randomUUID().toString();
				String pluginName = plugin.get("name").getAsString();
				loginTokens.put(token, new String[] { org.id, pluginName });
				new Thread(() -> announcePending(org.id, pluginName)).start();
				send(ex, 200, token);
			} else if (path.equals("/api/feedback") && method.equals("POST")) {
				String token = bearer(ex);
				Document doc = documents.values().stream().filter(d -> d.feedbackToken.equals(token)).findFirst().orElse(null);
				if (doc == null) {
					send(ex, 401, "Expired token");
					return;
				}
				JsonObject fb = JsonParser.parseString(body(ex)).getAsJsonObject();
				synchronized (this) {
					feedback.add(new Feedback(doc.id, fb.get("Message").getAsString(), fb.get("Level").getAsString(),
							fb.get("Done").getAsBoolean()));
				}
				System.out.println("Feedback on document " + doc.id + ": " + fb.get("Level").getAsString() + " "
						+ fb.get("Message").getAsString());
				send(ex, 200, "");
			} else if (path.equals("/api/documents") && method.equals("GET")) {
				String[] login = loginTokens.get(bearer(ex));
				if (login == null) {
					send(ex, 401, "Expired token");
					return;
				}
				JsonArray list = new JsonArray();
				documents.values().stream().filter(d -> d.orgId.equals(login[0]) && d.pluginName.equals(login[1]))
						.forEach(d -> {
							JsonObject info = new JsonObject();
							info.addProperty("documentId", d.id);
							info.addProperty("lockedByOther", d.lockedByOther);
							list.add(info);
						});
				send(ex, 200, list.toString());
			} else if (p.length >= 3 && p[0].equals("api") && p[1].equals("document")) {
				Document doc = documents.get(p[2]);
				if (doc == null) {
					send(ex, 404, "No such document");
					return;
				}
				String token = bearer(ex);
				String[] login = loginTokens.get(token);
				if (!doc.token.equals(token) && (login == null || !login[0].equals(doc.orgId) || !login[1].equals(doc.pluginName))) {
					send(ex, 401, "Expired token");
					return;
				}
				if (p.length == 3 && method.equals("GET")) {
					JsonArray images = new JsonArray();
					doc.files.keySet().forEach(name -> {
						JsonObject image = new JsonObject();
						image.addProperty("imageName", name);
						images.add(image);
					});
					JsonObject metadata = new JsonObject();
					metadata.addProperty("documentId", doc.id);
					metadata.add("images", images);
					metadata.addProperty("feedbackToken", doc.feedbackToken);
					send(ex, 200, metadata.toString());
				} else if (p.length == 3 && method.equals("DELETE")) {
					documents.remove(doc.id);
					synchronized (this) {
						deleted.add(doc.id);
					}
					System.out.println("Deleted document " + doc.id);
					send(ex, 200, "");
				} else if (p.length == 5 && p[3].equals("file") && method.equals("GET") && doc.files.containsKey(p[4])) {
					send(ex, 200, doc.files.get(p[4]));
				} else {
					send(ex, 404, "Not found");
				}
			} else {
				send(ex, 404, "Not found");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "Bad request: " + e);
		}
	}

	/** The management API: the parent organization's id and key in the headers, an optional child. */
	private void management(HttpExchange ex, String method, String[] p) throws IOException {
		Org parent = orgs.get(String.valueOf(ex.getRequestHeaders().getFirst("X-Org-Id")));
		if (parent == null || !parent.apiKey.equals(ex.getRequestHeaders().getFirst("X-Api-Key"))) {
			send(ex, 401, "Invalid organization or API key");
			return;
		}
		Org org = parent;
		String query = ex.getRequestURI().getRawQuery();
		if (query != null && query.startsWith("childOrgId=")) {
			org = orgs.get(query.substring("childOrgId=".length()));
			if (org == null || !parent.id.equals(org.parentId)) {
				send(ex, 404, "No such child organization");
				return;
			}
		}
		String what = p[1].equals("organization") ? p[2] : p[1];
		if (what.equals("destinationservices") && method.equals("GET")) {
			JsonObject ds = new JsonObject();
			ds.addProperty("name", "Destination Service");
			ds.addProperty("description", "Destination Service of the stand-in");
			ds.addProperty("url", baseUrl);
			JsonArray list = new JsonArray();
			list.add(ds);
			send(ex, 200, list.toString());
		} else if (what.equals("destinationplugins") && method.equals("GET")) {
			JsonArray list = new JsonArray();
			org.plugins.values().forEach(list::add);
			send(ex, 200, list.toString());
		} else if (what.equals("destinationplugin") && method.equals("POST") && p.length == 3) {
			JsonObject plugin = JsonParser.parseString(body(ex)).getAsJsonObject();
			String name = plugin.get("name").getAsString();
			if (org.plugins.containsKey(name)) {
				send(ex, 409, "A plugin named " + name + " exists");
				return;
			}
			plugin.addProperty("key", UUID.randomUUID().toString());
			org.plugins.put(name, plugin);
			send(ex, 200, plugin.toString());
		} else if (what.equals("destinationplugin") && method.equals("PUT") && p.length == 4) {
			JsonObject plugin = org.plugins.get(java.net.URLDecoder.decode(p[3], java.nio.charset.StandardCharsets.UTF_8));
			if (plugin == null) {
				send(ex, 404, "No plugin named " + p[3]);
				return;
			}
			for (Map.Entry<String, JsonElement> e : JsonParser.parseString(body(ex)).getAsJsonObject().entrySet()) {
				if (!e.getKey().equals("name") && !e.getKey().equals("key")) {
					plugin.add(e.getKey(), e.getValue());
				}
			}
			send(ex, 200, plugin.toString());
		} else if (what.equals("buttons") && method.equals("GET")) {
			JsonArray list = new JsonArray();
			org.buttons.values().forEach(list::add);
			send(ex, 200, list.toString());
		} else if (what.equals("button") && method.equals("PUT") && p.length == 3) {
			if (!org.buttons.containsKey(p[2])) {
				send(ex, 404, "No button " + p[2]);
				return;
			}
			JsonObject button = JsonParser.parseString(body(ex)).getAsJsonObject();
			button.addProperty("id", p[2]);
			org.buttons.put(p[2], button);
			send(ex, 200, button.toString());
		} else {
			send(ex, 404, "Not found");
		}
	}

	private static String bearer(HttpExchange ex) {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
	}




	/**
	 * Arguments: [port [orgId [apiKey [documentsFolder pluginName]]]] (defaults 9095, org1, key1).
	 * The organization gets one button that sends to the plugin (default "importd"); each
	 * sub-folder of documentsFolder becomes a held document of that plugin with its files.
	 */
	public static void main(String[] args) throws IOException {
		InfuseStandIn standIn = new InfuseStandIn();
		String orgId = args.length > 1 ? args[1] : "org1";
		standIn.addOrganization(orgId, args.length > 2 ? args[2] : "key1", null);
		String pluginName = args.length > 4 ? args[4] : "importd";
		standIn.addButton(orgId, "Scan to " + pluginName, pluginName);
		if (args.length > 3) {
			try (Stream<Path> dirs = Files.list(Paths.get(args[3]))) {
				for (Path dir : (Iterable<Path>) dirs.filter(Files::isDirectory).sorted()::iterator) {
					Map<String, byte[]> files = new LinkedHashMap<>();
					try (Stream<Path> list = Files.list(dir)) {
						for (Path f : (Iterable<Path>) list.filter(Files::isRegularFile).sorted()::iterator) {
							files.put(f.getFileName().toString(), Files.readAllBytes(f));
						}
					}
					System.out.println("Document " + standIn.addDocument(orgId, pluginName, files) + " from " + dir);
				}
			}
		}
		System.out.println("INFuse stand-in at " + standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 9095)
				+ " (organization " + orgId + ")");
	}
}
