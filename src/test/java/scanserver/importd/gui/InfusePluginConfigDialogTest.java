/*
 * Drives the plugin dialog, opened through its main, against an InfuseStandIn server started fresh
 * for each test with one organization. authenticate fills in the server, organization and key,
 * picks an action by index, and waits until that action's button is enabled. Each test then reads
 * the plugin and the buttons back from the server's maps. One test registers a plugin and then
 * updates it. The other starts from a plugin already stored and checks that a button with an empty
 * destinations array does not stop the update.
 */
package scanserver.importd.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import stubs.infuse.InfuseStandIn;

/**
 * The INFuse plugin dialog as its main opens it, on a display, against the INFuse stand-in's
 * management API: it authenticates, registers a new plugin, then updates that plugin and the
 * buttons that send to it.
 */
class InfusePluginConfigDialogTest {

    private InfuseStandIn infuse;
    private InfuseStandIn.Org org;
    private String infuseUrl;

    @BeforeEach
    void start() throws Exception {
        infuse = new InfuseStandIn();
        // Port 0 lets the server pick a free port; start returns the URL the dialog has to type.
        infuseUrl = infuse.start(0);
        org = infuse.addOrganization("org1", "key1", null);
    }

    @AfterEach
    void stop() {
        infuse.stop();
    }

    @Test
    void registersANewPluginThenUpdatesItAndItsButtons() throws Exception {
        GuiDriver.requireDisplay();
        InfusePluginConfigDialog dialog = authenticate(0);
        GuiDriver.type(dialog, "txtNewPluginName", "My Plugin");
        GuiDriver.type(dialog, "txtNewPluginDescr", "Imports scans");
        GuiDriver.type(dialog, "txtNewPluginUrl", "http://127.0.0.1:8090/infuse");
        GuiDriver.click(dialog, "btnNewPlugin");
        GuiDriver.awaitClosed(dialog);
        // The plugin is read back from the server, since only the server knows the key it
        // assigned.
        JsonObject plugin = infuse.getPlugin("org1", "My Plugin");
        assertTrue(GuiDriver.onEdt(dialog::isOk));
        assertEquals(plugin.get("key").getAsString(), GuiDriver.onEdt(dialog::getPluginKey));
        // The stored URL is the typed base URL plus a segment made from the name: "My Plugin"
        // gives /myplugin.
        assertEquals("http://127.0.0.1:8090/infuse/myplugin", plugin.get("url").getAsString());
        // The service name is never typed, so the dialog must supply it.
        assertEquals("Destination Service", plugin.get("serviceName").getAsString());

        // Both buttons are added after registration: "Scan" sends to My Plugin, "Other" to a
        // plugin the dialog does not manage.
        JsonObject scan = infuse.addButton("org1", "Scan", "My Plugin");
        JsonObject other = infuse.addButton("org1", "Other", "Other Plugin");
        dialog = authenticate(1);
        // For an existing plugin the field shows the stored URL without the /myplugin segment the
        // dialog appends.
        assertEquals("http://127.0.0.1:8090/infuse", GuiDriver.find(dialog, "txtExistingPluginUrl", JTextField.class).getText());
        GuiDriver.type(dialog, "txtExistingPluginDescr", "Imports all scans");
        GuiDriver.type(dialog, "txtExistingPluginUrl", "http://127.0.0.1:8091/infuse");
        GuiDriver.click(dialog, "btnExistingPlugin");
        GuiDriver.awaitClosed(dialog);
        assertTrue(GuiDriver.onEdt(dialog::isOk));
        plugin = infuse.getPlugin("org1", "My Plugin");
        assertEquals("Imports all scans", plugin.get("description").getAsString());
        assertEquals("http://127.0.0.1:8091/infuse/myplugin", plugin.get("url").getAsString());
        // the button that sends to the plugin was put again, the other one not
        assertNotSame(scan, org.buttons.get(scan.get("id").getAsString()));
        assertEquals("Scan", org.buttons.get(scan.get("id").getAsString()).get("name").getAsString());
        // assertSame shows the button that sends to another plugin was left as it was.
        assertSame(other, org.buttons.get(other.get("id").getAsString()));
    }

    @Test
    void updatingAPluginPassesOverAButtonWithoutDestinations() throws Exception {
        GuiDriver.requireDisplay();
        JsonObject plugin = new JsonObject();
        plugin.addProperty("name", "My Plugin");
        plugin.addProperty("key", "key-1");
        plugin.addProperty("description", "Imports scans");
        plugin.addProperty("url", "http://127.0.0.1:8090/infuse/myplugin");
        plugin.addProperty("serviceName", "Destination Service");
        // The plugin is put straight into the organization's map, so the test starts from an
        // existing plugin without registering one.
        org.plugins.put("My Plugin", plugin);
        // The Empty button gets an empty destinations array before Scan is added, so the update
        // meets it first.
        infuse.addButton("org1", "Empty", "My Plugin").add("destinations", new JsonArray());
        JsonObject scan = infuse.addButton("org1", "Scan", "My Plugin");
        InfusePluginConfigDialog dialog = authenticate(1);
        GuiDriver.type(dialog, "txtExistingPluginDescr", "Imports all scans");
        GuiDriver.click(dialog, "btnExistingPlugin");
        GuiDriver.awaitClosed(dialog);
        assertTrue(GuiDriver.onEdt(dialog::isOk));
        assertEquals("Imports all scans", infuse.getPlugin("org1", "My Plugin").get("description").getAsString());
        // Scan was put again even though the Empty button came before it.
        assertNotSame(scan, org.buttons.get(scan.get("id").getAsString()));
    }

    /** Opens the dialog as its main does and authenticates for the action of that index. */
    private InfusePluginConfigDialog authenticate(int action) throws Exception {
        // main only opens the dialog and returns; awaitWindow then finds it among the open
        // windows.
        InfusePluginConfigDialog.main(new String[0]);
        InfusePluginConfigDialog dialog = GuiDriver.awaitWindow(InfusePluginConfigDialog.class);
        GuiDriver.type(dialog, "txtInfuseUrl", infuseUrl);
        GuiDriver.type(dialog, "txtParentOrgId", "org1");
        GuiDriver.type(dialog, "passParentOrgApiKey", "key1");
        JComboBox<?> actions = GuiDriver.find(dialog, "cmbAction", JComboBox.class);
        GuiDriver.onEdt(() -> {
            actions.setSelectedIndex(action);
            return null;
        });
        // The click does not wait; the action's button becoming enabled is taken as the sign that
        // authentication succeeded.
        GuiDriver.click(dialog, "btnAuthenticate");
        JButton go = GuiDriver.find(dialog, action == 0 ? "btnNewPlugin" : "btnExistingPlugin", JButton.class);
        // isEnabled is asked on the event thread every 50 ms until it holds or the timeout fails
        // the test.
        GuiDriver.awaitTrue(go::isEnabled);
        return dialog;
    }
}
