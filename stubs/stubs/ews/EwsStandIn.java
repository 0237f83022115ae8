/*
 * Stand-in for an Exchange server's Exchange Web Services (SOAP over HTTP, as ews-java-api 2.0
 * speaks it), which cannot be had here. It serves one mailbox (stubs.mail.Mailbox) behind HTTP
 * Basic authentication and answers the operations the import daemon's Exchange source, its purge
 * and the e-mail configuration panel send: FindFolder (by display name under a folder), GetFolder,
 * FindItem (restrictions on the item's fields, indexed paging), GetItem (with the MIME content
 * when asked for), MoveItem and DeleteItem. Start: see README, "Stand-ins".
 */
package stubs.ews;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.function.Function;

import javax.mail.Address;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.InternetAddress;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import stubs.mail.Mailbox;
import stubs.mail.Mailbox.MailFolder;
import stubs.mail.Mailbox.MailItem;

/**
 * Only these operations are answered, and only part of what Exchange Web Services offers for each.
 * A request for any other operation gets a SOAP fault, which Exchange would serve. Many shape,
 * restriction and delete options are ignored.
 */
public class EwsStandIn {

    static final String TYPES = "http://schemas.microsoft.com/exchange/services/2006/types";
    static final String MESSAGES = "http://schemas.microsoft.com/exchange/services/2006/messages";

    private final Mailbox mailbox;
    private HttpServer server;

    public EwsStandIn(Mailbox mailbox) {
        this.mailbox = mailbox;
    }

    /** Starts serving at http://127.0.0.1:port/EWS/Exchange.asmx (0: a free port); returns that URL. */
    public String start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/EWS/Exchange.asmx", this::handle);
        server.start();
        return getUrl();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/EWS/Exchange.asmx";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            byte[] body = ex.getRequestBody().readAllBytes();
            if (!authorized(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"EWS\"");
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if (!"POST".equals(ex.getRequestMethod())) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            String answer;
            int status = 200;
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                dbf.setNamespaceAware(true);
                Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(body));
                Element bodyEl = child(doc.getDocumentElement(), "Body");
                Element op = firstElement(bodyEl);
                answer = envelope(operation(op));
            } catch (Exception e) {
                status = 500;
                answer = fault(e.toString());
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().add("Content-Type", "text/xml; charset=utf-8");
            ex.sendResponseHeaders(status, out.length);
            try (OutputStream os = ex.getResponseBody()) {
                os.write(out);
            }
        }
    }

    private boolean authorized(String header) {
        if (header == null || !header.startsWith("Basic ")) {
            return false;
        }
        String pair = new String(Base64.getDecoder().decode(header.substring(6).trim()), StandardCharsets.UTF_8);
        int colon = pair.indexOf(':');
        String user = pair.substring(0, colon);
        // a user may come as DOMAIN\name
        user = user.substring(user.lastIndexOf('\\') + 1);
        return user.equalsIgnoreCase(mailbox.user) && pair.substring(colon + 1).equals(mailbox.password);
    }

    private String operation(Element op) throws Exception {
        String name = op.getLocalName();
        switch (name) {
            case "FindFolder":
                return findFolder(op);
            case "GetFolder":
                return each(op, "FolderIds", "GetFolder", id -> {
                    MailFolder f = folderOf(id);
                    return f == null ? error("ErrorFolderNotFound", "The specified folder could not be found in the store.")
                            : ok("<m:Folders>" + folderXml(f) + "</m:Folders>");
                });
            case "FindItem":
                return findItem(op);
            case "GetItem":
                // Apart from the MIME content, GetItem ignores the item shape (BaseShape and
                // AdditionalProperties) and always answers the same fixed set of fields, where
                // Exchange returns the properties the shape asks for.
                boolean mime = shapeAsks(child(op, "ItemShape"), "item:MimeContent");
                return each(op, "ItemIds", "GetItem", id -> {
                    MailItem item = mailbox.item(id.getAttribute("Id"));
                    return item == null ? itemNotFound() : ok("<m:Items>" + itemXml(item, mime) + "</m:Items>");
                });
            case "MoveItem":
                MailFolder to = folderOf(firstElement(child(op, "ToFolderId")));
                return each(op, "ItemIds", "MoveItem", id -> {
                    MailItem item = mailbox.item(id.getAttribute("Id"));
                    if (item == null) {
                        return itemNotFound();
                    }
                    if (to == null) {
                        return error("ErrorFolderNotFound", "The specified folder could not be found in the store.");
                    }
                    MailItem moved = mailbox.move(item, to);
                    return ok("<m:Items><t:Message><t:ItemId Id=\"" + moved.id + "\" ChangeKey=\"" + changeKey(moved)
                            + "\"/></t:Message></m:Items>");
                });
            case "DeleteItem":
                String type = op.getAttribute("DeleteType");
                return each(op, "ItemIds", "DeleteItem", id -> {
                    MailItem item = mailbox.item(id.getAttribute("Id"));
                    if (item == null) {
                        return itemNotFound();
                    }
                    // Only MoveToDeletedItems moves the item. HardDelete and SoftDelete both
                    // remove it at once here, whereas Exchange keeps soft-deleted items
                    // recoverable in the Recoverable Items folder.
                    if ("MoveToDeletedItems".equals(type) && item.folder != mailbox.deletedItems) {
                        mailbox.move(item, mailbox.deletedItems);
                    } else {
                        mailbox.remove(item);
                    }
                    return ok("");
                });
            default:
                throw new IllegalArgumentException("Operation not served: " + name);
        }
    }

    interface Answer {
        String apply(Element id) throws Exception;
    }

    /** One response message per id under the operation's ids element. */
    private String each(Element op, String idsElement, String opName, Answer answer) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (Element id : elements(child(op, idsElement))) {
            sb.append(answer.apply(id).replace("<RM", "<m:" + opName + "ResponseMessage")
                    .replace("</RM>", "</m:" + opName + "ResponseMessage>"));
        }
        return "<m:" + opName + "Response xmlns:m=\"" + MESSAGES + "\" xmlns:t=\"" + TYPES + "\"><m:ResponseMessages>"
                + sb + "</m:ResponseMessages></m:" + opName + "Response>";
    }

    private static String ok(String inner) {
        return "<RM ResponseClass=\"Success\"><m:ResponseCode>NoError</m:ResponseCode>" + inner + "</RM>";
    }

    private static String error(String code, String text) {
        return "<RM ResponseClass=\"Error\"><m:MessageText>" + esc(text) + "</m:MessageText><m:ResponseCode>" + code
                + "</m:ResponseCode><m:DescriptiveLinkKey>0</m:DescriptiveLinkKey></RM>";
    }

    private static String itemNotFound() {
        return error("ErrorItemNotFound", "The specified object was not found in the store.");
    }

    private String findFolder(Element op) throws Exception {
        boolean deep = "Deep".equals(op.getAttribute("Traversal"));
        Element restriction = child(op, "Restriction");
        return each(op, "ParentFolderIds", "FindFolder", id -> {
            MailFolder parent = folderOf(id);
            if (parent == null) {
                return error("ErrorFolderNotFound", "The specified folder could not be found in the store.");
            }
            List<MailFolder> found = new ArrayList<>();
            collect(parent, deep, found);
            found.removeIf(f -> restriction != null && !matches(firstElement(restriction), field -> folderField(f, field)));
            StringBuilder sb = new StringBuilder();
            Element view = child(op, "IndexedPageFolderView");
            int[] page = page(view, found.size());
            for (MailFolder f : found.subList(page[0], page[1])) {
                sb.append(folderXml(f));
            }
            return ok(rootFolder(page, found.size()) + "<t:Folders>" + sb + "</t:Folders></m:RootFolder>");
        });
    }

    private void collect(MailFolder parent, boolean deep, List<MailFolder> into) {
        for (MailFolder f : parent.children()) {
            into.add(f);
            if (deep) {
                collect(f, true, into);
            }
        }
    }

    private String findItem(Element op) throws Exception {
        Element restriction = child(op, "Restriction");
        return each(op, "ParentFolderIds", "FindItem", id -> {
            MailFolder folder = folderOf(id);
            if (folder == null) {
                return error("ErrorFolderNotFound", "The specified folder could not be found in the store.");
            }
            List<MailItem> found = folder.items();
            found.removeIf(i -> restriction != null && !matches(firstElement(restriction), field -> itemField(i, field)));
            int[] page = page(child(op, "IndexedPageItemView"), found.size());
            StringBuilder sb = new StringBuilder();
            for (MailItem item : found.subList(page[0], page[1])) {
                // FindItem ignores the request's ItemShape and always returns this fixed property
                // set, without MIME content, where Exchange honours the shape's base shape and
                // additional properties.
                sb.append(itemXml(item, false));
            }
            return ok(rootFolder(page, found.size()) + "<t:Items>" + sb + "</t:Items></m:RootFolder>");
        });
    }

    /** {from, to} of the indexed page view (MaxEntriesReturned, Offset, BasePoint). */
    private static int[] page(Element view, int total) {
        int max = view == null || view.getAttribute("MaxEntriesReturned").isEmpty() ? Integer.MAX_VALUE
                : Integer.parseInt(view.getAttribute("MaxEntriesReturned"));
        int offset = view == null || view.getAttribute("Offset").isEmpty() ? 0 : Integer.parseInt(view.getAttribute("Offset"));
        int from = view != null && "End".equals(view.getAttribute("BasePoint")) ? Math.max(0, total - offset - Math.min(max, total)) : offset;
        from = Math.min(from, total);
        int to = (int) Math.min((long) from + max, total);
        return new int[] {from, to};
    }

    private static String rootFolder(int[] page, int total) {
        return "<m:RootFolder IndexedPagingOffset=\"" + page[1] + "\" TotalItemsInView=\"" + total
                + "\" IncludesLastItemInRange=\"" + (page[1] >= total) + "\">";
    }

    /** Evaluates a restriction element against the fields a lookup gives (null: unknown field). */
    private static boolean matches(Element r, Function<String, Object> field) {
        String kind = r.getLocalName();
        switch (kind) {
            case "And":
                for (Element e : elements(r)) {
                    if (!matches(e, field)) {
                        return false;
                    }
                }
                return true;
            case "Or":
                for (Element e : elements(r)) {
                    if (matches(e, field)) {
                        return true;
                    }
                }
                return false;
            case "Not":
                return !matches(firstElement(r), field);
            case "Exists":
                return field.apply(firstElement(r).getAttribute("FieldURI")) != null;
            case "Contains":
                Object v = field.apply(firstElement(r).getAttribute("FieldURI"));
                String c = child(r, "Constant").getAttribute("Value");
                // ContainmentMode and ContainmentComparison are ignored. Every Contains is a
                // case-insensitive substring test here, whereas Exchange matches as those
                // attributes say, such as FullString or Prefixed, and exactly or ignoring case.
                return v != null && v.toString().toLowerCase().contains(c.toLowerCase());
            default:
                Object left = field.apply(firstElement(r).getAttribute("FieldURI"));
                Element constant = firstElement(child(r, "FieldURIOrConstant"));
                String right = constant.getAttribute("Value");
                if (left == null) {
                    return false;
                }
                int cmp = left instanceof Instant ? ((Instant) left).compareTo(parseDate(right))
                        : left.toString().compareToIgnoreCase(right);
                switch (kind) {
                    case "IsEqualTo": return cmp == 0;
                    case "IsNotEqualTo": return cmp != 0;
                    case "IsLessThan": return cmp < 0;
                    case "IsLessThanOrEqualTo": return cmp <= 0;
                    case "IsGreaterThan": return cmp > 0;
                    case "IsGreaterThanOrEqualTo": return cmp >= 0;
                    default: throw new IllegalArgumentException("Restriction not served: " + kind);
                }
        }
    }

    private static Instant parseDate(String s) {
        try {
            return OffsetDateTime.parse(s).toInstant();
        } catch (Exception e) {
            return LocalDateTime.parse(s).toInstant(ZoneOffset.UTC);
        }
    }

    private static Object folderField(MailFolder f, String field) {
        // Only the display name is known to FindFolder restrictions here. Any other folder field
        // counts as absent, so Exists on it is false and comparisons on it fail, where Exchange
        // evaluates many more folder properties.
        return "folder:DisplayName".equals(field) ? f.name : null;
    }

    private static Object itemField(MailItem i, String field) {
        try {
            switch (field) {
                case "item:LastModifiedTime": return i.lastModified;
                case "item:DateTimeReceived": return i.received;
                case "item:Subject": return i.message.getSubject();
                case "message:InternetMessageId": return i.message.getMessageID();
                // Every other item field URI counts as absent here, so restrictions on fields
                // Exchange supports, such as item:DateTimeSent or message:From, match nothing
                // (Exists gives false, comparisons false).
                default: return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    private MailFolder folderOf(Element id) {
        if ("DistinguishedFolderId".equals(id.getLocalName())) {
            switch (id.getAttribute("Id")) {
                // Only these distinguished folder names resolve. Others that Exchange knows, such
                // as sentitems, drafts or junkemail, give null and so ErrorFolderNotFound.
                case "msgfolderroot": case "root": return mailbox.root;
                case "inbox": return mailbox.inbox;
                case "deleteditems": return mailbox.deletedItems;
                default: return null;
            }
        }
        return mailbox.folder(id.getAttribute("Id"));
    }

    private static String folderXml(MailFolder f) {
        // Folder change keys are the fixed "AQ" and UnreadCount is always 0, while Exchange issues
        // a new change key on each change to a folder and counts unread items.
        return "<t:Folder><t:FolderId Id=\"" + f.id + "\" ChangeKey=\"AQ\"/>"
                + (f.parent != null ? "<t:ParentFolderId Id=\"" + f.parent.id + "\" ChangeKey=\"AQ\"/>" : "")
                + "<t:FolderClass>IPF.Note</t:FolderClass><t:DisplayName>" + esc(f.name) + "</t:DisplayName>"
                + "<t:TotalCount>" + f.items().size() + "</t:TotalCount><t:ChildFolderCount>" + f.children().size()
                + "</t:ChildFolderCount><t:UnreadCount>0</t:UnreadCount></t:Folder>";
    }

    private static String changeKey(MailItem item) {
        return Long.toString(item.lastModified.toEpochMilli(), 36);
    }

    private static String itemXml(MailItem item, boolean withMime) throws Exception {
        Message m = item.message;
        StringBuilder sb = new StringBuilder("<t:Message>");
        if (withMime) {
            sb.append("<t:MimeContent CharacterSet=\"UTF-8\">").append(Base64.getEncoder().encodeToString(item.mime))
                    .append("</t:MimeContent>");
        }
        sb.append("<t:ItemId Id=\"").append(item.id).append("\" ChangeKey=\"").append(changeKey(item)).append("\"/>");
        sb.append("<t:ParentFolderId Id=\"").append(item.folder.id).append("\" ChangeKey=\"AQ\"/>");
        sb.append("<t:ItemClass>IPM.Note</t:ItemClass>");
        sb.append("<t:Subject>").append(esc(m.getSubject() == null ? "" : m.getSubject())).append("</t:Subject>");
        sb.append("<t:DateTimeReceived>").append(date(item.received)).append("</t:DateTimeReceived>");
        sb.append("<t:Size>").append(item.mime.length).append("</t:Size>");
        if (m.getSentDate() != null) {
            sb.append("<t:DateTimeSent>").append(date(m.getSentDate().toInstant())).append("</t:DateTimeSent>");
        }
        sb.append("<t:HasAttachments>").append(hasAttachments(m)).append("</t:HasAttachments>");
        sb.append("<t:LastModifiedTime>").append(date(item.lastModified)).append("</t:LastModifiedTime>");
        Address[] from = m.getFrom();
        if (from != null && from.length > 0 && from[0] instanceof InternetAddress) {
            InternetAddress a = (InternetAddress) from[0];
            sb.append("<t:From><t:Mailbox>").append(a.getPersonal() != null ? "<t:Name>" + esc(a.getPersonal()) + "</t:Name>" : "")
                    .append("<t:EmailAddress>").append(esc(a.getAddress())).append("</t:EmailAddress></t:Mailbox></t:From>");
        }
        String[] messageId = m.getHeader("Message-ID");
        if (messageId != null) {
            sb.append("<t:InternetMessageId>").append(esc(messageId[0])).append("</t:InternetMessageId>");
        }
        return sb.append("</t:Message>").toString();
    }

    private static boolean hasAttachments(Part p) throws Exception {
        if (p.isMimeType("multipart/*")) {
            Multipart mp = (Multipart) p.getContent();
            for (int i = 0; i < mp.getCount(); i++) {
                if (hasAttachments(mp.getBodyPart(i))) {
                    return true;
                }
            }
            return false;
        }
        return Part.ATTACHMENT.equalsIgnoreCase(p.getDisposition()) || p.getFileName() != null;
    }

    private static String date(Instant instant) {
        return instant.truncatedTo(ChronoUnit.SECONDS).toString();
    }

    private static boolean shapeAsks(Element shape, String fieldUri) {
        if (shape == null) {
            return false;
        }
        Element include = child(shape, "IncludeMimeContent");
        if (include != null && "true".equals(include.getTextContent().trim())) {
            return true;
        }
        Element more = child(shape, "AdditionalProperties");
        if (more != null) {
            for (Element e : elements(more)) {
                if (fieldUri.equals(e.getAttribute("FieldURI"))) {
                    return true;
                }
            }
        }
        return false;
    }

    private static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Header>"
                + "<h:ServerVersionInfo MajorVersion=\"14\" MinorVersion=\"3\" MajorBuildNumber=\"123\" MinorBuildNumber=\"3\""
                + " Version=\"Exchange2010_SP2\" xmlns:h=\"" + TYPES + "\"/></s:Header><s:Body>" + body
                + "</s:Body></s:Envelope>";
    }

    private static String fault(String text) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
                + "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body><s:Fault>"
                + "<faultcode>s:Client</faultcode><faultstring>" + esc(text) + "</faultstring>"
                + "</s:Fault></s:Body></s:Envelope>";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Element child(Element parent, String localName) {
        if (parent == null) {
            return null;
        }
        for (Element e : elements(parent)) {
            if (localName.equals(e.getLocalName())) {
                return e;
            }
        }
        return null;
    }

    private static Element firstElement(Element parent) {
        List<Element> all = elements(parent);
        return all.isEmpty() ? null : all.get(0);
    }

    private static List<Element> elements(Element parent) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                result.add((Element) n);
            }
        }
        return result;
    }

    /**
     * Args: [port [user [password [folder of .eml files for the Inbox]]]]; defaults 8081,
     * importer, secret. Further top-level folders: -Dews.folders=Done,Failed.
     */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        Mailbox mailbox = new Mailbox(args.length > 1 ? args[1] : "importer", args.length > 2 ? args[2] : "secret");
        for (String name : System.getProperty("ews.folders", "Done,Failed").split(",")) {
            if (!name.isBlank()) {
                mailbox.addFolder(mailbox.root, name.trim());
            }
        }
        if (args.length > 3) {
            try (var files = Files.list(Path.of(args[3]))) {
                for (Path p : (Iterable<Path>) files.filter(f -> f.toString().endsWith(".eml"))::iterator) {
                    mailbox.add(mailbox.inbox, Files.readAllBytes(p), Instant.now());
                }
            }
        }
        EwsStandIn standIn = new EwsStandIn(mailbox);
        System.out.println("Exchange Web Services stand-in at " + standIn.start(port) + " for " + mailbox.user);
    }
}
