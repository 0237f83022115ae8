package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Window;
import java.io.File;
import java.io.Serializable;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.telnotra.p8.gui.ReleaseIndexPanel;

import daltetec.model.release.ImagesReleaseCommon;
import scanserver.released.dests.FilenetP8Helper;
import stubs.adminclient.ReleaseConfigurationHost;
import stubs.filenet.P8ContentEngineStandIn;

/**
 * The FileNet P8 Export destination's configuration panel in the example host, against the
 * Content Engine stand-in. Needs a display (README: xvfb-run); skipped without one.
 */
class FileNetP8PanelTest {

	private static P8ContentEngineStandIn ce;
	private static String url;
	private ReleaseConfigurationHost host;

	@TempDir
	Path tmp;

	@BeforeAll
	static void contentEngine() throws Exception {
		// An assumption failing in @BeforeAll skips every test in the class and leaves ce null,
		// which stop checks for.
		assumeFalse(GraphicsEnvironment.isHeadless(), "no display: run under xvfb-run (README)");
		ce = new P8ContentEngineStandIn("P8Domain", "p8user", "p8secret");
		ce.addObjectStore("{OS1}", "OS1");
		ce.addDocumentClass("{OS1}", "{DC1}", "Invoice", "Invoice", new Object[] { "DocumentTitle", 8, true },
				new Object[] { "InvoiceNo", 6, false });
		url = ce.start(0);
	}

	@AfterAll
	static void stop() {
		if (ce != null)
			ce.stop();
	}

	@AfterEach
	void close() throws Exception {
		// host stays null when open never ran; the frame is disposed on the event thread so each
		// test begins without the previous window.
		if (host != null)
			SwingUtilities.invokeAndWait(host.getFrame()::dispose);
	}

	@Test
	void testAuthenticationFillsStoresClassesAndFields() throws Exception {
		open("p8secret");
		// click returns the messages of the dialogs the button opened: one success message here,
		// and none for Refresh.
		assertEquals(List.of("Connected successfully to FileNet P8 'P8Domain'."), click("Test Authentication"));
		assertEquals(List.of(), click("Refresh"));
		assertEquals(List.of("OS1"), items("cmbObjStore"));
		assertEquals(List.of("Invoice"), items("cmbDocClass"));
		JTable table = field("tblIndexField");
		// Rows are read on the event thread; columns 0 and 1 hold the field name and its type.
		assertEquals(List.of("DocumentTitle|String", "InvoiceNo|Integer"), onEdt(() -> {
			List<String> rows = new ArrayList<>();
			for (int r = 0; r < table.getRowCount(); r++)
				rows.add(table.getValueAt(r, 0) + "|" + table.getValueAt(r, 1));
			return rows;
		}));
	}

	@Test
	void savedMappingIsWhatTheDestinationReleases() throws Exception {
		open("p8secret");
		click("Test Authentication");
		click("Refresh");
		JTable table = field("tblIndexField");
		JTextField folder = field("txtFolderPathFormat");
		List<String> messages = new ArrayList<>();
		// The edits and host.save run inside answering, so a validation dialog would land in
		// messages; an empty list means the values were accepted.
		Map<String, String> values = answering(messages, () -> {
			// Column 3 of row 0, the DocumentTitle row, gets an expression that is filled in per
			// document when it is released.
			table.getModel().setValueAt("Doc ${DocumentID}", 0, 3);
			folder.setText("Scans/${BatchID}");
			return host.save();
		});
		assertEquals(List.of(), messages);

		// GeneratedFiles maps each document id of batchOfTwoDocuments, 11 and 12, to one file, and
		// RunLevel DOCUMENT releases per document, as shared state from earlier destinations would
		// provide.
		HashMap<Long, List<File>> generated = new HashMap<>();
		for (long doc : new long[] { 11, 12 }) {
			File f = tmp.resolve("doc" + doc + ".tif").toFile();
			Files.write(f.toPath(), ("image of document " + doc).getBytes());
			generated.put(doc, new ArrayList<>(List.of(f)));
		}
		Map<String, Serializable> shared = new HashMap<>();
		shared.put("GeneratedFiles", generated);
		shared.put("RunLevel", ImagesReleaseCommon.Level.DOCUMENT);
		DestinationRun.release(new FilenetP8Helper(), values, DestinationRun.batchOfTwoDocuments(), shared);

		// ${DocumentID} turns into 11 and 12, and ${BatchID} into the batch id 1, which gives the
		// folder "/Scans/1".
		assertEquals(Set.of("Doc 11", "Doc 12"), ce.getDocuments("{OS1}").stream()
				.map(d -> d.getString("DocumentTitle")).collect(Collectors.toSet()));
		assertEquals("/Scans/1", ce.getDocuments("{OS1}").get(0).folderPaths.get(0));
	}

	@Test
	void mappingWithoutDocumentTitleIsNotSaved() throws Exception {
		open("p8secret");
		click("Test Authentication");
		click("Refresh");
		List<String> messages = new ArrayList<>();
		// Nothing was entered for DocumentTitle, so save returns null and its one dialog names the
		// missing mapping.
		assertEquals(null, answering(messages, host::save));
		assertEquals(List.of("Index Mapping values are required (DocumentTitle)"), messages);
	}

	@Test
	void wrongPasswordIsRefusedWithThePanelsMessage() throws Exception {
		open("wrong");
		List<String> messages = click("Test Authentication");
		assertEquals(1, messages.size());
		assertTrue(messages.get(0).startsWith(
				"Please make sure that Webservice Root URL, Username and Password are correct. Details: \n"),
				messages.get(0));
		assertTrue(messages.get(0).contains("E_NOT_AUTHENTICATED"), messages.get(0));
	}

	private void open(String password) throws Exception {
		host = onEdt(() -> {
			// the event thread takes the class loader of the thread that first used AWT: a web app's
			// (stopped) loader when an earlier test ran one in this JVM
			Thread.currentThread().setContextClassLoader(FileNetP8PanelTest.class.getClassLoader());
			ReleaseConfigurationHost h = new ReleaseConfigurationHost(url, "p8user", password, List.of("Amount"));
			h.getFrame().setVisible(true);
			return h;
		});
	}

	/** Clicks the panel's button; returns the messages of the dialogs it opens. */
	private List<String> click(String text) throws Exception {
		// The button is found on the event thread but clicked through answering, because doClick
		// runs its listeners there and a modal dialog they open blocks until this thread closes
		// it.
		AbstractButton button = onEdt(() -> find(host.getFrame(), text));
		List<String> messages = new ArrayList<>();
		answering(messages, () -> {
			button.doClick();
			return null;
		});
		return messages;
	}

	/**
	 * Runs the call on the event thread and answers each dialog it opens with OK, adding their
	 * messages to the list; fails after a minute.
	 */
	private static <T> T answering(List<String> messages, Callable<T> call) throws Exception {
		// Identity-based set, so each dialog window is answered once even when it is still showing
		// on the next pass.
		Set<Window> answered = Collections.newSetFromMap(new IdentityHashMap<>());
		CompletableFuture<T> done = new CompletableFuture<>();
		// invokeLater instead of invokeAndWait: the call may block on a modal dialog, and only
		// this loop on the test thread can answer it.
		SwingUtilities.invokeLater(() -> {
			try {
				done.complete(call.call());
			} catch (Exception ex) {
				done.completeExceptionally(ex);
			}
		});
		long deadline = System.currentTimeMillis() + 60000;
		while (!done.isDone()) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && answered.add(w)) {
					JOptionPane pane = find(w, null);
					// Reading the message and setting OK both happen on the event thread; setting
					// the option pane's value closes its dialog and lets the blocked call go on.
					SwingUtilities.invokeLater(() -> {
						messages.add(String.valueOf(pane.getMessage()));
						pane.setValue(JOptionPane.OK_OPTION);
					});
				}
			}
			assertTrue(System.currentTimeMillis() < deadline, "no end after a minute; dialogs: " + messages);
			Thread.sleep(50);
		}
		// A failure of the call surfaces here as ExecutionException.
		return done.get();
	}

	/** The button of that text, or (text null) the option pane, in the container. */
	@SuppressWarnings("unchecked")
	private static <T extends Component> T find(Container c, String text) {
		// Depth-first search: with text null it returns the first JOptionPane, otherwise the first
		// button whose text matches exactly; null when nothing matches.
		for (Component child : c.getComponents()) {
			if (text == null ? child instanceof JOptionPane
					: child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (T) child;
			if (child instanceof Container) {
				T found = find((Container) child, text);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	private List<String> items(String combo) throws Exception {
		JComboBox<?> box = field(combo);
		return onEdt(() -> {
			List<String> items = new ArrayList<>();
			for (int i = 0; i < box.getItemCount(); i++)
				items.add(box.getItemAt(i).toString());
			return items;
		});
	}

	@SuppressWarnings("unchecked")
	private <T> T field(String name) throws Exception {
		// The panel's private component is fetched by field name, and the unchecked cast means a
		// wrong type only fails where the caller assigns it.
		java.lang.reflect.Field f = ReleaseIndexPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(host.getPanel());
	}

	private static <T> T onEdt(Callable<T> call) throws Exception {
		CompletableFuture<T> result = new CompletableFuture<>();
		// invokeAndWait blocks until the call has run; the future carries its result or exception
		// back to the test thread.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.complete(call.call());
			} catch (Exception ex) {
				result.completeExceptionally(ex);
			}
		});
		return result.get();
	}
}
