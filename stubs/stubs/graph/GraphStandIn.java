/*
 * Stand-in for Microsoft Graph (the mail part of its REST API, v1.0) and for the identity
 * service's token endpoint, which cannot be had here. One HTTPS server (a self-signed certificate
 * made with the JDK's keytool at start, and a trust store holding it) serves one application (id,
 * tenant, secret) and one mailbox (stubs.mail.Mailbox, found by its mail address): the
 * client-credentials token, then, with a token it issued, the calls of the import daemon's Graph
 * source: users by mail, mail folders and child folders by display name, the messages of a folder
 * page by page, a message, its attachments (file and item attachments, the item expanded), the MIME
 * text of a message or of an attached message, move and delete. Start: see README, "Stand-ins".
 */
package stubs.graph;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import stubs.mail.Mailbox;
import stubs.mail.Mailbox.MailFolder;
import stubs.mail.Mailbox.MailItem;

/**
 * Serves one application and one mailbox. A token is an opaque random string kept in memory with
 * its expiry, not a signed JWT as the identity service issues. It is accepted for every mailbox
 * call, with no check of scopes or roles. Requests pass through handle: the token endpoint needs
 * no token, every /v1.0/ path needs a live bearer token, and the split path goes on to graph. Any
 * exception raised there ends as a 500 generalException.
 */
public class GraphStandIn {

    private static final String STORE_PASSWORD = "changeit";
    private static final int PAGE_SIZE = 10;
    private static final Pattern EQ_FILTER = Pattern.compile("\\s*(\\w+)\\s+eq\\s+'((?:[^']|'')*)'\\s*");

    private final String appId;
    private final String tenantId;
    private final String secret;
    private final Mailbox mailbox;
    private final String userId = Mailbox.newId();
    private final Map<String, Instant> tokens = new ConcurrentHashMap<>();
    private final File dir;
    private HttpsServer server;

    /** dir: where the key store and the trust store are made. */
    public GraphStandIn(String appId, String tenantId, String secret, Mailbox mailbox, File dir) {
        this.appId = appId;
        this.tenantId = tenantId;
        this.secret = secret;
        this.mailbox = mailbox;
        this.dir = dir;
    }

    /** Starts at https://127.0.0.1:port/ (0: a free port); returns that base. */
    public String start(int port) throws Exception {
        File keyStore = new File(dir, "graph-standin.p12");
        if (!keyStore.exists()) {
            makeCertificate(keyStore);
        }
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            ks.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, STORE_PASSWORD.toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", this::handle);
        server.start();
        return getBaseUrl();
    }

    public String getBaseUrl() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The PKCS12 trust store (password "changeit") holding the server's certificate. */
    public File getTrustStore() {
        return new File(dir, "graph-standin-trust.p12");
    }

    public void stop() {
        server.stop(0);
    }

    private void makeCertificate(File keyStore) throws Exception {
        String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
        File cert = new File(dir, "graph-standin.crt");
        run(keytool, "-genkeypair", "-alias", "graph", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                "-dname", "CN=127.0.0.1", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-keystore", keyStore.getPath(),
                "-storetype", "PKCS12", "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
        run(keytool, "-exportcert", "-alias", "graph", "-rfc", "-file", cert.getPath(), "-keystore", keyStore.getPath(),
                "-storepass", STORE_PASSWORD);
        run(keytool, "-importcert", "-noprompt", "-alias", "graph", "-file", cert.getPath(), "-keystore",
                getTrustStore().getPath(), "-storetype", "PKCS12", "-storepass", STORE_PASSWORD);
    }

    private static void run(String... command) throws Exception {
        Process p = new ProcessBuilder(command).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (p.waitFor() != 0) {
            throw new IOException("keytool failed: " + out);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            URI uri = ex.getRequestURI();
            byte[] body = ex.getRequestBody().readAllBytes();
            String path = uri.getPath();
            Map<String, String> query = form(uri.getRawQuery());
            if (path.equals("/" + tenantId + "/oauth2/v2.0/token") && "POST".equals(ex.getRequestMethod())) {
                token(ex, form(new String(body, StandardCharsets.UTF_8)));
                return;
            }
            if (!path.startsWith("/v1.0/")) {
                error(ex, 404, "ResourceNotFound", "Unknown path " + path);
                return;
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            Instant expiry = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
            if (expiry == null || expiry.isBefore(Instant.now())) {
                error(ex, 401, "InvalidAuthenticationToken", "Access token is empty or invalid.");
                return;
            }
            graph(ex, path.substring("/v1.0/".length()).split("/"), query, body);
        } catch (Exception e) {
            error(ex, 500, "generalException", e.toString());
        }
    }

    private void token(HttpExchange ex, Map<String, String> form) throws IOException {
        // The scope parameter is never read here, while the v2.0 token endpoint of the identity
        // service rejects a client-credentials request that lacks it.
        if (!"client_credentials".equals(form.get("grant_type"))) {
            json(ex, 400, oauthError("unsupported_grant_type", "AADSTS70003: The grant type is not supported."));
        } else if (!appId.equals(form.get("client_id"))) {
            json(ex, 400, oauthError("unauthorized_client", "AADSTS700016: Application not found in the directory."));
        } else if (!secret.equals(form.get("client_secret"))) {
            json(ex, 401, oauthError("invalid_client", "AADSTS7000215: Invalid client secret provided."));
        } else {
            String token = Mailbox.newId() + Mailbox.newId();
            tokens.put(token, Instant.now().plusSeconds(3599));
            JsonObject o = new JsonObject();
            o.addProperty("token_type", "Bearer");
            o.addProperty("expires_in", 3599);
            o.addProperty("ext_expires_in", 3599);
            o.addProperty("access_token", token);
            json(ex, 200, o);
        }
    }

    private static JsonObject oauthError(String code, String text) {
        JsonObject o = new JsonObject();
        o.addProperty("error", code);
        o.addProperty("error_description", text);
        return o;
    }

    private void graph(HttpExchange ex, String[] p, Map<String, String> query, byte[] body) throws Exception {
        String method = ex.getRequestMethod();
        if (p.length == 1 && p[0].equals("users")) {
            JsonArray users = new JsonArray();
            String[] filter = filter(query);
            if (filter == null || (filter[0].equals("mail") && filter[1].equalsIgnoreCase(mailbox.user))) {
                JsonObject u = new JsonObject();
                u.addProperty("id", userId);
                u.addProperty("mail", mailbox.user);
                u.addProperty("userPrincipalName", mailbox.user);
                users.add(u);
            }
            json(ex, 200, page(users, query, null));
            return;
        }
        if (p.length < 3 || !p[0].equals("users") || !(p[1].equals(userId) || p[1].equalsIgnoreCase(mailbox.user))) {
            error(ex, 404, "ErrorInvalidUser", "The requested user is invalid.");
            return;
        }
        if (p[2].equals("mailFolders")) {
            MailFolder parent = mailbox.root;
            if (p.length >= 4) {
                parent = folder(p[3]);
                if (parent == null) {
                    error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
                    return;
                }
            }
            if (p.length == 3 || (p.length == 5 && p[4].equals("childFolders"))) {
                String[] filter = filter(query);
                JsonArray folders = new JsonArray();
                for (MailFolder f : parent.children()) {
                    if (filter == null || (filter[0].equals("displayName") && filter[1].equalsIgnoreCase(f.name))) {
                        folders.add(folderJson(f));
                    }
                }
                json(ex, 200, page(folders, query, ex));
            } else if (p.length == 4) {
                json(ex, 200, folderJson(parent));
            } else if (p.length == 5 && p[4].equals("messages")) {
                JsonArray messages = new JsonArray();
                for (MailItem item : parent.items()) {
                    messages.add(messageJson(item.id, item, item.message));
                }
                json(ex, 200, page(messages, query, ex));
            } else {
                error(ex, 400, "BadRequest", "Unsupported request");
            }
            return;
        }
        if (!p[2].equals("messages") || p.length < 4) {
            error(ex, 400, "BadRequest", "Unsupported request");
            return;
        }
        MailItem item = mailbox.item(p[3]);
        if (item == null) {
            error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            return;
        }
        if (p.length == 4 && method.equals("DELETE")) {
            if (item.folder == mailbox.deletedItems) {
                mailbox.remove(item);
            } else {
                mailbox.move(item, mailbox.deletedItems);
            }
            ex.sendResponseHeaders(204, -1);
        } else if (p.length == 4) {
            json(ex, 200, messageJson(item.id, item, item.message));
        } else if (p.length == 5 && p[4].equals("$value")) {
            bytes(ex, "text/plain", item.mime);
        } else if (p.length == 5 && p[4].replace("microsoft.graph.", "").equals("move") && method.equals("POST")) {
            JsonObject params = new Gson().fromJson(new String(body, StandardCharsets.UTF_8), JsonObject.class);
            MailFolder to = folder(params.get("destinationId").getAsString());
            if (to == null) {
                error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
                return;
            }
            MailItem moved = mailbox.move(item, to);
            json(ex, 201, messageJson(moved.id, moved, moved.message));
        } else if (p[4].equals("attachments")) {
            List<Part> atts = attachments(item.message);
            if (p.length == 5) {
                JsonArray list = new JsonArray();
                for (int i = 0; i < atts.size(); i++) {
                    // Attachment ids are the part's position (att0, att1, ...), worked out again
                    // from the MIME parts on each call, unlike the opaque ids Graph issues.
                    list.add(attachmentJson("att" + i, atts.get(i), false));
                }
                json(ex, 200, page(list, query, ex));
                return;
            }
            int index = p[5].startsWith("att") ? Integer.parseInt(p[5].substring(3)) : -1;
            if (index < 0 || index >= atts.size()) {
                error(ex, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            } else if (p.length == 7 && p[6].equals("$value")) {
                Part att = atts.get(index);
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                if (att.isMimeType("message/rfc822")) {
                    ((Message) att.getContent()).writeTo(out);
                } else {
                    att.getInputStream().transferTo(out);
                }
                bytes(ex, "application/octet-stream", out.toByteArray());
            } else {
                String expand = query.get("$expand");
                json(ex, 200, attachmentJson(p[5], atts.get(index), expand != null && expand.toLowerCase().contains("item")));
            }
        } else {
            error(ex, 400, "BadRequest", "Unsupported request");
        }
    }

    /** A folder by id or by its well-known name. */
    private MailFolder folder(String idOrName) {
        switch (idOrName.toLowerCase()) {
            case "inbox": return mailbox.inbox;
            case "deleteditems": return mailbox.deletedItems;
            case "msgfolderroot": return mailbox.root;
            default: return mailbox.folder(idOrName);
        }
    }

    private static String[] filter(Map<String, String> query) {
        String f = query.get("$filter");
        if (f == null) {
            return null;
        }
        Matcher m = EQ_FILTER.matcher(f);
        if (!m.matches()) {
            // Only a single clause of the form name eq 'value' is understood. Anything else throws
            // and so ends as a 500 from handle; that includes and, or and functions such as
            // startswith, which Graph accepts. Graph answers a filter it cannot use with 400.
            throw new IllegalArgumentException("Unsupported filter " + f);
        }
        return new String[] {m.group(1), m.group(2).replace("''", "'")};
    }

    /** A page of the collection ($top, $skip), with the link to the next one. */
    private JsonObject page(JsonArray all, Map<String, String> query, HttpExchange ex) {
        // $select, $orderby and every other query option besides $top, $skip, $filter and $expand
        // are ignored here and elsewhere, so every property is always sent, whereas Graph returns
        // only the selected properties.
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : PAGE_SIZE;
        int skip = query.containsKey("$skip") ? Integer.parseInt(query.get("$skip")) : 0;
        JsonArray value = new JsonArray();
        for (int i = skip; i < Math.min(all.size(), skip + top); i++) {
            value.add(all.get(i));
        }
        JsonObject o = new JsonObject();
        o.add("value", value);
        if (ex != null && skip + top < all.size()) {
            // The next link carries only $top and $skip, so a $filter or other option of the first
            // request is dropped on later pages, unlike Graph's next links, which keep the
            // request's query options.
            o.addProperty("@odata.nextLink", getBaseUrl() + ex.getRequestURI().getRawPath().substring(1)
                    + "?%24top=" + top + "&%24skip=" + (skip + top));
        }
        return o;
    }

    private static JsonObject folderJson(MailFolder f) {
        JsonObject o = new JsonObject();
        o.addProperty("id", f.id);
        o.addProperty("displayName", f.name);
        if (f.parent != null) {
            o.addProperty("parentFolderId", f.parent.id);
        }
        o.addProperty("childFolderCount", f.children().size());
        o.addProperty("totalItemCount", f.items().size());
        // Always 0, whereas Graph counts the folder's unread messages.
        o.addProperty("unreadItemCount", 0);
        return o;
    }

    /** A message; item is null for an attached one, whose attachments then come along. */
    private JsonObject messageJson(String id, MailItem item, Message m) throws Exception {
        JsonObject o = new JsonObject();
        o.addProperty("@odata.type", "#microsoft.graph.message");
        o.addProperty("id", id);
        Instant sent = m.getSentDate() != null ? m.getSentDate().toInstant() : Instant.now();
        o.addProperty("createdDateTime", date(item != null ? item.received : sent));
        o.addProperty("lastModifiedDateTime", date(item != null ? item.lastModified : sent));
        o.addProperty("receivedDateTime", date(item != null ? item.received : sent));
        o.addProperty("sentDateTime", date(sent));
        List<Part> atts = attachments(m);
        o.addProperty("hasAttachments", !atts.isEmpty());
        String[] messageId = m.getHeader("Message-ID");
        if (messageId != null) {
            o.addProperty("internetMessageId", messageId[0]);
        }
        o.addProperty("subject", m.getSubject());
        // Fixed to normal, while Graph reports each message's own importance.
        o.addProperty("importance", "normal");
        if (item != null) {
            o.addProperty("parentFolderId", item.folder.id);
        }
        String[] body = body(m);
        JsonObject b = new JsonObject();
        b.addProperty("contentType", body[0]);
        b.addProperty("content", body[1]);
        o.add("body", b);
        Address[] from = m.getFrom();
        if (from != null && from.length > 0) {
            o.add("sender", recipient(from[0]));
            o.add("from", recipient(from[0]));
        }
        o.add("toRecipients", recipients(m.getRecipients(Message.RecipientType.TO)));
        o.add("ccRecipients", recipients(m.getRecipients(Message.RecipientType.CC)));
        o.add("bccRecipients", recipients(m.getRecipients(Message.RecipientType.BCC)));
        o.add("replyTo", recipients(m.getReplyTo()));
        if (item == null) {
            JsonArray list = new JsonArray();
            for (int i = 0; i < atts.size(); i++) {
                list.add(attachmentJson("att" + i, atts.get(i), true));
            }
            o.add("attachments", list);
        }
        return o;
    }

    private JsonObject attachmentJson(String id, Part att, boolean withItem) throws Exception {
        JsonObject o = new JsonObject();
        boolean item = att.isMimeType("message/rfc822");
        o.addProperty("@odata.type", item ? "#microsoft.graph.itemAttachment" : "#microsoft.graph.fileAttachment");
        o.addProperty("id", id);
        String name = att.getFileName();
        if (item && name == null) {
            name = ((Message) att.getContent()).getSubject();
        }
        o.addProperty("name", name != null ? name : "attachment");
        o.addProperty("contentType", item ? "message/rfc822" : att.getContentType().split(";")[0].trim().toLowerCase());
        o.addProperty("isInline", Part.INLINE.equalsIgnoreCase(att.getDisposition()));
        if (item) {
            Message inner = (Message) att.getContent();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            inner.writeTo(out);
            o.addProperty("size", out.size());
            if (withItem) {
                o.add("item", messageJson(Mailbox.newId(), null, inner));
            }
        } else {
            byte[] data = att.getInputStream().readAllBytes();
            o.addProperty("size", data.length);
            o.addProperty("contentBytes", Base64.getEncoder().encodeToString(data));
        }
        return o;
    }

    /** The parts of the message that are attachments: files and attached messages. */
    static List<Part> attachments(Part p) throws Exception {
        List<Part> result = new ArrayList<>();
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                Part child = mp.getBodyPart(i);
                if (child.isMimeType("multipart/*")) {
                    result.addAll(attachments(child));
                } else if (child.isMimeType("message/rfc822") || child.getFileName() != null
                        || Part.ATTACHMENT.equalsIgnoreCase(child.getDisposition()) || !child.isMimeType("text/*")) {
                    result.add(child);
                }
            }
        }
        return result;
    }

    /** {"html" or "text", content}: the HTML body when there is one. */
    private static String[] body(Part p) throws Exception {
        String[] found = find(p, "text/html");
        if (found != null) {
            return found;
        }
        found = find(p, "text/plain");
        return found != null ? found : new String[] {"text", ""};
    }

    private static String[] find(Part p, String type) throws Exception {
        if (p.isMimeType(type) && p.getFileName() == null && !Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition())) {
            return new String[] {type.equals("text/html") ? "html" : "text", p.getContent().toString()};
        }
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                String[] found = find(mp.getBodyPart(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static JsonObject recipient(Address a) {
        JsonObject address = new JsonObject();
        if (a instanceof InternetAddress) {
            address.addProperty("name", ((InternetAddress) a).getPersonal() != null
                    ? ((InternetAddress) a).getPersonal() : ((InternetAddress) a).getAddress());
            address.addProperty("address", ((InternetAddress) a).getAddress());
        } else {
            address.addProperty("address", a.toString());
        }
        JsonObject o = new JsonObject();
        o.add("emailAddress", address);
        return o;
    }

    private static JsonArray recipients(Address[] addresses) {
        JsonArray list = new JsonArray();
        if (addresses != null) {
            for (Address a : addresses) {
                list.add(recipient(a));
            }
        }
        return list;
    }

    private static String date(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static Map<String, String> form(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null && !raw.isEmpty()) {
            for (String pair : raw.split("&")) {
                int eq = pair.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                map.put(k, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void error(HttpExchange ex, int status, String code, String message) throws IOException {
        JsonObject inner = new JsonObject();
        inner.addProperty("code", code);
        inner.addProperty("message", message);
        JsonObject o = new JsonObject();
        o.add("error", inner);
        json(ex, status, o);
    }

    private static void json(HttpExchange ex, int status, JsonObject o) throws IOException {
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        byte[] out = o.toString().getBytes(StandardCharsets.UTF_8);
        ex.sendResponseHeaders(status, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private static void bytes(HttpExchange ex, String type, byte[] data) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.sendResponseHeaders(200, data.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(data);
        }
    }

    /**
     * Args: [port [app id [tenant id [secret [mail address [password-less mailbox: folder of .eml
     * files for the Inbox]]]]]]; defaults 8443, app, tenant, secret, importer@example.com. Further
     * top-level folders: -Dgraph.folders=Done,Failed. The key and trust stores are made in the
     * working folder.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        Mailbox mailbox = new Mailbox(args.length > 4 ? args[4] : "importer@example.com", null);
        for (String name : System.getProperty("graph.folders", "Done,Failed").split(",")) {
            if (!name.isBlank()) {
                mailbox.addFolder(mailbox.root, name.trim());
            }
        }
        if (args.length > 5) {
            try (var files = Files.list(Path.of(args[5]))) {
                for (Path f : (Iterable<Path>) files.filter(x -> x.toString().endsWith(".eml"))::iterator) {
                    mailbox.add(mailbox.inbox, Files.readAllBytes(f), Instant.now());
                }
            }
        }
        GraphStandIn standIn = new GraphStandIn(args.length > 1 ? args[1] : "app", args.length > 2 ? args[2] : "tenant",
                args.length > 3 ? args[3] : "secret", mailbox, new File("."));
        String base = standIn.start(port);
        System.out.println("Graph stand-in at " + base + " for " + mailbox.user + "; trust store "
                + standIn.getTrustStore().getAbsolutePath() + " (password " + STORE_PASSWORD + ")");
    }
}
