/*
 * The in-memory mailbox behind the stand-ins for Exchange Web Services (stubs.ews.EwsStandIn) and
 * Microsoft Graph (stubs.graph.GraphStandIn), which cannot be had here: one user's folders under a
 * root, with "Inbox" and "Deleted Items", each holding mails kept as their MIME text. A moved mail
 * gets a new id and a new last-modified time, as on the real servers.
 */
package stubs.mail;

import java.io.ByteArrayInputStream;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.UUID;

import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;

public class Mailbox {

    public final String user;
    public final String password;
    public final MailFolder root = new MailFolder(null, "Top of Information Store");
    public final MailFolder inbox;
    public final MailFolder deletedItems;

    public Mailbox(String user, String password) {
        this.user = user;
        this.password = password;
        inbox = addFolder(root, "Inbox");
        deletedItems = addFolder(root, "Deleted Items");
    }

    public static String newId() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    public class MailFolder {
        public final String id = newId();
        public final String name;
        public final MailFolder parent;
        public final List<MailItem> items = new ArrayList<>();

        MailFolder(MailFolder parent, String name) {
            this.parent = parent;
            this.name = name;
        }

        public List<MailFolder> children() {
            synchronized (Mailbox.this) {
                List<MailFolder> result = new ArrayList<>();
                for (MailFolder f : folders) {
                    if (f.parent == this) {
                        result.add(f);
                    }
                }
                return result;
            }
        }

        public List<MailItem> items() {
            synchronized (Mailbox.this) {
                return new ArrayList<>(items);
            }
        }
    }

    public static class MailItem {
        public final String id = newId();
        public final byte[] mime;
        public final MimeMessage message;
        public final Instant received;
        public Instant lastModified;
        public MailFolder folder;

        MailItem(byte[] mime, Instant received, Instant lastModified) throws MessagingException {
            this.mime = mime;
            this.message = new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream(mime));
            this.received = received;
            this.lastModified = lastModified;
        }
    }

    private final List<MailFolder> folders = new ArrayList<>();

    public synchronized MailFolder addFolder(MailFolder parent, String name) {
        MailFolder f = new MailFolder(parent, name);
        folders.add(f);
        return f;
    }

    /** The folder with that id; null for an unknown one. */
    public synchronized MailFolder folder(String id) {
        if (root.id.equals(id)) {
            return root;
        }
        for (MailFolder f : folders) {
            if (f.id.equals(id)) {
                return f;
            }
        }
        return null;
    }

    /** The top-level folder of that name, ignoring case; null for none. */
    public MailFolder folderByName(String name) {
        for (MailFolder f : root.children()) {
            if (f.name.equalsIgnoreCase(name)) {
                return f;
            }
        }
        return null;
    }

    public synchronized MailItem add(MailFolder folder, byte[] mime, Instant lastModified) throws MessagingException {
        MailItem item = new MailItem(mime, Instant.now(), lastModified);
        item.folder = folder;
        folder.items.add(item);
        return item;
    }

    /** The mail with that id in any folder; null for an unknown one. */
    public synchronized MailItem item(String id) {
        for (MailFolder f : folders) {
            for (MailItem item : f.items) {
                if (item.id.equals(id)) {
                    return item;
                }
            }
        }
        return null;
    }

    /** Moves the mail: it gets a new id and is modified now. */
    public synchronized MailItem move(MailItem item, MailFolder to) throws MessagingException {
        item.folder.items.remove(item);
        MailItem moved = new MailItem(item.mime, item.received, Instant.now());
        moved.folder = to;
        to.items.add(moved);
        return moved;
    }

    /** Removes the mail for good. */
    public synchronized void remove(MailItem item) {
        item.folder.items.remove(item);
    }
}
