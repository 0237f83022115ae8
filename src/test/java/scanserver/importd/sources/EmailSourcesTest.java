package scanserver.importd.sources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;
import com.miriria.importd.sources.DocumentSourceException;
import com.miriria.importd.sources.ImportEngine;


import scanclient.util.ObjUtils;

import scanserver.TestDatabases;
import scanserver.importd.ImportDaemon;
import scanserver.importd.ImportdTestServer;

import stubs.ews.EwsStandIn;
import stubs.graph.GraphStandIn;
import stubs.mail.Mailbox;

/**
 * The mail sources against real mail servers (GreenMail for IMAP and POP3) and the stand-ins for
 * Exchange Web Services and Microsoft Graph, importing into the test scan server.
 */
class EmailSourcesTest {

    /**
     * The four source kinds; each parameterized test runs once per constant it names.
     */
    enum Kind { IMAP, POP3, EWS, GRAPH }

    private static ImportdTestServer server;
    private static GreenMail greenMail;
    private static Mailbox ewsBox;
    private static EwsStandIn ews;
    private static Mailbox graphBox;
    private static GraphStandIn graph;

    @BeforeAll
    static void start() throws Exception {
        server = ImportdTestServer.start("email");
        // the .eml of each mail and the attached PDF become eDoc pages
        TestDatabases.execute(server.db, "update scanapp.Jobs set supportEDocs = true where instanceId = " + server.job.getInstanceId());
        // Port 0 with dynamicPort lets GreenMail choose free ports; config and messages read them
        // back.
        greenMail = new GreenMail(new ServerSetup[] {new ServerSetup(0, "127.0.0.1", "imap").dynamicPort(),
            new ServerSetup(0, "127.0.0.1", "pop3").dynamicPort()});
        greenMail.start();
        // The same user and password that config gives the EWS source.
        ewsBox = new Mailbox("importer", "secret");
        ewsBox.addFolder(ewsBox.root, "Done");
        ews = new EwsStandIn(ewsBox);
        ews.start(0);
        graphBox = new Mailbox("importer@example.com", null);
        graphBox.addFolder(graphBox.root, "Done");
        graph = new GraphStandIn("app", "tenant", "secret", graphBox, server.base);
        String base = graph.start(0);
        // the settings that point the Graph source at the stand-in, and the JVM's trust in it
        System.setProperty("importd.graph.authority.host", base);
        System.setProperty("importd.graph.service.root", base + "v1.0");
        System.setProperty("javax.net.ssl.trustStore", graph.getTrustStore().getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
    }

    @AfterAll
    static void stop() throws Exception {
        // Clears exactly the five properties start set, so later test classes in the same JVM do
        // not inherit them.
        for (String p : new String[] {"importd.graph.authority.host", "importd.graph.service.root", "javax.net.ssl.trustStore",
            "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType"}) {
            System.clearProperty(p);
        }
        graph.stop();
        ews.stop();
        greenMail.stop();
        server.close();
    }

    @ParameterizedTest
    @EnumSource(Kind.class)
    void mailboxBecomesBatches(Kind kind) throws Exception {
        // "secret" is the password every GreenMail user here is created with.
        EmailSourceConfiguration config = config(kind, "secret");
        switch (kind) {
            case IMAP:
            case POP3:
                // The login is the kind's name, "IMAP" or "POP3", which is also the user name
                // config sets.
                GreenMailUser user = greenMail.setUser(kind + "@example.com", kind.name(), "secret");
                user.deliver(mail(kind + "-1", false));
                user.deliver(mail(kind + "-2", true));
                if (kind == Kind.IMAP) {
                    try (Store store = JavamailSource.getStore(config.getUrl(), kind.name(), "secret")) {
                        store.getFolder("Done").create(Folder.HOLDS_MESSAGES);
                    }
                }
                break;
            case EWS:
                ewsBox.add(ewsBox.inbox, bytes(mail("ews-1", false)), Instant.now());
                ewsBox.add(ewsBox.inbox, bytes(mail("ews-2", true)), Instant.now());
                break;
            default:
                graphBox.add(graphBox.inbox, bytes(mail("graph-1", false)), Instant.now());
                graphBox.add(graphBox.inbox, bytes(mail("graph-2", true)), Instant.now());
        }
        // Taken before the poll, since the shared server already holds pages from other tests.
        long pages = count("select count(*) from Nodes where ntype = 'P'");

        pollOnce(config);

        // a batch per mail: the .eml of each, and the PDF of the second
        assertEquals(2, count("select count(*) from batches where lastScannerName like ?", config.getName() + "@%"));
        // Three new pages: one .eml for each of the two mails plus the one-page PDF of the second.
        assertEquals(pages + 3, count("select count(*) from Nodes where ntype = 'P'"));
        // The watch folder is empty, whether the mails were moved or deleted.
        assertEquals(0, messages(kind, config.getWatchFolderName()));
        // POP3 has only its inbox and deletes on success, so there is no "Done" folder to count.
        if (kind != Kind.POP3) {
            assertEquals(2, messages(kind, "Done"));
        }
    }

    @Test
    void wrongPasswordImportsNothing() throws Exception {
        // The source gets the wrong password, while the user below is created with "secret".
        EmailSourceConfiguration config = config(Kind.IMAP, "wrong");
        config.setName("wrong-password");
        GreenMailUser user = greenMail.setUser("wrong@example.com", "wrong", "secret");
        config.setUsername("wrong");
        user.deliver(mail("wrong-1", false));

        EmailSource source = newSource(config);
        // The login fails at start, so poll is never reached.
        assertThrows(DocumentSourceException.class, source::start);

        assertEquals(0, count("select count(*) from batches where lastScannerName like ?", "wrong-password@%"));
        // Signing in with the right password shows the mail is still in the inbox.
        try (Store store = JavamailSource.getStore(config.getUrl(), "wrong", "secret")) {
            Folder inbox = store.getFolder("INBOX");
            assertEquals(1, inbox.getMessageCount());
        }
    }

    @Test
    void pop3MailThatCannotBeImportedIsKeptAsEml() throws Exception {
        EmailSourceConfiguration config = config(Kind.POP3, "secret");
        config.setName("pop3-failure");
        config.setUsername("broken");
        // No retries, so the first failure is a permanent one.
        config.setMaxRetries(0);
        GreenMailUser user = greenMail.setUser("broken@example.com", "broken", "secret");
        // a multipart body without its boundary cannot be taken apart into attachments
        user.deliver(new MimeMessage(Session.getInstance(new Properties()), new ByteArrayInputStream((
                "Message-ID: <broken@example.com>\r\nSubject: broken\r\nMIME-Version: 1.0\r\n"
                + "Content-Type: multipart/mixed; boundary=\"missing\"\r\n\r\nno parts here\r\n")
                .getBytes(StandardCharsets.US_ASCII))));
        // the daemon makes this folder at its start
        server.engine.getPermanentFailureDirectory().mkdirs();

        pollOnce(config);

        // The broken mail makes no batch, yet leaves the inbox and is kept as a file under a
        // folder named after the source.
        assertEquals(0, count("select count(*) from batches where lastScannerName like ?", "pop3-failure@%"));
        assertEquals(0, messages(Kind.POP3, "broken", "INBOX"));
        File[] kept = new File(server.engine.getPermanentFailureDirectory(), "pop3-failure").listFiles();
        assertEquals(1, kept.length);
        assertTrue(Files.readString(kept[0].toPath()).contains("Message-ID: <broken@example.com>"));
    }

    @ParameterizedTest
    @EnumSource(value = Kind.class, names = {"IMAP", "EWS"})
    void oldMailInSuccessFolderIsPurged(Kind kind) throws Exception {
        EmailSourceConfiguration config = config(kind, "secret");
        config.setName("purge-" + kind.name().toLowerCase());
        config.setSuccessMovePurgeEnabled(true);
        // With a one-hour interval, the mail two hours old (now minus 7,200,000 ms) is due for
        // purging and the fresh one is not.
        config.setSuccessMovePurgeHourInterval(1);
        long twoHoursAgo = System.currentTimeMillis() - 2 * 3600 * 1000L;
        MimeMessage old = mail("purge-old", false);
        MimeMessage fresh = mail("purge-fresh", false);
        if (kind == Kind.IMAP) {
            config.setUsername("purge");
            greenMail.setUser("purge@example.com", "purge", "secret");
            // the IMAP source marks the mails it moves with the time of the move
            old.setHeader("modifiedDateMillis", Long.toString(twoHoursAgo));
            fresh.setHeader("modifiedDateMillis", Long.toString(System.currentTimeMillis()));
            // Fills the success folder directly, without a poll that moves mails there.
            try (Store store = JavamailSource.getStore(config.getUrl(), "purge", "secret")) {
                Folder done = store.getFolder("Done");
                done.create(Folder.HOLDS_MESSAGES);
                done.appendMessages(new Message[] {old, fresh});
            }
        } else {
            ewsBox.add(ewsBox.folderByName("Done"), bytes(old), Instant.ofEpochMilli(twoHoursAgo));
            ewsBox.add(ewsBox.folderByName("Done"), bytes(fresh), Instant.now());
        }
        // The daemon reads the configuration XML from this folder, one per source name.
        File confDir = new File(server.base, config.getName());
        confDir.mkdirs();
        ObjUtils.objToXml(config, new File(confDir, config.getName() + ".xml"));

        ImportDaemon daemon = server.newDaemon(confDir);
        daemon.start();
        try {
            // The daemon purges on its own schedule, so this checks every 200 ms, giving up after
            // 30 s.
            long until = System.currentTimeMillis() + 30000;
            while (subjects(kind, "Done").contains("purge-old") && System.currentTimeMillis() < until) {
                Thread.sleep(200);
            }
        } finally {
            daemon.stop();
        }
        // Checked again after the stop, so a timeout fails here instead of passing silently.
        assertFalse(subjects(kind, "Done").contains("purge-old"));
        assertTrue(subjects(kind, "Done").contains("purge-fresh"));
    }

    @Test
    void htmlBodyThatIsAWholeDocumentIsKeptAsItIs() throws Exception {
        // A complete document with doctype and head, which getBodyByType must return unchanged.
        String html = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"></head><body><p>Hello.</p></body></html>";
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setText(html, "utf-8", "html");
        m.saveChanges();
        assertEquals(html, JavaMailUtils.getBodyByType(m, JavaMailUtils.ExtractionType.Html));
    }

    /** The subjects of the mails in the folder of the purge test's mailbox. */
    private static List<String> subjects(Kind kind, String folder) throws Exception {
        List<String> subjects = new ArrayList<>();
        if (kind == Kind.IMAP) {
            // Uses the "purge" login that the purge test creates.
            try (Store store = JavamailSource.getStore("imap://127.0.0.1:" + greenMail.getImap().getPort(), "purge", "secret")) {
                Folder f = store.getFolder(folder);
                // Opened read-only and closed with false, so reading the subjects deletes nothing.
                f.open(Folder.READ_ONLY);
                for (Message m : f.getMessages()) {
                    subjects.add(m.getSubject());
                }
                f.close(false);
            }
        } else {
            for (Mailbox.MailItem item : ewsBox.folderByName(folder).items()) {
                subjects.add(item.message.getSubject());
            }
        }
        return subjects;
    }

    /** Starts a source of the configuration, polls it once and stops it. */
    private static void pollOnce(EmailSourceConfiguration config) throws Exception {
        EmailSource source = newSource(config);
        source.start();
        try {
            // The finally stops the source even when poll throws.
            source.poll();
        } finally {
            source.stop();
        }
    }

    private static EmailSource newSource(EmailSourceConfiguration config) throws Exception {
        // as the daemon makes a source: the class its configuration names, built with the engine
        EmailSource source = (EmailSource) Class.forName(config.getDocumentSourceClassName())
                .getConstructor(ImportEngine.class).newInstance(server.engine);
        source.setConfiguration(config);
        return source;
    }

    /**
     * Settings shared by every kind come first; the switch then sets the address, login and
     * folders for the kind.
     */
    private static EmailSourceConfiguration config(Kind kind, String password) throws Exception {
        EmailSourceConfiguration config = new EmailSourceConfiguration();
        config.setName("mail-" + kind.name().toLowerCase());
        config.setEnabled(true);
        config.setJobInstanceId(server.job.getInstanceId());
        config.setPassword(password);
        config.setErrorHistoryDays(7);
        // Failed mails are deleted; imported ones move to "Done", except for POP3, which deletes
        // them.
        config.setFailureAction(PostProcessItemAction.Delete);
        config.setSuccessAction(PostProcessItemAction.MoveToDirectory);
        config.setSuccessMoveToFolder("Done");
        // "Inbox" is kept by EWS and Graph; IMAP and POP3 change it to "INBOX".
        config.setWatchFolderName("Inbox");
        switch (kind) {
            case IMAP:
                config.setUrl("imap://127.0.0.1:" + greenMail.getImap().getPort());
                config.setUsername(kind.name());
                config.setWatchFolderName("INBOX");
                break;
            case POP3:
                config.setUrl("pop3://127.0.0.1:" + greenMail.getPop3().getPort());
                config.setUsername(kind.name());
                config.setWatchFolderName("INBOX");
                config.setSuccessAction(PostProcessItemAction.Delete);
                break;
            case EWS:
                config.setUrl(ews.getUrl());
                config.setUsername("importer");
                break;
            default:
                config.setUrl("https://outlook.office365.com/");
                config.setUsername("importer@example.com");
                config.setGraphAppId("app");
                config.setGraphDirectoryId("tenant");
        }
        // Names the file the configuration belongs to; the file itself is not written here.
        File confFile = new File(server.base, config.getName() + ".xml");
        config.setConfFile(confFile);
        return config;
    }

    private static int messages(Kind kind, String folder) throws Exception {
        // Uses the kind's name as the login, as mailboxBecomesBatches does for IMAP and POP3.
        return messages(kind, kind.name(), folder);
    }

    private static int messages(Kind kind, String user, String folder) throws Exception {
        switch (kind) {
            case IMAP:
            case POP3:
                // A new store is opened for each count, so it sees what the source left behind.
                String url = (kind == Kind.IMAP ? "imap://127.0.0.1:" + greenMail.getImap().getPort()
                        : "pop3://127.0.0.1:" + greenMail.getPop3().getPort());
                try (Store store = JavamailSource.getStore(url, user, "secret")) {
                    Folder f = store.getFolder(folder);
                    f.open(Folder.READ_ONLY);
                    try {
                        return f.getMessageCount();
                    } finally {
                        f.close(false);
                    }
                }
            case EWS:
                return ewsBox.folderByName(folder).items().size();
            default:
                return graphBox.folderByName(folder).items().size();
        }
    }

    private static long count(String sql, Object... params) {
        // The first column of the first row, read as a Number since the driver chooses the integer
        // type.
        return ((Number) server.query(sql, params).get(0)).longValue();
    }

    /** A mail with a text body; with a one-page PDF attached when asked. */
    private static MimeMessage mail(String subject, boolean withPdf) throws Exception {
        MimeMessage m = new MimeMessage(Session.getInstance(new Properties()));
        m.setFrom(new InternetAddress("sender@example.com", "Sender"));
        m.setRecipients(Message.RecipientType.TO, "importer@example.com");
        m.setSubject(subject);
        m.setSentDate(new Date());
        if (withPdf) {
            MimeBodyPart text = new MimeBodyPart();
            text.setText("See the scan.");
            MimeBodyPart pdf = new MimeBodyPart();
            // Builds in memory a PDF of one blank page to attach.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (PDDocument doc = new PDDocument()) {
                doc.addPage(new PDPage());
                doc.save(out);
            }
            pdf.setDataHandler(new DataHandler(new ByteArrayDataSource(out.toByteArray(), "application/pdf")));
            pdf.setFileName("scan.pdf");
            m.setContent(new MimeMultipart(text, pdf));
        } else {
            m.setText("Hello.");
        }
        m.saveChanges();
        // Set after saveChanges, which would otherwise replace it with a generated id; the fixed
        // id lets tests find the mail.
        m.setHeader("Message-ID", "<" + subject + "@example.com>");
        return m;
    }

    private static byte[] bytes(MimeMessage m) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        m.writeTo(out);
        return out.toByteArray();
    }
}
