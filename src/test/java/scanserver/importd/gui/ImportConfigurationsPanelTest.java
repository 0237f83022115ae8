/*
 * Checks a new IMAP source end to end: it is filled in through the tool's e-mail dialog, its
 * connection is tested against a GreenMail server, and it is refused while its success folder is
 * empty, then saved. A second source whose name differs only in case is refused. Then a daemon
 * made by the test server loads the saved file from the same folder and must move the delivered
 * mail out of INBOX into Done. The viewer gets the server's published jobs directly, so no login
 * window is involved.
 */
package scanserver.importd.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import java.io.File;
import java.util.List;

import javax.mail.Folder;
import javax.mail.Store;
import javax.swing.JComboBox;
import javax.swing.JSpinner;

import org.junit.jupiter.api.Test;

import scanserver.importd.ImportDaemon;
import scanserver.importd.ImportdTestServer;
import scanserver.importd.sources.JavamailSource;

/**
 * The configuration tool's source list on a display: a new IMAP source is filled in, its
 * connection tested against GreenMail, refused while its success folder is empty, then saved into
 * the configuration folder, where the import daemon loads it and processes the mailbox; a second
 * source of the same name is refused.
 */
class ImportConfigurationsPanelTest {

    @Test
    void newImapSourceIsTestedSavedAndLoadedByTheDaemon() throws Exception {
        GuiDriver.requireDisplay();
        // Port 0 with dynamicPort lets GreenMail choose a free port, which is read back through
        // getImap() to build the URL.
        ServerSetup imap = new ServerSetup(0, "127.0.0.1", "imap").dynamicPort();
        GreenMail greenMail = new GreenMail(imap);
        greenMail.start();
        try (ImportdTestServer server = ImportdTestServer.start("importd_gui_email")) {
            String url = "imap://127.0.0.1:" + greenMail.getImap().getPort();
            // One text mail waits in the user's INBOX before the tool or the daemon connects.
            greenMail.setUser("importer@example.com", "importer", "secret")
                    .deliver(GreenMailUtil.createTextEmail("importer@example.com", "sender@example.com", "invoice", "text", imap));
            try (Store store = JavamailSource.getStore(url, "importer", "secret")) {
                // Done and Failed are created beforehand because the source is configured to move
                // messages into them.
                store.getFolder("Done").create(Folder.HOLDS_MESSAGES);
                store.getFolder("Failed").create(Folder.HOLDS_MESSAGES);
            }
            File confDir = new File(server.base, "config");
            // The folder starts empty, so the later listing sees only what the tool saved.
            confDir.mkdirs();
            // The jobs are fetched through the test server's logged-in connector and handed to the
            // viewer.
            List<scanclient.comm.JobInfo> jobs = server.connector.getPublishedJobsInfo();
            ImportConfigViewer viewer = GuiDriver.onEdt(() -> {
                ImportConfigViewer v = new ImportConfigViewer(confDir);
                v.setJobs(jobs);
                v.enableEditableActions();
                v.setVisible(true);
                return v;
            });
            try {
                EmailConfigViewer dialog = addSource(viewer, "Mail in", url);
                GuiDriver.click(dialog, "cmdTest");
                assertEquals("The connection succeeded.", GuiDriver.answerMessage());
                // Choosing the move action with an empty folder field makes OK refuse with a
                // message and keep the dialog open.
                GuiDriver.click(dialog, "radSuccessMoveFiles");
                GuiDriver.click(dialog, "cmdOK");
                assertEquals("Please enter the folder for processed e-mails.", GuiDriver.answerMessage());
                GuiDriver.type(dialog, "txtSuccessMoveDir", "Done");
                GuiDriver.click(dialog, "cmdOK");
                GuiDriver.awaitClosed(dialog);

                // a second source may not take the name of the first
                dialog = addSource(viewer, "MAIL IN", url);
                GuiDriver.click(dialog, "cmdOK");
                // The name check ignores case: "MAIL IN" collides with "Mail in", and the message
                // quotes the stored name.
                assertEquals("A source named Mail in already exists.", GuiDriver.answerMessage());
                GuiDriver.click(dialog, "cmdCancel");
                GuiDriver.awaitClosed(dialog);
            } finally {
                GuiDriver.later(viewer::dispose);
            }
            // One file only: the refused source wrote nothing, and the saved file's name has the
            // space of "Mail in" turned into an underscore.
            assertEquals(List.of("Mail_in.xml"), List.of(confDir.list()));

            // the daemon loads the saved source and moves the mail, once processed, to Done
            ImportDaemon daemon = server.newDaemon(confDir);
            daemon.start();
            try (Store store = JavamailSource.getStore(url, "importer", "secret")) {
                long deadline = System.currentTimeMillis() + 30000;
                // Checked every 200 ms for up to 30 s; the watch period of 1 set in addSource
                // keeps the wait short.
                while (store.getFolder("Done").getMessageCount() == 0) {
                    assertTrue(System.currentTimeMillis() < deadline, "the daemon did not process the mailbox");
                    Thread.sleep(200);
                }
                // An empty INBOX shows that the mail was moved, not copied.
                assertEquals(0, store.getFolder("INBOX").getMessageCount());
            } finally {
                // Stopping in finally ends the daemon's polling before the scan server and
                // GreenMail shut down.
                daemon.stop();
            }
        } finally {
            greenMail.stop();
        }
    }

    /** Opens the e-mail source dialog of the tool and fills in an IMAP source of the job. */
    private static EmailConfigViewer addSource(ImportConfigViewer viewer, String name, String url) throws Exception {
        GuiDriver.click(viewer, "cmdAddEmail");
        EmailConfigViewer dialog = GuiDriver.awaitWindow(EmailConfigViewer.class);
        GuiDriver.type(dialog, "txtName", name);
        GuiDriver.type(dialog, "txtUrl", url);
        GuiDriver.type(dialog, "txtUsername", "importer");
        GuiDriver.type(dialog, "txtPassword", "secret");
        GuiDriver.type(dialog, "txtWatchFolder", "INBOX");
        GuiDriver.type(dialog, "txtFailureMoveDir", "Failed");
        // The spinner and the combo box take no typed text, so they are set in one onEdt call;
        // index 0 picks the first published job.
        JSpinner period = GuiDriver.find(dialog, "spnWatchPeriod", JSpinner.class);
        JComboBox<?> job = GuiDriver.find(dialog, "cmbJob", JComboBox.class);
        GuiDriver.onEdt(() -> {
            period.setValue(1);
            job.setSelectedIndex(0);
            return null;
        });
        return dialog;
    }
}
