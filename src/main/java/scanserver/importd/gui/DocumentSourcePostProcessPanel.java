/*
 * A Swing panel edits the post-processing part of a document source configuration: what happens to
 * an item after success or after permanent failure (move to a directory, optionally purged after
 * some hours, or delete), how many retries come before a permanent failure, and how many days of
 * error history are kept. setConfiguration copies a DocumentSourceConfiguration into the controls.
 * checkPanel and validateFileSystemSourceConfiguration gate the input, and saveConfiguration
 * writes the controls back. The success and failure halves mirror each other, and
 * successPostProcessChanged and failurePostProcessChanged keep each half's enabled state in step
 * with its radio buttons and purge checkbox. Directory fields and browse buttons are exposed so a
 * caller can wire directory choosing.
 */
package scanserver.importd.gui;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;

import daltetec.gui.components.PanelEx;

import scanserver.importd.sources.BaseFileSystemDocumentSourceConfiguration;

public class DocumentSourcePostProcessPanel extends PanelEx {

    /** Creates new form DocumentSourcePostProcessPanel */
    public DocumentSourcePostProcessPanel() {
        // initComponents creates every control, so it must run before the spinner models below are
        // set; setting a model earlier would hit null fields.
        initComponents();
        // Retries start at 2 and may range from 0 to 10, the same bounds checkPanel enforces.
        // Error history starts at 30 days, within 1 to 365.
        spnRetries.setModel(new SpinnerNumberModel(2, 0, 10, 1));
        spnErrorHistory.setModel(new SpinnerNumberModel(30, 1, 365, 1));
        // Purge intervals start at 1 hour with a minimum of 1 and a null maximum, so these
        // spinners have no upper bound.
        spnSuccessMovePurgeHourInterval.setModel(new SpinnerNumberModel(1, 1, null, 1));
        spnFailureMovePurgeHourInterval.setModel(new SpinnerNumberModel(1, 1, null, 1));
    }

    /**
     * Replaces the labels of the move and delete radio buttons after the base translation. One
     * text goes to both the success and the failure button of a kind, and a null argument leaves
     * that pair with the text it already had.
     */
    public void translate(String moveString, String deleteString) {
        super.translate();
        if (moveString != null) {
            this.radSuccessMoveFiles.setText(moveString);
            this.radFailureMoveFiles.setText(moveString);
        }
        if (deleteString != null) {
            this.radSuccessDeleteFiles.setText(deleteString);
            this.radFailureDeleteFiles.setText(deleteString);
        }
    }

    /**
     * The event is never read, so code that changes selection or enablement directly passes null
     * to re-sync the success controls.
     */
    private void successPostProcessChanged(ActionEvent evt) {
        boolean move = radSuccessMoveFiles.isSelected();
        txtSuccessMoveDir.setEnabled(move);
        cmdSuccessMoveDirBrowse.setEnabled(move);
        this.cbSuccessMovePurgeEnabled.setEnabled(move);
        // The interval spinner and its label are enabled only when the purge checkbox is both
        // ticked and enabled. For example, switching to Delete disables the checkbox and therefore
        // the spinner, even though the tick stays set.
        this.spnSuccessMovePurgeHourInterval.setEnabled(cbSuccessMovePurgeEnabled.isSelected() && cbSuccessMovePurgeEnabled.isEnabled());
        this.lblSuccessMovePurgeHours.setEnabled(cbSuccessMovePurgeEnabled.isSelected() && cbSuccessMovePurgeEnabled.isEnabled());
    }

    /**
     * Failure twin of successPostProcessChanged, driven by the failure radio and the failure purge
     * checkbox; its event argument is likewise unused.
     */
    private void failurePostProcessChanged(ActionEvent evt) {
        boolean move = radFailureMoveFiles.isSelected();
        txtFailureMoveDir.setEnabled(move);
        cmdFailureMoveDirBrowse.setEnabled(move);
        this.cbFailureMovePurgeEnabled.setEnabled(move);
        // Uses the same rule as the success side: a ticked but disabled checkbox still leaves the
        // interval spinner and hours label disabled.
        this.spnFailureMovePurgeHourInterval.setEnabled(cbFailureMovePurgeEnabled.isSelected() && cbFailureMovePurgeEnabled.isEnabled());
        this.lblFailureMovePurgeHours.setEnabled(cbFailureMovePurgeEnabled.isSelected() && cbFailureMovePurgeEnabled.isEnabled());
    }

    /**
     * Loads the panel from conf. Any action other than MoveToDirectory is shown as Delete. Folder,
     * purge flag and interval are copied only when a section moves files.
     */
    public void setConfiguration(DocumentSourceConfiguration conf)
    {
        if (conf.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            radSuccessMoveFiles.setSelected(true);
            txtSuccessMoveDir.setText(conf.getSuccessMoveToFolder());
            this.cbSuccessMovePurgeEnabled.setSelected(conf.isSuccessMovePurgeEnabled());
            this.spnSuccessMovePurgeHourInterval.setValue(conf.getSuccessMovePurgeHourInterval());
        }
        else {
            // A non-moving section clears the folder text, unticks purge and resets the interval
            // to 1. Values left from an earlier configuration therefore never reappear if the user
            // later switches to move.
            radSuccessDeleteFiles.setSelected(true);
            txtSuccessMoveDir.setText("");
            this.cbSuccessMovePurgeEnabled.setSelected(false);
            this.spnSuccessMovePurgeHourInterval.setValue(1);          
        }

        if (conf.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            radFailureMoveFiles.setSelected(true);
            txtFailureMoveDir.setText(conf.getFailureMoveToFolder());
            this.cbFailureMovePurgeEnabled.setSelected(conf.isFailureMovePurgeEnabled());
            this.spnFailureMovePurgeHourInterval.setValue(conf.getFailureMovePurgeHourInterval());
        }
        else {
            radFailureDeleteFiles.setSelected(true);
            txtFailureMoveDir.setText("");
            this.cbFailureMovePurgeEnabled.setSelected(false);
            this.spnFailureMovePurgeHourInterval.setValue(1);
        }

        // setSelected on a radio button does not fire an ActionEvent, so the enabled state of the
        // move field, browse button and purge controls is recomputed here explicitly. Without
        // these calls the controls would keep the enablement left by the previous configuration or
        // by construction.
        successPostProcessChanged(null);
        failurePostProcessChanged(null);
        // Retries and history are independent of the post-processing actions, so their position
        // after the handler calls does not matter.
        spnRetries.setValue(conf.getMaxRetries());
        spnErrorHistory.setValue(conf.getErrorHistoryDays());
    }


    /**
     * Stops at the first out-of-range value, shows a translated message carrying the allowed
     * bounds, moves focus to that spinner and returns false. For example, 12 retries reports the
     * range 0 to 10 and history is not checked. Directory settings are not looked at here.
     */
    public boolean checkPanel()
    {
        // The spinner models built in the constructor hold Integer values, which the cast relies
        // on.
        int retries = (Integer)spnRetries.getValue();
        // Bounds match the retries spinner model: 0 retries is allowed, and 11 is rejected.
        if (retries < 0 || retries > 10) {
            JOptionPane.showMessageDialog(this,
                                          getTransMsg("__rc_retriesRangeError", new Object[] { 0,10 }));
            spnRetries.requestFocus();
            return false;
        }
        // Error history must lie within 1 to 365 days, matching the history spinner model; 0 days
        // is rejected.
        int days = (Integer)spnErrorHistory.getValue();
        if (days < 1 || days > 365) {
            JOptionPane.showMessageDialog(this,
                                          getTransMsg("__rc_historyRangeError", new Object[] { 1,365 })
                                         );
            spnErrorHistory.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Writes the controls into conf without validating them; checkPanel and
     * validateFileSystemSourceConfiguration are separate calls. Settings that do not apply are
     * stored as fixed defaults, the same values setConfiguration shows for them.
     */
    public void saveConfiguration(DocumentSourceConfiguration conf)
    {
        if (radSuccessMoveFiles.isSelected()) {
            conf.setSuccessAction(DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory);
            // getSuccessDir trims the text, so a field of only spaces is stored as an empty
            // string, which validateFileSystemSourceConfiguration later rejects.
            conf.setSuccessMoveToFolder(getSuccessDir());
            if (this.cbSuccessMovePurgeEnabled.isSelected()) {
                conf.setSuccessMovePurgeEnabled(true);
                // The spinner value is turned into a string and parsed back to an int; with the
                // Integer model, a value of 24 becomes "24" and then 24.
                conf.setSuccessMovePurgeHourInterval(Integer.parseInt(spnSuccessMovePurgeHourInterval.getValue().toString()));
            }
            else {
                // An unticked purge stores interval 1 whatever the spinner shows, so a purge
                // interval is only meaningful while purge is enabled.
                conf.setSuccessMovePurgeEnabled(false);
                conf.setSuccessMovePurgeHourInterval(1);
            }
                
        }
        else {
            // Delete stores a null folder, purge off and interval 1, so no move setting survives
            // in conf.
            conf.setSuccessAction(DocumentSourceConfiguration.PostProcessItemAction.Delete);
            conf.setSuccessMoveToFolder(null);
            conf.setSuccessMovePurgeEnabled(false);
            conf.setSuccessMovePurgeHourInterval(1);                
        }

        // Same mapping for the failure section, with the failure folder, purge flag and interval.
        if (radFailureMoveFiles.isSelected()) {
            conf.setFailureAction(DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory);
            conf.setFailureMoveToFolder(getFailureDir());
            if (this.cbFailureMovePurgeEnabled.isSelected()) {
                conf.setFailureMovePurgeEnabled(true);
                conf.setFailureMovePurgeHourInterval(Integer.parseInt(spnFailureMovePurgeHourInterval.getValue().toString()));
            }
            else {
                conf.setFailureMovePurgeEnabled(false);
                conf.setFailureMovePurgeHourInterval(1);
            }                
        }
        else {
            // Failure Delete is normalised the same way: null folder, purge off, interval 1.
            conf.setFailureAction(DocumentSourceConfiguration.PostProcessItemAction.Delete);
            conf.setFailureMoveToFolder(null);
            conf.setFailureMovePurgeEnabled(false);
            conf.setFailureMovePurgeHourInterval(1);                
        }

        // Retries and history days are unboxed from the spinner Integers and stored unchecked.
        conf.setMaxRetries(((Integer)spnRetries.getValue()).intValue());
        conf.setErrorHistoryDays(((Integer)spnErrorHistory.getValue()).intValue());
    }

    /**
     * Validate file system related configuration parameters
     */
    public boolean validateFileSystemSourceConfiguration(BaseFileSystemDocumentSourceConfiguration bConf) {
        // Checks the move directories stored in bConf, not the text in the fields, so the caller
        // must first copy the panel into bConf, for example with saveConfiguration. The watch
        // directory path must be non-null, since the File constructor throws NullPointerException
        // on null. On the first problem it shows a translated message, focuses the related
        // directory field and returns false.
        File dirSource = new File(bConf.getWatchDirectory());
        File dirSuccess = null;
        // A section set to Delete skips all directory checks and leaves its File null, which also
        // skips the success-versus-failure comparison at the end.
        if (bConf.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            String moveDirName = bConf.getSuccessMoveToFolder();
            // Null and empty are both caught; a field of only spaces reaches here as empty because
            // getSuccessDir trims it.
            if (moveDirName == null || moveDirName.isEmpty()) {
                JOptionPane.showMessageDialog(this, getTransMsg("__rc_successDirEmpty", new Object[0]));
                getSuccessDirTextField().requestFocus();
                return false;
            }
            dirSuccess = new File(moveDirName);
            // The folder must exist and be a directory, and it must not be the watch directory.
            // File.equals compares the path names as given, not their resolved locations.
            if (!dirSuccess.exists() || !dirSuccess.isDirectory()) {
                JOptionPane.showMessageDialog(this, getTransMsg("__rc_dirNotValid", new Object[]{moveDirName}));
                getSuccessDirTextField().requestFocus();
                return false;
            }
            else if (dirSuccess.equals(dirSource)) {
                JOptionPane.showMessageDialog(this, getTransMsg("__rc_successDirEqualsWatch", new Object[0]));                        
                getSuccessDirTextField().requestFocus();
                return false;
            }
        }

        File dirFailure = null;
        // Same three checks for the failure folder, with failure-specific messages and focus on
        // the failure field.
        if (bConf.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            String moveDirName = bConf.getFailureMoveToFolder();
            if (moveDirName == null || moveDirName.isEmpty()) {
                JOptionPane.showMessageDialog(this, getTransMsg("__rc_failureDirEmpty", new Object[0]));
                getFailureDirTextField().requestFocus();
                return false;
            }
            dirFailure = new File(moveDirName);
            // An existing regular file with the folder's name fails here just like a missing path,
            // because isDirectory is false.
            if (!dirFailure.exists() || !dirFailure.isDirectory()) {
                JOptionPane.showMessageDialog(this, getTransMsg("__rc_dirNotValid", new Object[]{moveDirName}));
                getFailureDirTextField().requestFocus();
                return false;
            }
            else if (dirFailure.equals(dirSource)) {
                JOptionPane.showMessageDialog(this, getTransMsg("__rc_failureDirEqualsWatch", new Object[0]));                        
                getFailureDirTextField().requestFocus();
                return false;
            }
        }

        // The folders must differ only when both sections move files. For example, both set to the
        // same path fails here, and focus goes to the failure field.
        if (dirSuccess != null && dirFailure != null && dirSuccess.equals(dirFailure)) {
            JOptionPane.showMessageDialog(this, getTransMsg("__rc_successDirEqualsFailure", new Object[0]));                        
            getFailureDirTextField().requestFocus();
            return false;                                            
        }

        return true;
    }

    /**
     * Returns the browse button of the success directory
     */
    public JButton getSuccesDirBrowseButton() {
        // The panel adds no listener to this button, so choosing a directory depends on the caller
        // adding one. The button is enabled only while success move is selected.
        return cmdSuccessMoveDirBrowse;
    }

    /**
     * Returns the browse button of the failure directory
     */
    public JButton getFailureDirBrowseButton() {
        // Like the success browse button, it gets its action from whoever obtains it, and it is
        // enabled only while failure move is selected.
        return cmdFailureMoveDirBrowse;
    }

    /**
     * Returns the text field of the success directory
     */
    public JTextField getSuccessDirTextField() {
        // Exposed so a caller can fill in a chosen path. The validation also returns focus here
        // when the success folder is rejected.
        return txtSuccessMoveDir;
    }

    /**
     * Returns the text field of the failure directory
     */
    public JTextField getFailureDirTextField() {
        return txtFailureMoveDir;
    }

    /**
     * Get success dir
     */
    public String getSuccessDir() {
        // Reads straight from the field, so the value reflects what is shown now, not what is
        // stored in any configuration.
        String moveDirName = txtSuccessMoveDir.getText();
        // Leading and trailing spaces are removed; "  out " becomes "out".
        return moveDirName != null ? moveDirName.trim() : null;        
    }

    /**
     * Get failure dir
     */
    public String getFailureDir() {
        // Same trimming for the failure field; saveConfiguration stores this value when failure
        // move is selected.
        String moveDirName = txtFailureMoveDir.getText();
        return moveDirName != null ? moveDirName.trim() : null;
    }

    /**
     * Only MoveToDirectory is handled; any other action does nothing.
     */
    public void setPostProcessItemActionEnabled(DocumentSourceConfiguration.PostProcessItemAction action, boolean enabled) {
        if (action == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            // Disabling first forces both sections to Delete, so no disabled move choice stays
            // selected. The handlers then disable the dependent folder, browse and purge controls.
            if (!enabled) {
                radSuccessDeleteFiles.setSelected(true);
                radFailureDeleteFiles.setSelected(true);
            }

            // Enabling again does not change the selection; it only makes the move buttons
            // selectable.
            radSuccessMoveFiles.setEnabled(enabled);
            successPostProcessChanged(null);
            radFailureMoveFiles.setEnabled(enabled);
            failurePostProcessChanged(null);
        }
    }

    /**
     * Reads the current radio selection. If no success radio is selected yet, as before
     * setConfiguration runs, the result is Delete.
     */
    public DocumentSourceConfiguration.PostProcessItemAction getSuccessAction() {
        return radSuccessMoveFiles.isSelected() ?
                        DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory : DocumentSourceConfiguration.PostProcessItemAction.Delete;
    }

    /**
     * Same rule for the failure radios: anything but a selected move button means Delete.
     */
    public DocumentSourceConfiguration.PostProcessItemAction getFailureAction() {
        return radFailureMoveFiles.isSelected() ?
                        DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory : DocumentSourceConfiguration.PostProcessItemAction.Delete;
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        // Each group makes its two radio buttons mutually exclusive: buttonGroup1 holds the
        // success pair, buttonGroup2 the failure pair. No button is selected at construction.
        buttonGroup1 = new javax.swing.ButtonGroup();
        buttonGroup2 = new javax.swing.ButtonGroup();
        lblProcessSuccess = new javax.swing.JLabel();
        radSuccessMoveFiles = new javax.swing.JRadioButton();
        radSuccessDeleteFiles = new javax.swing.JRadioButton();
        txtSuccessMoveDir = new javax.swing.JTextField();
        cmdSuccessMoveDirBrowse = new javax.swing.JButton();
        lblProcessFailure = new javax.swing.JLabel();
        radFailureMoveFiles = new javax.swing.JRadioButton();
        txtFailureMoveDir = new javax.swing.JTextField();
        cmdFailureMoveDirBrowse = new javax.swing.JButton();
        radFailureDeleteFiles = new javax.swing.JRadioButton();
        lblProcessError = new javax.swing.JLabel();
        pnlRetries = new javax.swing.JPanel();
        lblRetry = new javax.swing.JLabel();
        spnRetries = new javax.swing.JSpinner();
        lblRetry2 = new javax.swing.JLabel();
        pnlHistory = new javax.swing.JPanel();
        lblErrorHistory = new javax.swing.JLabel();
        spnErrorHistory = new javax.swing.JSpinner();
        lblErrorHistoryUnits = new javax.swing.JLabel();
        pnlFailureMovePurge = new javax.swing.JPanel();
        cbFailureMovePurgeEnabled = new javax.swing.JCheckBox();
        spnFailureMovePurgeHourInterval = new javax.swing.JSpinner();
        lblFailureMovePurgeHours = new javax.swing.JLabel();
        pnlSuccessMovePurge = new javax.swing.JPanel();
        cbSuccessMovePurgeEnabled = new javax.swing.JCheckBox();
        spnSuccessMovePurgeHourInterval = new javax.swing.JSpinner();
        lblSuccessMovePurgeHours = new javax.swing.JLabel();

        // The English texts set in this method are defaults; translate can later replace those of
        // the radio buttons.
        setBorder(javax.swing.BorderFactory.createTitledBorder(javax.swing.BorderFactory.createEtchedBorder(), "Post processing"));
        // Grid rows: 0 success move with field and browse, 1 success purge, 2 success delete, 3
        // and 4 retries and history, 5 failure move, 6 failure purge, 7 failure delete. The error
        // settings therefore sit between the success and failure sections, even though they are
        // added later.
        setLayout(new java.awt.GridBagLayout());

        lblProcessSuccess.setText("When processing is successful:");
        lblProcessSuccess.setName("lblProcessSuccess"); // NOI18N
        java.awt.GridBagConstraints gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
        add(lblProcessSuccess, gridBagConstraints);

        buttonGroup1.add(radSuccessMoveFiles);
        radSuccessMoveFiles.setText("Move files to directory:");
        radSuccessMoveFiles.setName("radSuccessMoveFiles"); // NOI18N
        // Each radio button's listener routes to the matching changed handler, which keeps
        // enablement in step when the user clicks.
        radSuccessMoveFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radSuccessMoveFilesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        // Spanning two columns places the move field from column 3, after the radio button.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 6, 0, 0);
        add(radSuccessMoveFiles, gridBagConstraints);

        buttonGroup1.add(radSuccessDeleteFiles);
        radSuccessDeleteFiles.setText("Delete files");
        radSuccessDeleteFiles.setName("radSuccessDeleteFiles"); // NOI18N
        radSuccessDeleteFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radSuccessDeleteFilesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        // Delete sits on row 2, below the purge row, so the purge options appear directly under
        // the move option they belong to.
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 0);
        add(radSuccessDeleteFiles, gridBagConstraints);

        txtSuccessMoveDir.setName("txtSuccessMoveDir"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        // The directory field takes all spare width, so it stretches while the labels and buttons
        // keep their size.
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        add(txtSuccessMoveDir, gridBagConstraints);

        cmdSuccessMoveDirBrowse.setText("Browse...");
        cmdSuccessMoveDirBrowse.setName("cmdSuccessMoveDirBrowse"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        add(cmdSuccessMoveDirBrowse, gridBagConstraints);

        lblProcessFailure.setText("When permanent failure happens:");
        lblProcessFailure.setName("lblProcessFailure"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The failure section starts at row 5, after the retries and history rows.
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
        add(lblProcessFailure, gridBagConstraints);

        buttonGroup2.add(radFailureMoveFiles);
        radFailureMoveFiles.setText("Move files to directory:");
        radFailureMoveFiles.setName("radFailureMoveFiles"); // NOI18N
        radFailureMoveFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radFailureMoveFilesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 6, 0, 0);
        add(radFailureMoveFiles, gridBagConstraints);

        txtFailureMoveDir.setName("txtFailureMoveDir"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 3;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        add(txtFailureMoveDir, gridBagConstraints);

        cmdFailureMoveDirBrowse.setText("Browse...");
        cmdFailureMoveDirBrowse.setName("cmdFailureMoveDirBrowse"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 5;
        gridBagConstraints.gridy = 5;
        // The failure browse button is anchored to the line end, while its success counterpart
        // uses baseline-leading.
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_END;
        gridBagConstraints.insets = new java.awt.Insets(10, 0, 0, 10);
        add(cmdFailureMoveDirBrowse, gridBagConstraints);

        buttonGroup2.add(radFailureDeleteFiles);
        radFailureDeleteFiles.setText("Delete files");
        radFailureDeleteFiles.setName("radFailureDeleteFiles"); // NOI18N
        radFailureDeleteFiles.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                radFailureDeleteFilesActionPerformed(evt);
            }
        });
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(0, 6, 0, 0);
        add(radFailureDeleteFiles, gridBagConstraints);

        lblProcessError.setText("When error happens:");
        lblProcessError.setName("lblProcessError"); // NOI18N
        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // The error label shares row 3 with the retries panel; the history panel on row 4 has no
        // label of its own in column 0.
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 0);
        add(lblProcessError, gridBagConstraints);

        pnlRetries.setName("pnlRetries"); // NOI18N

        lblRetry.setText("Retry up to ");
        lblRetry.setName("lblRetry"); // NOI18N

        spnRetries.setMinimumSize(new java.awt.Dimension(50, 20));
        spnRetries.setName("spnRetries"); // NOI18N
        spnRetries.setPreferredSize(new java.awt.Dimension(50, 20));

        lblRetry2.setText("times, before marking as permanent failure");
        lblRetry2.setName("lblRetry2"); // NOI18N

        // The retries row is its own panel with GroupLayout, so the label, spinner and trailing
        // text share one baseline inside a single grid cell.
        javax.swing.GroupLayout pnlRetriesLayout = new javax.swing.GroupLayout(pnlRetries);
        pnlRetries.setLayout(pnlRetriesLayout);
        pnlRetriesLayout.setHorizontalGroup(
            pnlRetriesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlRetriesLayout.createSequentialGroup()
                .addComponent(lblRetry)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spnRetries, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblRetry2)
                .addGap(0, 0, 0))
        );
        pnlRetriesLayout.setVerticalGroup(
            pnlRetriesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlRetriesLayout.createSequentialGroup()
                .addGroup(pnlRetriesLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(lblRetry)
                    .addComponent(spnRetries, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblRetry2))
                .addGap(0, 0, 0))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        // gridwidth 0 equals GridBagConstraints.REMAINDER, so the panel spans to the end of its
        // row.
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(10, 10, 0, 10);
        add(pnlRetries, gridBagConstraints);

        pnlHistory.setName("pnlHistory"); // NOI18N

        lblErrorHistory.setText("Keep history of errors for");
        lblErrorHistory.setName("lblErrorHistory"); // NOI18N

        spnErrorHistory.setMinimumSize(new java.awt.Dimension(50, 20));
        spnErrorHistory.setName("spnErrorHistory"); // NOI18N
        spnErrorHistory.setPreferredSize(new java.awt.Dimension(50, 20));

        lblErrorHistoryUnits.setText("days");
        lblErrorHistoryUnits.setName("lblErrorHistoryUnits"); // NOI18N

        javax.swing.GroupLayout pnlHistoryLayout = new javax.swing.GroupLayout(pnlHistory);
        pnlHistory.setLayout(pnlHistoryLayout);
        pnlHistoryLayout.setHorizontalGroup(
            pnlHistoryLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlHistoryLayout.createSequentialGroup()
                .addComponent(lblErrorHistory)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spnErrorHistory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblErrorHistoryUnits))
        );
        pnlHistoryLayout.setVerticalGroup(
            pnlHistoryLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlHistoryLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(lblErrorHistory)
                .addComponent(spnErrorHistory, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(lblErrorHistoryUnits))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(0, 10, 0, 10);
        add(pnlHistory, gridBagConstraints);

        pnlFailureMovePurge.setName("pnlFailureMovePurge"); // NOI18N
        // Each purge panel has a preferred size of 200 by 20.
        pnlFailureMovePurge.setPreferredSize(new java.awt.Dimension(200, 20));

        cbFailureMovePurgeEnabled.setText("Purge after");
        cbFailureMovePurgeEnabled.setMaximumSize(new java.awt.Dimension(86, 23));
        cbFailureMovePurgeEnabled.setMinimumSize(new java.awt.Dimension(86, 23));
        cbFailureMovePurgeEnabled.setName("cbFailureMovePurgeEnabled"); // NOI18N
        cbFailureMovePurgeEnabled.setPreferredSize(new java.awt.Dimension(86, 20));
        cbFailureMovePurgeEnabled.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbFailureMovePurgeEnabledActionPerformed(evt);
            }
        });

        spnFailureMovePurgeHourInterval.setMinimumSize(new java.awt.Dimension(50, 20));
        spnFailureMovePurgeHourInterval.setName("spnFailureMovePurgeHourInterval"); // NOI18N
        spnFailureMovePurgeHourInterval.setPreferredSize(new java.awt.Dimension(50, 20));

        lblFailureMovePurgeHours.setText("hour(s)");
        lblFailureMovePurgeHours.setName("lblFailureMovePurgeHours"); // NOI18N

        javax.swing.GroupLayout pnlFailureMovePurgeLayout = new javax.swing.GroupLayout(pnlFailureMovePurge);
        pnlFailureMovePurge.setLayout(pnlFailureMovePurgeLayout);
        pnlFailureMovePurgeLayout.setHorizontalGroup(
            pnlFailureMovePurgeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, pnlFailureMovePurgeLayout.createSequentialGroup()
                .addComponent(cbFailureMovePurgeEnabled, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spnFailureMovePurgeHourInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblFailureMovePurgeHours)
                .addGap(0, 0, 0))
        );
        pnlFailureMovePurgeLayout.setVerticalGroup(
            pnlFailureMovePurgeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlFailureMovePurgeLayout.createSequentialGroup()
                .addGroup(pnlFailureMovePurgeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(spnFailureMovePurgeHourInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(cbFailureMovePurgeEnabled, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                    .addComponent(lblFailureMovePurgeHours))
                .addGap(0, 0, Short.MAX_VALUE))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        // A left inset of 20 indents the purge row under its move option.
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 0);
        add(pnlFailureMovePurge, gridBagConstraints);

        pnlSuccessMovePurge.setName("pnlSuccessMovePurge"); // NOI18N
        pnlSuccessMovePurge.setPreferredSize(new java.awt.Dimension(200, 20));

        cbSuccessMovePurgeEnabled.setText("Purge after");
        cbSuccessMovePurgeEnabled.setMaximumSize(new java.awt.Dimension(86, 20));
        cbSuccessMovePurgeEnabled.setMinimumSize(new java.awt.Dimension(86, 20));
        cbSuccessMovePurgeEnabled.setName("cbSuccessMovePurgeEnabled"); // NOI18N
        cbSuccessMovePurgeEnabled.setPreferredSize(new java.awt.Dimension(86, 20));
        cbSuccessMovePurgeEnabled.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cbSuccessMovePurgeEnabledActionPerformed(evt);
            }
        });

        spnSuccessMovePurgeHourInterval.setMinimumSize(new java.awt.Dimension(50, 20));
        spnSuccessMovePurgeHourInterval.setName("spnSuccessMovePurgeHourInterval"); // NOI18N
        spnSuccessMovePurgeHourInterval.setPreferredSize(new java.awt.Dimension(50, 20));

        lblSuccessMovePurgeHours.setText("hour(s)");
        lblSuccessMovePurgeHours.setName("lblSuccessMovePurgeHours"); // NOI18N

        javax.swing.GroupLayout pnlSuccessMovePurgeLayout = new javax.swing.GroupLayout(pnlSuccessMovePurge);
        pnlSuccessMovePurge.setLayout(pnlSuccessMovePurgeLayout);
        pnlSuccessMovePurgeLayout.setHorizontalGroup(
            pnlSuccessMovePurgeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSuccessMovePurgeLayout.createSequentialGroup()
                .addComponent(cbSuccessMovePurgeEnabled, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(spnSuccessMovePurgeHourInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(lblSuccessMovePurgeHours)
                .addGap(0, 0, 0))
        );
        pnlSuccessMovePurgeLayout.setVerticalGroup(
            pnlSuccessMovePurgeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(pnlSuccessMovePurgeLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                .addComponent(cbSuccessMovePurgeEnabled, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(spnSuccessMovePurgeHourInterval, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addComponent(lblSuccessMovePurgeHours))
        );

        gridBagConstraints = new java.awt.GridBagConstraints();
        gridBagConstraints.gridx = 1;
        // The success purge panel fills row 1, between the success move row and the success delete
        // row.
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 0;
        gridBagConstraints.fill = java.awt.GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = java.awt.GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new java.awt.Insets(0, 20, 0, 10);
        add(pnlSuccessMovePurge, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Both success radios share one handler, so selecting either re-evaluates the same success
     * controls.
     */
    private void radSuccessMoveFilesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radSuccessMoveFilesActionPerformed
        successPostProcessChanged(evt);
    }//GEN-LAST:event_radSuccessMoveFilesActionPerformed

    private void radSuccessDeleteFilesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radSuccessDeleteFilesActionPerformed
        successPostProcessChanged(evt);
    }//GEN-LAST:event_radSuccessDeleteFilesActionPerformed

    /**
     * Both failure radios route to failurePostProcessChanged.
     */
    private void radFailureMoveFilesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radFailureMoveFilesActionPerformed
        failurePostProcessChanged(evt);
    }//GEN-LAST:event_radFailureMoveFilesActionPerformed

    private void radFailureDeleteFilesActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_radFailureDeleteFilesActionPerformed
        failurePostProcessChanged(evt);
    }//GEN-LAST:event_radFailureDeleteFilesActionPerformed

    /**
     * Tracks only the tick, because the checkbox can only be clicked while it is enabled, which is
     * while move is selected; successPostProcessChanged covers the case where it becomes disabled.
     */
    private void cbSuccessMovePurgeEnabledActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbSuccessMovePurgeEnabledActionPerformed
        this.spnSuccessMovePurgeHourInterval.setEnabled(cbSuccessMovePurgeEnabled.isSelected());
        this.lblSuccessMovePurgeHours.setEnabled(cbSuccessMovePurgeEnabled.isSelected());
    }//GEN-LAST:event_cbSuccessMovePurgeEnabledActionPerformed

    /**
     * Failure counterpart: ticking enables the interval spinner and its hours label, and unticking
     * disables both.
     */
    private void cbFailureMovePurgeEnabledActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cbFailureMovePurgeEnabledActionPerformed
        this.spnFailureMovePurgeHourInterval.setEnabled(cbFailureMovePurgeEnabled.isSelected());
        this.lblFailureMovePurgeHours.setEnabled(cbFailureMovePurgeEnabled.isSelected());                
    }//GEN-LAST:event_cbFailureMovePurgeEnabledActionPerformed

    // Variables declaration//GEN-BEGIN:variables
    private javax.swing.ButtonGroup buttonGroup1;
    /**
     * Holds radFailureMoveFiles and radFailureDeleteFiles.
     */
    private javax.swing.ButtonGroup buttonGroup2;
    /**
     * Enabled only while failure files are moved; its tick decides whether saveConfiguration
     * stores the spinner's failure interval or 1.
     */
    private javax.swing.JCheckBox cbFailureMovePurgeEnabled;
    private javax.swing.JCheckBox cbSuccessMovePurgeEnabled;
    /**
     * Exposed through getFailureDirBrowseButton; the panel attaches no action to it.
     */
    private javax.swing.JButton cmdFailureMoveDirBrowse;
    private javax.swing.JButton cmdSuccessMoveDirBrowse;
    private javax.swing.JLabel lblErrorHistory;
    private javax.swing.JLabel lblErrorHistoryUnits;
    private javax.swing.JLabel lblFailureMovePurgeHours;
    private javax.swing.JLabel lblProcessError;
    private javax.swing.JLabel lblProcessFailure;
    private javax.swing.JLabel lblProcessSuccess;
    private javax.swing.JLabel lblRetry;
    private javax.swing.JLabel lblRetry2;
    private javax.swing.JLabel lblSuccessMovePurgeHours;
    private javax.swing.JPanel pnlFailureMovePurge;
    private javax.swing.JPanel pnlHistory;
    private javax.swing.JPanel pnlRetries;
    private javax.swing.JPanel pnlSuccessMovePurge;
    private javax.swing.JRadioButton radFailureDeleteFiles;
    private javax.swing.JRadioButton radFailureMoveFiles;
    private javax.swing.JRadioButton radSuccessDeleteFiles;
    private javax.swing.JRadioButton radSuccessMoveFiles;
    /**
     * Holds Integer days from 1 to 365.
     */
    private javax.swing.JSpinner spnErrorHistory;
    /**
     * Holds Integer hours, at least 1 with no maximum; it is read only when failure purge is
     * ticked.
     */
    private javax.swing.JSpinner spnFailureMovePurgeHourInterval;
    /**
     * Holds Integer retries from 0 to 10.
     */
    private javax.swing.JSpinner spnRetries;
    /**
     * Holds Integer hours, at least 1 with no maximum; it is read only when success purge is
     * ticked.
     */
    private javax.swing.JSpinner spnSuccessMovePurgeHourInterval;
    /**
     * Trimmed by getFailureDir and enabled only while failure move is selected.
     */
    private javax.swing.JTextField txtFailureMoveDir;
    /**
     * Trimmed by getSuccessDir and enabled only while success move is selected.
     */
    private javax.swing.JTextField txtSuccessMoveDir;
    // End of variables declaration//GEN-END:variables
}
