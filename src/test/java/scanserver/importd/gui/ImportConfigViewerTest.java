/*
 * Starts the tool's main against a fresh scan server whose admin password was changed, then drives
 * its login window, first with a wrong password and then with the right one. Afterwards the test
 * reads importd.properties back from the home and checks the viewer's jobs and add-mail button.
 * The home property is set only around main and cleared at once, since everything after it goes
 * through the windows main opened.
 */
package scanserver.importd.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileReader;
import java.util.Properties;

import javax.swing.JButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;

import scanclient.util.EncryptUtils;

import scanserver.importd.AppScope;
import scanserver.importd.ImportdTestServer;

/**
 * The configuration tool as the README starts it (ImportConfigViewer.main on the importd home),
 * on a display: its server login refuses a wrong password with its message, then logs in to the
 * web app, loads the published jobs and saves the server address and user into importd.properties.
 */
class ImportConfigViewerTest {

    @Test
    void toolLogsInToTheWebAppAndSavesTheServerSettings() throws Exception {
        GuiDriver.requireDisplay();
        try (ImportdTestServer server = ImportdTestServer.start("importd_gui_login")) {
            File home = server.newHome();
            // "returning id" gives the update a row, which query reads as the first row of its
            // result.
            server.query("update Users set password = ? where userName = 'admin' returning id", EncryptUtils.encryptString("secret"));
            System.setProperty(AppScope.PROPERTY_HOME_DIRECTORY, home.getPath());
            try {
                ImportConfigViewer.main(new String[0]);
            } finally {
                System.clearProperty(AppScope.PROPERTY_HOME_DIRECTORY);
            }
            ImportConfigViewer viewer = GuiDriver.awaitWindow(ImportConfigViewer.class);
            try {
                AuthenticationViewer login = GuiDriver.awaitWindow(AuthenticationViewer.class);
                // The server field is prefilled with the URL that newHome wrote into
                // importd.properties.
                assertEquals(server.url, GuiDriver.find(login, "txtServer", JTextField.class).getText());
                GuiDriver.type(login, "txtUsername", "admin");
                GuiDriver.type(login, "txtPassword", "wrong");
                GuiDriver.click(login, "cmdOk");
                // The refusal is a message box; answering it leaves the login window open for the
                // second try.
                String refused = GuiDriver.answerMessage();
                assertTrue(refused.startsWith("Authentication to " + server.url + " failed."), refused);

                GuiDriver.type(login, "txtPassword", "secret");
                GuiDriver.click(login, "cmdOk");
                // The login window closes only on a successful login, after which the settings are
                // expected on disk.
                GuiDriver.awaitClosed(login);
                Properties props = new Properties();
                try (FileReader in = new FileReader(new File(home, "importd.properties"))) {
                    props.load(in);
                }
                assertEquals(server.url, props.getProperty("importd.server.url"));
                assertEquals("admin", props.getProperty("importd.server.username"));
                // The password is saved encrypted, so it is compared after decryption.
                assertEquals("secret", EncryptUtils.decryptString(props.getProperty("importd.server.password")));
                // The initialized database publishes one job.
                assertEquals(1, viewer.getJobs().size());
                assertTrue(GuiDriver.find(viewer, "cmdAddEmail", JButton.class).isEnabled());
            } finally {
                GuiDriver.later(viewer::dispose);
            }
        }
    }
}
