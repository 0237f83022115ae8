/*
 * Shows the post-processing panel in a dialog for a file-system configuration whose success action
 * moves items to a folder, blanks that folder's field, and checks that validation shows its
 * message box, returns false and leaves the action a move. The panel is built, given the
 * configuration and shown within one onEdt call, so it is ready before any typing.
 */
package scanserver.importd.gui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import com.miriria.importd.sources.DocumentSourceConfiguration.PostProcessItemAction;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JDialog;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.importd.sources.FileSystemDocumentSourceConfiguration;

/**
 * The post-processing panel on a display: a move action whose success folder was emptied is
 * refused with its message.
 */
class DocumentSourcePostProcessPanelTest {

    @Test
    void moveWithAnEmptySuccessFolderIsRefused(@TempDir File dir) throws Exception {
        GuiDriver.requireDisplay();
        FileSystemDocumentSourceConfiguration conf = new FileSystemDocumentSourceConfiguration();
        conf.setWatchDirectory(new File(dir, "in").getPath());
        conf.setSuccessAction(PostProcessItemAction.MoveToDirectory);
        conf.setSuccessMoveToFolder(new File(dir, "done").getPath());
        JDialog host = GuiDriver.onEdt(() -> new JDialog());
        DocumentSourcePostProcessPanel panel = GuiDriver.onEdt(() -> {
            DocumentSourcePostProcessPanel p = new DocumentSourcePostProcessPanel();
            p.translate(null, null);
            p.setConfiguration(conf);
            host.add(p);
            host.pack();
            host.setVisible(true);
            return p;
        });
        try {
            // The field holds only blanks, which the panel must reject just as it rejects an empty
            // folder.
            GuiDriver.type(panel, "txtSuccessMoveDir", "  ");
            AtomicReference<Boolean> valid = new AtomicReference<>();
            // Save and validate run without waiting because the message box they open is modal and
            // would block this thread; the box is answered first, then the result is read.
            GuiDriver.later(() -> {
                panel.saveConfiguration(conf);
                valid.set(panel.validateFileSystemSourceConfiguration(conf));
            });
            assertEquals("Please enter the directory for processed items.", GuiDriver.answerMessage());
            // valid is set only after the box is closed, so await returns the validation's false.
            assertFalse(GuiDriver.await(valid));
            assertEquals(PostProcessItemAction.MoveToDirectory, conf.getSuccessAction());
        } finally {
            GuiDriver.later(host::dispose);
        }
    }
}
