/*
 * Lists the source configurations found in the configuration folder and lets e-mail sources be
 * added or edited. reload() parses each *.xml file with ConfigurationReader into the list model
 * and skips files that fail to read. Editing opens an EmailConfigViewer that is handed this panel.
 * An OK result is written with AtomicFile, and the folder is then read again. editedConfiguration
 * and editor are set only while that dialog is open, so validateConfiguration skips the
 * configuration under edit and shows its messages over the dialog.
 */
package scanserver.importd.gui;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import scanclient.util.AtomicFile;
import scanclient.util.FileUtils;
import scanclient.util.Holder;
import scanclient.util.ObjUtils;

import daltetec.gui.components.PanelEx;

import scanserver.importd.ConfigurationReader;
import scanserver.importd.sources.EmailSourceConfiguration;

/**
 * The source configurations of the daemon's configuration folder (its *.xml files, read as the
 * daemon reads them). E-mail sources are added and edited with EmailConfigViewer and saved as the
 * XML the daemon reads.
 */
public class ImportConfigurationsPanel extends PanelEx {

    private static final Logger logger = Logger.getLogger(ImportConfigurationsPanel.class);

    private final ImportConfigViewer viewer;
    private final File confDir;
    /** The configuration open in the editor, left out of validateConfiguration. */
    private DocumentSourceConfiguration editedConfiguration;
    /**
     * The open editor dialog, or null; validateConfiguration shows its messages over it.
     */
    private Component editor;

    public ImportConfigurationsPanel(ImportConfigViewer viewer, File confDir) {
        this.viewer = viewer;
        this.confDir = confDir;
        initComponents();
        // The folder is read at once, so the list is filled even while editing is still disabled.
        reload();
    }

    private void initComponents() {
        configurations = new DefaultListModel<>();
        lstConfigurations = new JList<>(configurations);
        lstConfigurations.setName("lstConfigurations");
        lstConfigurations.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        lstConfigurations.setVisibleRowCount(12);
        lstConfigurations.setCellRenderer(new DefaultListCellRenderer() {
            @Override
            public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                // reload adds only DocumentSourceConfiguration objects, so the cast holds. A row
                // shows the name, the class name without "Configuration" and the file name, e.g.
                // "Orders (EmailSource, orders.xml)".
                DocumentSourceConfiguration config = (DocumentSourceConfiguration) value;
                String text = String.format("%s (%s, %s)", config.getName(),
                        config.getClass().getSimpleName().replace("Configuration", ""), config.getConfFile().getName());
                return super.getListCellRendererComponent(list, text, index, isSelected, cellHasFocus);
            }
        });
        lstConfigurations.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent evt) {
                // A double-click opens the editor only when Edit is enabled, so it too waits for
                // setEditable(true).
                if (evt.getClickCount() == 2 && cmdEdit.isEnabled()) {
                    editSelected();
                }
            }
        });

        cmdAddEmail = new JButton("Add e-mail source...");
        cmdAddEmail.setName("cmdAddEmail");
        // A fresh configuration has no file yet, so saving it creates a new file.
        cmdAddEmail.addActionListener(evt -> editEmailSource(new EmailSourceConfiguration()));
        cmdEdit = new JButton("Edit...");
        cmdEdit.setName("cmdEdit");
        cmdEdit.addActionListener(evt -> editSelected());
        // Both buttons stay off until the viewer calls setEditable(true) after a server login has
        // brought the published jobs the editor is given.
        setEditable(false);

        JPanel pnlButtons = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pnlButtons.add(cmdAddEmail);
        pnlButtons.add(cmdEdit);
        setLayout(new BorderLayout());
        add(new JScrollPane(lstConfigurations), BorderLayout.CENTER);
        add(pnlButtons, BorderLayout.SOUTH);
    }

    void setEditable(boolean editable) {
        cmdAddEmail.setEnabled(editable);
        cmdEdit.setEnabled(editable);
    }

    /**
     * Lists the configuration files again, in name order; a file that cannot be read is reported
     * and left out.
     */
    void reload() {
        configurations.clear();
        // Takes regular files ending in .xml in any case. listFiles returns null when the folder
        // is missing or cannot be read, and the list then stays empty.
        File[] files = confDir.listFiles(f -> f.isFile() && f.getName().toLowerCase().endsWith(".xml"));
        if (files == null) {
            return;
        }
        // listFiles has no set order, so the files are sorted by name; the comparison is
        // case-sensitive, so "B.xml" comes before "a.xml".
        Arrays.sort(files, Comparator.comparing(File::getName));
        for (File file : files) {
            try {
                configurations.addElement(ConfigurationReader.readConfiguration(file));
            } catch (Exception ex) {
                logger.error("Failed to read configuration file " + file.getAbsolutePath(), ex);
            }
        }
    }

    private void editSelected() {
        DocumentSourceConfiguration config = lstConfigurations.getSelectedValue();
        if (config == null) {
            return;
        }
        // Only e-mail sources have an editor here; other kinds are listed but cannot be changed.
        if (!(config instanceof EmailSourceConfiguration)) {
            JOptionPane.showMessageDialog(this, getTransMsg("__rc_notEditable", config.getName()));
            return;
        }
        editEmailSource((EmailSourceConfiguration) config);
    }

    /**
     * Opens the e-mail source editor on config (a new one when it has no file yet) and saves the
     * configuration when the editor ends with OK.
     */
    private void editEmailSource(EmailSourceConfiguration config) {
        Holder<Boolean> okHolder = new Holder<>(false);
        EmailConfigViewer dialog = new EmailConfigViewer(SwingUtilities.getWindowAncestor(this), true, viewer.getJobs(), this, okHolder);
        dialog.setConfiguration(config);
        // Both fields are cleared in finally, so they never outlive this call, even when showing
        // the dialog throws.
        editedConfiguration = config;
        editor = dialog;
        try {
            dialog.setLocationRelativeTo(this);
            dialog.setVisible(true);
        } finally {
            editedConfiguration = null;
            editor = null;
        }
        // A save happens only when the dialog has left true in okHolder.
        if (okHolder.value) {
            saveConfiguration(config);
        }
    }

    /**
     * Writes config to its file, or a new file named after it, in full or not at all, so the
     * daemon never reads a partly written file.
     */
    private void saveConfiguration(DocumentSourceConfiguration config) {
        File file = config.getConfFile();
        // A new configuration's file is named after it, with each character other than letters,
        // digits, '.', '_' and '-' replaced by '_', e.g. "Sales mail" gives "Sales_mail.xml".
        // FileUtils.uniqueFilename then picks the file actually used.
        if (file == null) {
            file = FileUtils.uniqueFilename(new File(confDir, config.getName().replaceAll("[^A-Za-z0-9._-]", "_") + ".xml"));
        }
        AtomicFile atomicFile = new AtomicFile(file);
        FileOutputStream out = null;
        try {
            // startWrite, finishWrite and failWrite come in this order. If startWrite itself
            // fails, failWrite gets out still null.
            out = atomicFile.startWrite();
            ObjUtils.objToXml(config, out);
            atomicFile.finishWrite(out);
            logger.info("Saved source configuration '" + config.getName() + "' to " + file.getAbsolutePath());
        } catch (IOException ex) {
            atomicFile.failWrite(out);
            ErrorHandler.handleError(this, getTransMsg("__rc_saveError", file.getAbsolutePath()), ex);
        }
        // The folder is read again even after a failed save, so the list matches what is on disk,
        // including a newly created file.
        reload();
    }

    /**
     * A configuration may not take the name, or read from the resource, of another configuration
     * of the folder.
     */
    public boolean validateConfiguration(DocumentSourceConfiguration config) {
        // Messages go over the open editor when there is one, so they are not hidden behind it.
        Component parent = editor != null ? editor : this;
        String resourceId = config.getUniqueResourceId();
        for (int i = 0; i < configurations.size(); i++) {
            DocumentSourceConfiguration other = configurations.get(i);
            // The comparison is by identity: the edited configuration is the very object in the
            // list, so it is not a duplicate of itself. A new configuration is not in the list and
            // is checked against every entry.
            if (other == editedConfiguration) {
                continue;
            }
            // Names clash ignoring case, e.g. "Orders" and "ORDERS"; a null name on either side
            // never clashes.
            if (other.getName() != null && other.getName().equalsIgnoreCase(config.getName())) {
                JOptionPane.showMessageDialog(parent, getTransMsg("__rc_duplicateName", other.getName()));
                return false;
            }
            // A null resource id skips this check. Otherwise the message names the first match in
            // list order, which is file-name order.
            if (resourceId != null && resourceId.equals(other.getUniqueResourceId())) {
                JOptionPane.showMessageDialog(parent, getTransMsg("__rc_duplicateResource", other.getName()));
                return false;
            }
        }
        return true;
    }

    private DefaultListModel<DocumentSourceConfiguration> configurations;
    private JList<DocumentSourceConfiguration> lstConfigurations;
    private JButton cmdAddEmail;
    private JButton cmdEdit;
}
