/*
 * Stand-in for the Box content API (a cloud file store that cannot be had here), for the Box
 * Skills source of the import daemon: it holds files in memory, invokes a skill as Box does (POSTs
 * the invocation with a read and a write token to the skill's URL, signed with the key it is given
 * as Box signs with the skill's primary key), serves a file's content to the
 * read token (GET /2.0/files/<id>/content) and keeps the global properties metadata that the write
 * token creates (POST /2.0/files/<id>/metadata/global/properties) or patches (PUT, JSON Patch).
 * Start: see README, "Stand-ins".
 */
package stubs.box;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import static stubs.StandInHttp.body;
import static stubs.StandInHttp.send;

public class BoxStandIn {

	/** A file: its name, folder, content, global properties metadata (null until created) and tokens. */
	public static class BoxFile {
		public final String id, name, parentId;
		public final byte[] content;
		public JsonObject metadata;
		final Map<String, Boolean> tokens = new ConcurrentHashMap<>(); // token -> may write

		BoxFile(String id, String name, String parentId, byte[] content) {
			this.id = id;
			this.name = name;
			this.parentId = parentId;
			this.content = content;
		}
	}

	private final Map<String, BoxFile> files = new ConcurrentHashMap<>();
	private final AtomicLong nextId = new AtomicLong(1000);
	private final String signatureKey;
	private HttpServer server;
	private String apiUrl;

	/** A stand-in that signs the skill invocations it posts with signatureKey. */
	public BoxStandIn(String signatureKey) {
		this.signatureKey = signatureKey;
	}

	/** Serves the API at http://127.0.0.1:port/2.0 (port 0: a free one); returns that URL. */
	public String start(int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/2.0/files/", this::handle);
		server.start();
		apiUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/2.0";
		return apiUrl;
	}

	public void stop() {
		server.stop(0);
	}

	/** Stores a file in a folder; returns its id. */
	public String addFile(String name, String parentId, byte[] content) {
		BoxFile file = new BoxFile(String.valueOf(nextId.incrementAndGet()), name, parentId, content);
		files.put(file.id, file);
		return file.id;
	}

	public BoxFile getFile(String fileId) {
		return files.get(fileId);
	}

	/**
	 * Invokes the skill at skillUrl for a file, as if user createdBy had uploaded it, with new read
	 * and write tokens valid for an hour; returns the HTTP status of the skill's answer.
	 */
	public int invokeSkill(String skillUrl, String fileId, String createdBy) throws IOException {
		BoxFile file = files.get(fileId);
		JsonObject read = token(file, false);
		JsonObject write = token(file, true);
		JsonObject token = new JsonObject();
		token.add("read", read);
		token.add("write", write);
		JsonObject skill = new JsonObject();
		skill.addProperty("type", "skill");
		skill.addProperty("id", "skill-1");
		JsonObject user = new JsonObject();
		user.addProperty("type", "user");
		user.addProperty("id", UUID.nameUUIDFromBytes(createdBy.getBytes(StandardCharsets.UTF_8)).toString());
		user.addProperty("name", createdBy);
		JsonObject event = new JsonObject();
		event.addProperty("type", "skill_invocation_event");
		event.add("created_by", user);
		JsonObject parent = new JsonObject();
		parent.addProperty("type", "folder");
		parent.addProperty("id", file.parentId);
		JsonObject source = new JsonObject();
		source.addProperty("type", "file");
		source.addProperty("id", file.id);
		source.addProperty("name", file.name);
		source.add("parent", parent);
		JsonObject invocation = new JsonObject();
		invocation.addProperty("type", "skill_invocation");
		invocation.addProperty("id", UUID.randomUUID().toString());
		invocation.add("skill", skill);
		invocation.add("token", token);
		invocation.add("event", event);
		invocation.add("source", source);

		return signedPost(skillUrl, invocation.toString().getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * POSTs the JSON body with Box's signature headers: BOX-SIGNATURE-PRIMARY is Base64 of the
	 * HMAC-SHA256, by the key, of the body followed by BOX-DELIVERY-TIMESTAMP; returns the status.
	 */
	private int signedPost(String url, byte[] body) throws IOException {
		String timestamp = OffsetDateTime.now(ZoneOffset.UTC).truncatedTo(ChronoUnit.SECONDS)
				.format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxxx"));
		String signature;
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(signatureKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			mac.update(body);
			signature = Base64.getEncoder().encodeToString(mac.doFinal(timestamp.getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestMethod("POST");
		con.setDoOutput(true);
		con.setRequestProperty("Content-Type", "application/json");
		con.setRequestProperty("BOX-DELIVERY-TIMESTAMP", timestamp);
		con.setRequestProperty("BOX-SIGNATURE-VERSION", "1");
		con.setRequestProperty("BOX-SIGNATURE-ALGORITHM", "HmacSHA256");
		con.setRequestProperty("BOX-SIGNATURE-PRIMARY", signature);
		try (OutputStream out = con.getOutputStream()) {
			out.write(body);
		}
		int code = con.getResponseCode();
		con.disconnect();
		return code;
	}

	private static JsonObject token(BoxFile file, boolean write) {
		String value = UUID.randomUUID().toString();
		file.tokens.put(value, write);
		JsonObject token = new JsonObject();
		token.addProperty("access_token", value);
		token.addProperty("expires_in", 3600);
		token.addProperty("token_type", "bearer");
		return token;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			// /2.0/files/<id>/content or /2.0/files/<id>/metadata/global/properties
			String[] p = ex.getRequestURI().getPath().substring("/2.0/files/".length()).split("/");
			BoxFile file = files.get(p[0]);
			if (file == null) {
				send(ex, 404, "{\"type\":\"error\",\"code\":\"not_found\"}");
				return;
			}
			String auth = ex.getRequestHeaders().getFirst("Authorization");
			Boolean mayWrite = auth != null && auth.startsWith("Bearer ") ? file.tokens.get(auth.substring(7)) : null;
			if (mayWrite == null) {
				send(ex, 401, "{\"type\":\"error\",\"code\":\"unauthorized\"}");
				return;
			}
			String method = ex.getRequestMethod();
			if (p.length == 2 && p[1].equals("content") && method.equals("GET")) {
				send(ex, 200, file.content);
			} else if (p.length == 4 && p[1].equals("metadata") && p[2].equals("global") && p[3].equals("properties")) {
				if (!mayWrite) {
					send(ex, 403, "{\"type\":\"error\",\"code\":\"access_denied_insufficient_permissions\"}");
				} else if (method.equals("POST")) {
					synchronized (file) {
						if (file.metadata != null) {
							send(ex, 409, "{\"type\":\"error\",\"code\":\"tuple_already_exists\"}");
							return;
						}
						file.metadata = JsonParser.parseString(body(ex)).getAsJsonObject();
						send(ex, 201, file.metadata.toString());
					}
				} else if (method.equals("PUT")) {
					synchronized (file) {
						if (file.metadata == null) {
							send(ex, 404, "{\"type\":\"error\",\"code\":\"instance_not_found\"}");
							return;
						}
						for (JsonElement e : JsonParser.parseString(body(ex)).getAsJsonArray()) {
							JsonObject op = e.getAsJsonObject();
							String key = op.get("path").getAsString().substring(1);
							switch (op.get("op").getAsString()) {
							case "add":
							case "replace":
								file.metadata.add(key, op.get("value"));
								break;
							case "remove":
								file.metadata.remove(key);
								break;
							default:
								send(ex, 400, "{\"type\":\"error\",\"code\":\"bad_request\"}");
								return;
							}
						}
						send(ex, 200, file.metadata.toString());
					}
				} else {
					send(ex, 405, "");
				}
			} else {
				send(ex, 404, "{\"type\":\"error\",\"code\":\"not_found\"}");
			}
		} catch (RuntimeException e) {
			send(ex, 400, "{\"type\":\"error\",\"code\":\"bad_request\"}");
		}
	}




	/**
	 * Arguments: [port [signatureKey [skillUrl file...]]] (default port 9096, key "key1"). Each file
	 * is stored in folder "0"; with a skill URL, the skill is invoked for each file as user "importer".
	 */
	public static void main(String[] args) throws IOException {
		BoxStandIn standIn = new BoxStandIn(args.length > 1 ? args[1] : "key1");
		System.out.println("Box API stand-in at " + standIn.start(args.length > 0 ? Integer.parseInt(args[0]) : 9096));
		for (int i = 3; i < args.length; i++) {
			Path path = Paths.get(args[i]);
			String id = standIn.addFile(path.getFileName().toString(), "0", Files.readAllBytes(path));
			System.out.println("File " + id + " (" + path + "): skill answered " + standIn.invokeSkill(args[2], id, "importer"));
		}
	}
}
