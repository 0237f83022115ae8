/*
 * Provides a Swing panel that edits the batch-creation settings of one document source
 * configuration: the job, batch status and priority, plus the batch/document creation methods,
 * per-batch maximum and on-error choice for file-system sources. Callers use it in order:
 * construct, init with the jobs, setConfiguration to fill the widgets, checkPanel to validate,
 * then saveConfiguration to write the widgets back. The sorted job list in allJobs is shared by
 * init, setConfiguration and findJob. The configuration's subclass decides which rows are shown
 * and which fields are read or written. Listeners on the job, batch-creation and document-creation
 * combos update the other widgets whenever a selection changes.
 */
package scanserver.importd.gui;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JRadioButton;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import org.apache.log4j.Logger;

import scanclient.comm.JobInfo;

import daltetec.gui.components.ITComboBox;
import daltetec.gui.components.PanelEx;

import scanserver.importd.sources.BoxSkillSourceConfiguration;
import scanserver.importd.sources.BoxSourceConfiguration;
import scanserver.importd.sources.EmailSourceConfiguration;
import scanserver.importd.sources.FileSystemDocumentSourceConfiguration;
import scanserver.importd.sources.InfuseSourceConfiguration;

public class BatchOptionsPanel extends PanelEx {

    private static final Logger logger = Logger.getLogger(BatchOptionsPanel.class);
    /**
     * Holds the jobs from init, sorted by name, and is searched by findJob; it stays null until
     * init runs, so init must be called before setConfiguration.
     */
    private List<JobInfo> allJobs = null;

    /** Creates new form BatchOptionsPanel */
    public BatchOptionsPanel() {
        initComponents();

        // Shows each JobInfo by its name, not its toString, while the combo still holds the
        // JobInfo objects that checkPanel and saveConfiguration cast back.
        cmbJob.setRenderer(new DefaultListCellRenderer() {

            @Override
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
                value = value instanceof JobInfo ? ((JobInfo) value).getName() : value;
                return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
            }
        });
        // Replaces the spinner's model with one starting at 0, with a minimum of 0, no upper bound
        // and a step of 1, so negative maximums cannot be entered.
        spnMaxFilesOrDocsPerBatch.setModel(new SpinnerNumberModel(0, Integer.valueOf(0), null, Integer.valueOf(1)));
    }

    /**
     * Loads the jobs to choose from. A null argument becomes an empty list, so checkPanel later
     * reports that no jobs are published.
     */
    public void init(List<JobInfo> jobs) {
        this.allJobs = jobs != null ? jobs : new ArrayList<JobInfo>();
        // Sorts the given list in place, so a non-null list passed in by the caller is reordered
        // too. Names are compared with String.compareTo, which is case-sensitive ("Zeta" sorts
        // before "alpha"), and each name must be non-null.
        Collections.sort(allJobs, new Comparator<JobInfo>() {

            @Override
            public int compare(JobInfo o1, JobInfo o2) {
                return o1.getName().compareTo(o2.getName());
            }
        });
        // Builds a fresh model from a snapshot array of the sorted jobs; later changes to allJobs
        // do not reach the combo.
        cmbJob.setModel(new DefaultComboBoxModel(allJobs.toArray()));
    }

    /**
     * Copies a configuration into the widgets and hides the rows that do not apply to its type.
     * Its type must be one of the five checked below, or a RuntimeException is thrown after the
     * common fields are already set.
     */
    public void setConfiguration(DocumentSourceConfiguration config) {
        // Selects the job whose instance id matches, or null when none matches, which leaves no
        // job selected and makes checkPanel fail. If the combo passes the change to its action
        // listener, cmbJobActionPerformed reloads the status list and the job's default priority
        // and status. That is why the two lines below come after this one: they put the saved
        // values back.
        cmbJob.setSelectedItem(findJob(config.getJobInstanceId()));
        spnPriority.setValue(config.getBatchPriority());
        cmbStatus.setSelectedItem(config.getBatchStatus());

        // File-system sources are the only type whose rows all stay visible and whose document
        // creation, maximum and on-error fields are read.
        if (config instanceof FileSystemDocumentSourceConfiguration) {
            // Each source type has its own BatchCreationMethod enum, so the combo model is rebuilt
            // per type before the saved value is selected.
            cmbBatchCreation.setModel(new DefaultComboBoxModel(FileSystemDocumentSourceConfiguration.BatchCreationMethod.values()));
            cmbBatchCreation.setSelectedItem(((FileSystemDocumentSourceConfiguration) config).getBatchCreationMethod());
            cmbDocCreation.setModel(new DefaultComboBoxModel(FileSystemDocumentSourceConfiguration.DocumentCreationMethod.values()));
            cmbDocCreation.setSelectedItem(((FileSystemDocumentSourceConfiguration) config).getDocumentCreationMethod());
            // Setting the spinner value goes through its non-negative model from the constructor.
            spnMaxFilesOrDocsPerBatch.setValue(((FileSystemDocumentSourceConfiguration) config).getMaxFilesOrDocsPerBatch());
            if (((FileSystemDocumentSourceConfiguration) config).isContinueOnError()) {
                radOnErrorContinue.setSelected(true);
            } else {
                radOnErrorAbort.setSelected(true);
            }
        } else if (config instanceof EmailSourceConfiguration) {
            // Email sources keep only the batch-creation row among the type-specific rows, filled
            // with the email enum. cmbBatchCreationActionPerformed then never matches
            // OneWithAllContents, so Abort stays enabled.
            cmbBatchCreation.setModel(new DefaultComboBoxModel(EmailSourceConfiguration.BatchCreationMethod.values()));
            cmbBatchCreation.setSelectedItem(((EmailSourceConfiguration) config).getBatchCreationMethod());

            // hide unused fields
            setVisibleRows(false, false, false);
        } else if (config instanceof BoxSourceConfiguration) {
            // hide unused fields
            setVisibleRows(false, false, false);
        } else if (config instanceof BoxSkillSourceConfiguration) {
            // hide unused fields
            lblBatchCreation.setVisible(false);
            // Besides hiding it, the combo is disabled, the same as setVisibleRows does for the
            // other rows.
            cmbBatchCreation.setVisible(false);
            cmbBatchCreation.setEnabled(false);
            setVisibleRows(false, false, false);
        } else if (config instanceof InfuseSourceConfiguration) {
            // Handled the same way as the branch above: the batch-creation row and all three rows
            // in setVisibleRows are hidden.
            lblBatchCreation.setVisible(false);
            cmbBatchCreation.setVisible(false);
            cmbBatchCreation.setEnabled(false);

            setVisibleRows(false, false, false);
        } else {
            // Reached for any configuration class not matched by the checks above.
            throw new RuntimeException("Unknow DocumentSourceConfiguration " + config.getClass().getName());
        }
    }

    /**
     * Only hides and disables. A true argument leaves that row exactly as it is and does not show
     * it again.
     */
    private void setVisibleRows(boolean docCreationVisible, boolean onErrorVisible, boolean maxFilesVisible) {
        if (!docCreationVisible) {
            lblDocCreation.setVisible(false);
            cmbDocCreation.setVisible(false);
            cmbDocCreation.setEnabled(false);
        }

        // The on-error row spans the label and both radio buttons, so all three are hidden and
        // both buttons disabled.
        if (!onErrorVisible) {
            lblOnFileError.setVisible(false);
            radOnErrorContinue.setVisible(false);
            radOnErrorAbort.setVisible(false);
            radOnErrorContinue.setEnabled(false);
            radOnErrorAbort.setEnabled(false);
        }

        if (!maxFilesVisible) {
            lblMaxFilesOrDocsPerBatch.setVisible(false);
            spnMaxFilesOrDocsPerBatch.setVisible(false);
            spnMaxFilesOrDocsPerBatch.setEnabled(false);
        }
    }

    /**
     * Linear search by instance id over allJobs. It returns the first match, or null when nothing
     * matches.
     */
    private JobInfo findJob(long jobInstanceId) {
        for (JobInfo job : allJobs) {
            if (job.getInstanceId() == jobInstanceId) {
                return job;
            }
        }
        return null;
    }

    /**
     * Validates before saving. It returns false after showing a translated message when the combo
     * has no jobs, or when no job is selected; in the second case it also focuses the combo.
     */
    public boolean checkPanel() {
        if (cmbJob.getItemCount() == 0) {
            JOptionPane.showMessageDialog(this, getTransMsg("__rc_noPublishedJobs"));
            return false;
        }

        // A non-empty combo can still have no selection, for example after findJob returned null
        // in setConfiguration.
        JobInfo job = (JobInfo) cmbJob.getSelectedItem();
        if (job == null) {
            JOptionPane.showMessageDialog(this, getTransMsg("__rc_noSelectedJob"));
            cmbJob.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Writes the widgets into the configuration. It expects checkPanel to have returned true,
     * because a null selected job fails on getInstanceId. The common fields are written before the
     * type checks, so an unmatched type throws after they have been changed.
     */
    public void saveConfiguration(DocumentSourceConfiguration config) {
        config.setJobInstanceId(((JobInfo) cmbJob.getSelectedItem()).getInstanceId());
        // The cast relies on the priority spinner's default number model holding Integer values.
        config.setBatchPriority((Integer) spnPriority.getValue());
        config.setBatchStatus((String) cmbStatus.getSelectedItem());
        // Only the file-system branch reads the document creation, maximum and radio widgets. The
        // email branch reads only the batch-creation combo, and the last two types write nothing
        // beyond the common fields.
        if (config instanceof FileSystemDocumentSourceConfiguration) {
            ((FileSystemDocumentSourceConfiguration) config).setBatchCreationMethod((FileSystemDocumentSourceConfiguration.BatchCreationMethod) cmbBatchCreation.getSelectedItem());
            ((FileSystemDocumentSourceConfiguration) config).setDocumentCreationMethod((FileSystemDocumentSourceConfiguration.DocumentCreationMethod) cmbDocCreation.getSelectedItem());
            ((FileSystemDocumentSourceConfiguration) config).setMaxFilesOrDocsPerBatch(Integer.parseInt(spnMaxFilesOrDocsPerBatch.getValue().toString()));
            // The two radio buttons share buttonGroup1, so exactly one is selected. When Continue
            // is not selected, Abort is, and false is stored.
            if (radOnErrorContinue.isSelected()) {
                ((FileSystemDocumentSourceConfiguration) config).setOnErrorContinue(Boolean.TRUE);
            } else {
                ((FileSystemDocumentSourceConfiguration) config).setOnErrorContinue(Boolean.FALSE);
            }
        } else if (config instanceof EmailSourceConfiguration) {
            ((EmailSourceConfiguration) config).setBatchCreationMethod((EmailSourceConfiguration.BatchCreationMethod) cmbBatchCreation.getSelectedItem());
        } else if (config instanceof BoxSkillSourceConfiguration) {
            // do nothing
        } else if (config instanceof InfuseSourceConfiguration) {
            // do nothing
        } else {
            // Reached for any configuration class not matched by the checks above.
            throw new RuntimeException("Unknow DocumentSourceConfiguration " + config.getClass().getName());
        }
    }

    /** This method is called from within the constructor to
     * initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is
     * always regenerated by the Form Editor.
     */
    @SuppressWarnings("unchecked")
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        buttonGroup1 = new ButtonGroup();
        lblJob = new JLabel();
        cmbJob = new ITComboBox();
        lblStatus = new JLabel();
        cmbStatus = new ITComboBox();
        lblPriority = new JLabel();
        spnPriority = new JSpinner();
        lblBatchCreation = new JLabel();
        cmbBatchCreation = new ITComboBox();
        lblDocCreation = new JLabel();
        cmbDocCreation = new ITComboBox();
        lblMaxFilesOrDocsPerBatch = new JLabel();
        // An invisible filler with no preferred height, which can grow up to 32767 pixels
        // vertically.
        filler1 = new Box.Filler(new Dimension(0, 0), new Dimension(0, 0), new Dimension(0, 32767));
        spnMaxFilesOrDocsPerBatch = new JSpinner();
        lblOnFileError = new JLabel();
        radOnErrorContinue = new JRadioButton();
        radOnErrorAbort = new JRadioButton();

        // The titled border and the label texts below are fixed English strings. Only the maximum
        // label is later replaced by translated text in cmbDocCreationActionPerformed.
        setBorder(BorderFactory.createTitledBorder(BorderFactory.createEtchedBorder(), "Batch creation options"));
        setLayout(new GridBagLayout());

        lblJob.setText("Use Job:");
        lblJob.setName("lblJob"); // NOI18N
        // Grid rows from top to bottom: 0 job, 1 status, 2 priority, 3 batch creation, 4 document
        // creation, 5 on-error label with Continue, 6 Abort, 7 maximum, 8 filler. Components are
        // added in a different order than their rows.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(lblJob, gridBagConstraints);

        cmbJob.setName("cmbJob"); // NOI18N
        cmbJob.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbJobActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(cmbJob, gridBagConstraints);

        lblStatus.setText("Status:");
        lblStatus.setName("lblStatus"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(lblStatus, gridBagConstraints);

        cmbStatus.setName("cmbStatus"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(cmbStatus, gridBagConstraints);

        lblPriority.setText("Priority:");
        lblPriority.setName("lblPriority"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(lblPriority, gridBagConstraints);

        spnPriority.setMinimumSize(new Dimension(50, 20));
        spnPriority.setName("spnPriority"); // NOI18N
        spnPriority.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(spnPriority, gridBagConstraints);

        lblBatchCreation.setText("Batch creation method:");
        lblBatchCreation.setName("lblBatchCreation"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(lblBatchCreation, gridBagConstraints);

        cmbBatchCreation.setName("cmbBatchCreation"); // NOI18N
        cmbBatchCreation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbBatchCreationActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(cmbBatchCreation, gridBagConstraints);

        lblDocCreation.setText("Document creation method:");
        lblDocCreation.setName("lblDocCreation"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(lblDocCreation, gridBagConstraints);

        cmbDocCreation.setName("cmbDocCreation"); // NOI18N
        cmbDocCreation.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmbDocCreationActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        // REMAINDER makes the document creation combo fill every column to the right of column 1.
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        add(cmbDocCreation, gridBagConstraints);

        lblMaxFilesOrDocsPerBatch.setText("Max files per batch:");
        lblMaxFilesOrDocsPerBatch.setName("lblMaxFilesOrDocsPerBatch"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        // Placed in row 7, below both on-error rows, even though it is added before them.
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 10, 0);
        add(lblMaxFilesOrDocsPerBatch, gridBagConstraints);

        filler1.setName("filler1"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        // The only component with vertical weight, so it takes all extra height and keeps the rows
        // above packed at the top.
        gridBagConstraints.weighty = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(filler1, gridBagConstraints);

        spnMaxFilesOrDocsPerBatch.setMinimumSize(new Dimension(50, 20));
        spnMaxFilesOrDocsPerBatch.setName("spnMaxFilesOrDocsPerBatch"); // NOI18N
        spnMaxFilesOrDocsPerBatch.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 10, 10);
        add(spnMaxFilesOrDocsPerBatch, gridBagConstraints);

        lblOnFileError.setText("If a file cannot be imported:");
        lblOnFileError.setName("lblOnFileError"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(lblOnFileError, gridBagConstraints);

        buttonGroup1.add(radOnErrorContinue);
        // Continue is the default choice before any configuration is loaded.
        radOnErrorContinue.setSelected(true);
        radOnErrorContinue.setText("Continue batch creation with successful files");
        radOnErrorContinue.setName("radOnErrorContinue"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        add(radOnErrorContinue, gridBagConstraints);

        buttonGroup1.add(radOnErrorAbort);
        radOnErrorAbort.setText("Abort batch creation");
        radOnErrorAbort.setName("radOnErrorAbort"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        // No top inset, so Abort sits directly under Continue as part of the same on-error choice.
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        add(radOnErrorAbort, gridBagConstraints);
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Runs when the job selection changes and loads that job's defaults. It returns early on a
     * null selection, so clearing the job keeps the current priority and statuses.
     */
    private void cmbJobActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbJobActionPerformed
        JobInfo job = (JobInfo) cmbJob.getSelectedItem();
        if (job == null) {
            return;
        }
        // Overwrites any priority typed earlier with the selected job's default.
        spnPriority.setValue(job.getDefaultBatchPriority());

        // Clears the statuses first. A job without a status list (null) then leaves the combo
        // empty, and saveConfiguration stores a null status.
        cmbStatus.removeAllItems();
        List<String> statuses = job.getBatchStatuses();
        if (statuses != null) {
            // Logs the number of statuses and the default for debugging. It reads the list again
            // through the getter instead of using the local variable.
            logger.debug(String.format("Job %s with %d statuses and default=%s", job.getName(), job.getBatchStatuses().size(), job.getDefaultBatchStatus()));
            for (String s : statuses) {
                cmbStatus.addItem(s);
            }
            // Selects the job's default status among the statuses just added.
            cmbStatus.setSelectedItem(job.getDefaultBatchStatus());
        }
    }//GEN-LAST:event_cmbJobActionPerformed

    /**
     * Changes the maximum label to match the document creation method. With
     * OneForEverySubDirectory the limit is labelled as documents per batch; every other method
     * labels it as files per batch. Label and tooltip text come from translated message keys.
     */
    private void cmbDocCreationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbDocCreationActionPerformed
        FileSystemDocumentSourceConfiguration.DocumentCreationMethod dcm = (FileSystemDocumentSourceConfiguration.DocumentCreationMethod) cmbDocCreation.getSelectedItem();
        if (dcm == null) {
            return;
        }
        // Uses equals on the enum constant, so a null selection must be excluded first, which the
        // early return does.
        if (dcm.equals(FileSystemDocumentSourceConfiguration.DocumentCreationMethod.OneForEverySubDirectory)) {
            lblMaxFilesOrDocsPerBatch.setText(getTransMsg("__lbl_maxDocsPerBatch"));
            lblMaxFilesOrDocsPerBatch.setToolTipText(getTransMsg("__lbl_maxDocsPerBatchToolTip"));
        } else {
            lblMaxFilesOrDocsPerBatch.setText(getTransMsg("__lbl_maxFilesPerBatch"));
            lblMaxFilesOrDocsPerBatch.setToolTipText(getTransMsg("__lbl_maxFilesPerBatchToolTip"));
        }
    }//GEN-LAST:event_cmbDocCreationActionPerformed

    /**
     * Ties the error choice to the batch creation method. With OneWithAllContents, Abort is
     * disabled and Continue is forced on; any other method enables Abort again.
     */
    private void cmbBatchCreationActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmbBatchCreationActionPerformed
        // Compares references, which works because enum constants are singletons. Items from the
        // email enum never match, so for email sources the else branch always runs.
        if (cmbBatchCreation.getSelectedItem() == FileSystemDocumentSourceConfiguration.BatchCreationMethod.OneWithAllContents) {
            radOnErrorAbort.setEnabled(false);
            // Forces Continue so that a disabled Abort can never be the selected button.
            radOnErrorContinue.setSelected(true);
        } else {
            // Enables Abort without changing which button is selected.
            radOnErrorAbort.setEnabled(true);
        }
    }//GEN-LAST:event_cmbBatchCreationActionPerformed
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup buttonGroup1;
    private ITComboBox cmbBatchCreation;
    private ITComboBox cmbDocCreation;
    private ITComboBox cmbJob;
    private ITComboBox cmbStatus;
    private Box.Filler filler1;
    private JLabel lblBatchCreation;
    private JLabel lblDocCreation;
    private JLabel lblJob;
    private JLabel lblMaxFilesOrDocsPerBatch;
    private JLabel lblOnFileError;
    private JLabel lblPriority;
    private JLabel lblStatus;
    private JRadioButton radOnErrorAbort;
    private JRadioButton radOnErrorContinue;
    /**
     * Maximum files or documents per batch. Its model is replaced in the constructor with a
     * non-negative one.
     */
    private JSpinner spnMaxFilesOrDocsPerBatch;
    /**
     * Keeps the default JSpinner number model, so priority has no bounds.
     */
    private JSpinner spnPriority;
    // End of variables declaration//GEN-END:variables
}
