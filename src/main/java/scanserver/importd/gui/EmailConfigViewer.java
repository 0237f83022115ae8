/*
 * Swing dialog that edits an EmailSourceConfiguration for a mail import source: name, server URL,
 * credentials, watch folder, poll period and inline-image option, plus the embedded batch-option
 * and post-processing panels. The URL text decides the mode. The exact Office 365 URL switches to
 * Microsoft Graph app credentials, tested by loading an external class reflectively. http and
 * https go through Exchange Web Services, and imap, imaps, pop3 and pop3s go through JavaMail.
 * setConfiguration must be given a non-null configuration before OK is pressed, because OK clones
 * it: the fields are written into the clone and checked against the server, and only then written
 * into the original, with the shared holder set to true. One Exchange service or JavaMail store is
 * cached in fields during a test and closed afterwards and on dispose.
 */
package scanserver.importd.gui;

import com.miriria.importd.sources.DocumentSourceConfiguration;

import java.awt.ComponentOrientation;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.lang.reflect.InvocationTargetException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;
import javax.mail.Store;
import javax.swing.ButtonGroup;
import javax.swing.GroupLayout;
import javax.swing.GroupLayout.Alignment;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.LayoutStyle.ComponentPlacement;
import javax.swing.SwingConstants;
import javax.swing.WindowConstants;

import microsoft.exchange.webservices.data.core.ExchangeService;
import microsoft.exchange.webservices.data.core.enumeration.property.WellKnownFolderName;
import microsoft.exchange.webservices.data.core.service.folder.Folder;

import org.apache.log4j.Logger;

import scanclient.comm.JobInfo;
import scanclient.util.Holder;

import daltetec.classloader.CustomClassLoaderUtils;
import daltetec.gui.GuiConfig;
import daltetec.gui.components.DialogEx;
import daltetec.gui.utils.SwingUtils;

import scanserver.importd.sources.EmailSource;
import scanserver.importd.sources.EmailSourceConfiguration;
import scanserver.importd.sources.ExchangeEmailSource;
import scanserver.importd.sources.ExtLibLoader;
import scanserver.importd.sources.JavamailSource;

/**
 * Email DocumentSource configuration viewer.
 */
public class EmailConfigViewer extends DialogEx {
    /**
     * Records connection, folder and autodiscovery failures, which the dialogs only summarize or,
     * when error dialogs are suppressed, do not show at all.
     */
    private static final Logger logger = Logger.getLogger(EmailConfigViewer.class);

    /**
     * Result flag shared with the caller; set to true only in cmdOKActionPerformed, after every
     * check passed and the original configuration was updated. Cancel or closing the window leaves
     * it as it was.
     */
    private final Holder<Boolean> okHolder;
    /**
     * Private list of jobs handed to the batch options panel; never null after construction.
     */
    private List<JobInfo> allJobs = null;
    private ImportConfigurationsPanel configsPanel = null;
    /**
     * Object the dialog edits; its fields change only through the last saveConfiguration call in
     * cmdOKActionPerformed, so a cancel or a failed validation leaves it untouched.
     */
    private EmailSourceConfiguration originalConfiguration = null;
    /**
     * Created lazily by getExchangeService from the field values at that moment and reused until
     * closeConnection clears it; without that reset a later test would keep using old credentials.
     */
    private ExchangeService exchangeService = null;
    /**
     * JavaMail counterpart of exchangeService, with the same lazy creation and reset by
     * closeConnection.
     */
    private Store store = null;

    /**
     * Creates new form EmailConfigViewer
     */
    public EmailConfigViewer(Window parent, boolean modal,
            List<JobInfo> jobs, ImportConfigurationsPanel configsPanel,
            Holder<Boolean> okHolder) {
        super(parent, true);
        // The list is copied into a new ArrayList, so later changes to the caller's list do not
        // reach the dialog; a null argument becomes an empty list.
        this.allJobs = (jobs != null) ? new ArrayList<>(jobs) : new ArrayList<>();
        this.configsPanel = configsPanel;
        this.okHolder = okHolder;

        // Components must exist before translate and the setup lines below touch them.
        initComponents();

        translate();

        // Pressing Enter in any field of the dialog triggers OK and therefore the full validation.
        getRootPane().setDefaultButton(cmdOK);

        // No action listener is attached to this button, so it is hidden and watch folder names
        // are typed in by hand.
        cmdWatchFolderBrowse.setVisible(false);
        pnlBatchOptions.init(this.allJobs);

        // Folder names for post-processing are mail server folders, so the panel's local directory
        // browse buttons are hidden as well.
        pnlPostProcess.getSuccesDirBrowseButton().setVisible(false);
        pnlPostProcess.getFailureDirBrowseButton().setVisible(false);
    }

    @Override
    public void translate() {
        super.translate();
        // A popup menu is not a child of the dialog in the component tree, so its menu items are
        // not reached by the dialog's own translation and are translated explicitly.
        GuiConfig.translate(popupTemplates, getTransSectionName(), null);
        this.pnlBatchOptions.translate();
        // The shared post-process panel receives email-specific wording for its move and delete
        // actions.
        this.pnlPostProcess.translate(
                getTransMsg("__rc_moveEmails"),
                getTransMsg("__rc_deleteEmails"));
    }

    @Override
    public void applyComponentOrientation(ComponentOrientation o) {
        super.applyComponentOrientation(o);
        // Same reason as in translate: the popup is outside the dialog's component tree and would
        // otherwise keep the old orientation.
        this.popupTemplates.applyComponentOrientation(o);
    }

    @Override
    public void dispose() {
        // Cached connections are closed before the window goes away; OK, Cancel and the window
        // close button (DISPOSE_ON_CLOSE) all end here.
        closeConnection();
        super.dispose();
    }

    /**
     * Exact match after trimming surrounding spaces. The URL inserted by the Office 365 template
     * matches, but the same host typed without the final slash or with a path does not, and then
     * takes the https branch, that is Exchange.
     */
    private boolean isOffice365(){
        return txtUrl.getText().trim().equals("https://outlook.office365.com/");
    }

    /**
     * Shows either the three Graph credential rows or the password row plus the two blank labels,
     * never both sets at once.
     */
    private void updateFieldsForOffice365(boolean flgIsOffice365){
        lblAppId.setVisible(flgIsOffice365);
        txtAppId.setVisible(flgIsOffice365);
        lblActDirId.setVisible(flgIsOffice365);
        txtActDirId.setVisible(flgIsOffice365);
        lblAppSecret.setVisible(flgIsOffice365);
        txtAppSecret.setVisible(flgIsOffice365);
        lblPassword.setVisible(!flgIsOffice365);
        txtPassword.setVisible(!flgIsOffice365);
        lblJnk1.setVisible(!flgIsOffice365);
        lblJnk2.setVisible(!flgIsOffice365);
    }

    /**
     * The App Id label's visibility serves as the currently shown mode, so components are only
     * toggled when the mode really changes; this runs on every keystroke in the URL field.
     */
    private void updateFieldsForOffice365(){
        final boolean oldState = lblAppId.isVisible();
        final boolean flgIsOffice365 = isOffice365();
        if (flgIsOffice365 != oldState){
            updateFieldsForOffice365(flgIsOffice365);
        }
    }

    /**
     * Loads every field from the configuration and remembers it as the object OK will update. A
     * null configuration is remembered and leaves the fields as they are.
     */
    public void setConfiguration(EmailSourceConfiguration config) {
        this.originalConfiguration = config;
        if (config == null) {
            return;
        }

        this.txtName.setText(config.getName());
        this.txtDesc.setText(config.getDescription());
        this.txtUrl.setText(config.getUrl());
        this.txtUsername.setText(config.getUsername());
        // The stored password doubles as the Graph app secret (see saveConfiguration), so the same
        // value is loaded into both password fields.
        this.txtPassword.setText(config.getPassword());
        this.txtWatchFolder.setText(config.getWatchFolderName());
        this.spnWatchPeriod.setValue(config.getPollPeriodSec());
        this.chkDiscardInline.setSelected(config.isDiscardInlineImages());
        txtAppId.setText(config.getGraphAppId());
        txtActDirId.setText(config.getGraphDirectoryId());
        txtAppSecret.setText(config.getPassword());

        this.pnlBatchOptions.setConfiguration(config);
        this.pnlPostProcess.setConfiguration(config);

        // After initComponents every row is visible. Forcing the non-Office 365 state first lets
        // urlChanged switch to the Graph rows only when the URL matches. Without it, an Office 365
        // URL would leave the password row visible too, because the no-argument update would see
        // visible Graph rows and detect no change.
        updateFieldsForOffice365(false);
        urlChanged();
    }

    /**
     * Three stages, each showing its own message and focusing the URL field: empty after trimming,
     * not parseable or lacking a scheme, and a scheme rejected by
     * EmailSourceConfiguration.isProtocolSupported. A bare host name, for example, parses as a URI
     * but has no scheme, so it gets the invalid-URL message.
     */
    private boolean checkURL() {
        String urlStr = this.txtUrl.getText();
        if (urlStr != null) {
            urlStr = urlStr.trim();
        }

        if ((urlStr == null) || urlStr.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyUrl"));
            this.txtUrl.requestFocus();
            return false;
        }

        URI url = null;
        String protocol = null;

        try {
            url = new URI(urlStr);
            protocol = url.getScheme();
            if (protocol == null) {
                // Raised by hand so that a missing scheme shares the catch block and the
                // invalid-URL message with real parse errors.
                throw new URISyntaxException(urlStr, "No protocol specified");
            }
        } catch (URISyntaxException ex) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_invalidUrl", urlStr));
            this.txtUrl.requestFocus();
            return false;
        }

        if (!EmailSourceConfiguration.isProtocolSupported(protocol)) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_protocolNotSupported", protocol));
            this.txtUrl.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * checkUsername and the similar checks below share one pattern: read the value through its
     * getter, and when it is null or empty show a translated message, focus the field and return
     * false.
     */
    private boolean checkUsername(){
        String username = getUsername();
        if ((username == null) || username.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyUsername"));
            this.txtUsername.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Used only outside Office 365 mode; in that mode the app secret takes the password's place.
     */
    private boolean checkPassword(){
        String password = getPassword();
        if ((password == null) || password.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyPassword"));
            this.txtPassword.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * Graph-only check, together with checkActDirId and checkAppSecret.
     */
    private boolean checkAppId(){
        final String appId = getAppId();
        if ((appId == null) || appId.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyAppId"));
            this.txtAppId.requestFocus();
            return false;
        }

        return true;
    }

    private boolean checkActDirId(){
        final String actDirId = getActDirId();
        if ((actDirId == null) || actDirId.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyActDirId"));
            this.txtActDirId.requestFocus();
            return false;
        }

        return true;
    }

    private boolean checkAppSecret(){
        final String appSecret = getAppSecret();
        if ((appSecret == null) || appSecret.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyAppSecret"));
            this.txtAppSecret.requestFocus();
            return false;
        }

        return true;
    }

    /**
     * With allowEmpty an empty name passes before any other test, even for POP. Otherwise POP
     * accepts only a name equal to inbox ignoring case, so INBOX passes and Archive is rejected,
     * and other protocols accept any non-empty name.
     */
    private boolean checkWatchFolder(boolean allowEmpty){
        String watchFolderName = getWatchFolderName();
        if (allowEmpty && ((watchFolderName == null) || watchFolderName.isEmpty())) {
            return true;
        }

        // For POP an empty name also fails here, with the POP message rather than the empty-folder
        // message.
        if (isPOP() && !("inbox".equalsIgnoreCase(watchFolderName))) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_watchFolderForPOP"));
            this.txtWatchFolder.requestFocus();
            return false;
        }

        if ((watchFolderName == null) || watchFolderName.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_emptyWatchFolder"));
            this.txtWatchFolder.requestFocus();
            return false;
        }
        return true;
    }

    /**
     * Local checks in fixed order, stopping at the first failure: name, URL, username, the
     * credentials of the current mode, a non-empty watch folder, poll period, batch options,
     * post-process folder names and the post-process panel's own check. Nothing here contacts the
     * server.
     */
    private boolean checkDialog() {
        String name = this.txtName.getText();
        if (name != null) {
            name = name.trim();
        }
        // The empty-name message comes from the global message section, not from this dialog's own
        // translations.
        if ((name == null) || name.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    GuiConfig.getTransMsg("__rc_emptyName", "Global.Messages"));
            this.txtName.requestFocus();
            return false;
        }

        if (!checkURL()) {
            return false;
        }
        if (!checkUsername()) {
            return false;
        }
        if (isOffice365()){
            if (!checkAppId()) {
                return false;
            }
            if (!checkActDirId()) {
                return false;
            }
            if (!checkAppSecret()) {
                return false;
            }
        } else {
            if (!checkPassword()) {
                return false;
            }
        }
        if (!checkWatchFolder(false)) {
            return false;
        }
        // No model is set on the spinner, so it uses the default number model and its value is an
        // Integer. For example 0 or 90000 is rejected with the range message, which receives the
        // bounds 1 and 86400 as arguments.
        final int period = (Integer) this.spnWatchPeriod.getValue();
        if ((period < 1) || (period > 86400)) {
            JOptionPane.showMessageDialog(this,
                    GuiConfig.getTransMsg("__rc_watchPeriodRangeError", "Global.Messages", 1, 86400));
            this.spnWatchPeriod.requestFocus();
            return false;
        }

        if (!this.pnlBatchOptions.checkPanel()) {
            return false;
        }

        // Post-process folder names are checked between the batch panel's check and the
        // post-process panel's own check.
        if (!checkPostProcessOptions()) {
            return false;
        }
        if (!this.pnlPostProcess.checkPanel()) {
            return false;
        }

        return true;
    }

    /**
     * Only the MoveToDirectory action needs a target folder name; the other actions pass. Whether
     * the folders exist is checked later against the server in
     * validateDocumentSourceConfiguration.
     */
    private boolean checkPostProcessOptions() {
        if (this.pnlPostProcess.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            final String successFolder = this.pnlPostProcess.getSuccessDir();
            if (successFolder.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        getTransMsg("__rc_successDirEmpty"));
                this.pnlPostProcess.getSuccessDirTextField().requestFocus();
                return false;
            }
        }

        if (this.pnlPostProcess.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            final String failureFolder = this.pnlPostProcess.getFailureDir();
            if (failureFolder.isEmpty()) {
                JOptionPane.showMessageDialog(this,
                        getTransMsg("__rc_failureDirEmpty"));
                this.pnlPostProcess.getFailureDirTextField().requestFocus();
                return false;
            }
        }

        return true;
    }

    /**
     * Copies the dialog state into the given object. OK calls it first on the clone and then on
     * the original, so both receive the same values. Office 365 mode stores the app secret through
     * setPassword and updates both Graph ids. The other mode stores the password and leaves the
     * Graph ids as they were.
     */
    private void saveConfiguration(EmailSourceConfiguration config) {
        String name = this.txtName.getText();
        if (name != null) {
            name = name.trim();
        }
        config.setName(name);
        config.setDescription(this.txtDesc.getText());
        String url = this.txtUrl.getText();
        if (url != null) {
            url = url.trim();
        }
        config.setUrl(url);
        if (isOffice365()){
            config.setGraphAppId(getAppId());
            config.setGraphDirectoryId(getActDirId());
            config.setPassword(getAppSecret());
        } else {
            config.setPassword(getPassword());
        }
        // The username is stored in both modes; for Graph it is passed to testSettings together
        // with the app credentials.
        config.setUsername(getUsername());
        config.setWatchFolderName(getWatchFolderName());
        config.setPollPeriodSec((Integer) this.spnWatchPeriod.getValue());
        config.setDiscardInlineImages(this.chkDiscardInline.isSelected());

        this.pnlBatchOptions.saveConfiguration(config);

        this.pnlPostProcess.saveConfiguration(config);
    }

    /**
     * Graph folders cannot be looked up here, so the names are compared ignoring case: watch
     * against success, watch against failure, and success against failure. A watch folder Inbox
     * with a success folder INBOX is therefore rejected. The remote testSettings call then checks
     * that the folders exist, and if it fails the user may still choose to save.
     */
    private boolean validateConfigGraph(EmailSourceConfiguration config) {
        final String watchFolder = getWatchFolderName();

        // Stays null unless the action is MoveToDirectory, so the pairwise check and the remote
        // call only see folders that are actually used.
        String successFolder = null;
        if (config.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            successFolder = config.getSuccessMoveToFolder();
            if (watchFolder.equalsIgnoreCase(successFolder)) {
                JOptionPane.showMessageDialog(this,
                        getTransMsg("__rc_successDirEqualsWatch"));
                this.pnlPostProcess.getSuccessDirTextField().requestFocus();
                return false;
            }
        }

        String failureFolder = null;
        if (config.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
            failureFolder = config.getFailureMoveToFolder();
            if (watchFolder.equalsIgnoreCase(failureFolder)) {
                JOptionPane.showMessageDialog(this,
                        getTransMsg("__rc_failureDirEqualsWatch"));
                this.pnlPostProcess.getFailureDirTextField().requestFocus();
                return false;
            }
        }

        if ((successFolder != null) && (failureFolder != null)) {
            if (successFolder.equalsIgnoreCase(failureFolder)) {
                JOptionPane.showMessageDialog(this,
                        getTransMsg("__rc_successDirEqualsFailure"));
                this.pnlPostProcess.getFailureDirTextField().requestFocus();
                return false;
            }
        }

        boolean okConnect;
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            // The error dialog is suppressed here because the yes/no question below takes its
            // place.
            okConnect = testConnectionGraph( successFolder, failureFolder, false);
        } finally {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }
        if (!okConnect){
            final int rc = JOptionPane.showConfirmDialog(this,
                    getTransMsg("__rc_connectionErrorSaveConfig"),
                    GuiConfig.getTransMsg("__rc_warntitle", "Global.Messages"),
                    JOptionPane.YES_NO_OPTION);
            if (rc != JOptionPane.YES_OPTION) {
                return false;
            }
        }

        return true;
    }

    /**
     * Mail server mode: tests the connection without an error dialog and asks whether to save
     * anyway if it fails. If the connection works, it resolves the watch, success and failure
     * folders on the server and rejects a missing folder or any two that
     * EmailSource.foldersAreEqual reports as the same. Office 365 mode goes through
     * validateConfigGraph instead. Both paths end with configsPanel.validateConfiguration.
     */
    private boolean validateDocumentSourceConfiguration(EmailSourceConfiguration config) {
        if (!isOffice365()) {
            try {
                setCursor(new Cursor(Cursor.WAIT_CURSOR));
                boolean okConnect = testConnection(false);
                if (!okConnect){
                    final int rc = JOptionPane.showConfirmDialog(this,
                            getTransMsg("__rc_connectionErrorSaveConfig"),
                            GuiConfig.getTransMsg("__rc_warntitle", "Global.Messages"),
                            JOptionPane.YES_NO_OPTION);
                    if (rc != JOptionPane.YES_OPTION) {
                        return false;
                    }
                }
                // When the user saves despite a failed connection, all folder checks are skipped.
                if (okConnect) {
                    final Object watchFolder = getFolder(config.getWatchFolderName());
                    if (watchFolder == null) {
                        // The cursor is reset before each message so the dialog does not show
                        // while the wait cursor is active.
                        setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                        JOptionPane.showMessageDialog(this,
                                getTransMsg("__rc_watchFolderNotValid", config.getWatchFolderName()));
                        this.txtWatchFolder.requestFocus();
                        return false;
                    }

                    Object successFolder = null;
                    if (config.getSuccessAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
                        final String moveDirName = config.getSuccessMoveToFolder();
                        successFolder = getFolder(moveDirName);
                        if (successFolder == null) {
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            JOptionPane.showMessageDialog(this,
                                    getTransMsg("__rc_dirNotValid", moveDirName));
                            this.pnlPostProcess.getSuccessDirTextField().requestFocus();
                            return false;
                        }
                        // Folders are compared as server objects rather than by name, so the same
                        // folder reached under two different names is still caught, provided
                        // foldersAreEqual treats them as equal.
                        if (EmailSource.foldersAreEqual(successFolder, watchFolder)){
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            JOptionPane.showMessageDialog(this,
                                    getTransMsg("__rc_successDirEqualsWatch"));
                            this.pnlPostProcess.getSuccessDirTextField().requestFocus();
                            return false;
                        }
                    }

                    Object failureFolder = null;
                    if (config.getFailureAction() == DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory) {
                        final String moveDirName = config.getFailureMoveToFolder();
                        failureFolder = getFolder(moveDirName);
                        if (failureFolder == null) {
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            JOptionPane.showMessageDialog(this,
                                    getTransMsg("__rc_dirNotValid", moveDirName));
                            this.pnlPostProcess.getFailureDirTextField().requestFocus();
                            return false;
                        }
                        if (EmailSource.foldersAreEqual(failureFolder, watchFolder)){
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            JOptionPane.showMessageDialog(this,
                                    getTransMsg("__rc_failureDirEqualsWatch"));
                            this.pnlPostProcess.getFailureDirTextField().requestFocus();
                            return false;
                        }
                    }

                    if ((successFolder != null) && (failureFolder != null)) {
                        if (EmailSource.foldersAreEqual(successFolder, failureFolder)) {
                            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
                            JOptionPane.showMessageDialog(this,
                                    getTransMsg("__rc_successDirEqualsFailure"));
                            this.pnlPostProcess.getFailureDirTextField().requestFocus();
                            return false;
                        }
                    }
                }
            } finally {
                // Runs on every return path, including the early returns above, so no cached
                // connection or wait cursor outlives the validation.
                closeConnection();
                setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            }
        } else {
            if(!validateConfigGraph(config)){
                return false;
            }
        }

        if (!this.configsPanel.validateConfiguration(config)) {
            return false;
        }

        return true;
    }

    /**
     * Trims before parsing. isPOP runs on every keystroke before any validation, so it catches the
     * URISyntaxException; the connection and folder paths run only after checkURL has passed.
     */
    private URI getServerURL() throws URISyntaxException {
        final String url = this.txtUrl.getText();
        return url != null ? new URI(url.trim()) : null;
    }

    private String getUsername() {
        String username = this.txtUsername.getText();
        return username != null ? username.trim() : null;
    }

    /**
     * Unlike the text fields, the password is not trimmed, so leading and trailing spaces are
     * kept.
     */
    private String getPassword() {
        final char[] pass = this.txtPassword.getPassword();
        return pass != null ? new String(pass) : null;
    }

    private String getAppId(){
        final String appId = this.txtAppId.getText();
        return appId != null ? appId.trim() : null;
    }

    private String getActDirId(){
        final String actDirId = this.txtActDirId.getText();
        return actDirId != null ? actDirId.trim() : null;
    }

    /**
     * Untrimmed like getPassword, since a secret may legitimately contain spaces.
     */
    private String getAppSecret(){
        final char[] pass = this.txtAppSecret.getPassword();
        return pass != null ? new String(pass) : null;
    }

    private String getWatchFolderName() {
        String watchFolderName = this.txtWatchFolder.getText();
        return watchFolderName != null ? watchFolderName.trim() : null;
    }

    /**
     * Built once from the URL, username and password current at the first call; edits made
     * afterwards have no effect until closeConnection clears the cache.
     */
    private ExchangeService getExchangeService() throws URISyntaxException {
        if (this.exchangeService == null) {
            this.exchangeService = ExchangeEmailSource.getExchangeService(
                    getServerURL(), getUsername(), getPassword());
        }
        return this.exchangeService;
    }

    /**
     * Same caching rule as getExchangeService. URI.toString returns the trimmed URL text.
     */
    private Store getStore() throws URISyntaxException, MessagingException {
        if (this.store == null) {
            this.store = JavamailSource.getStore(
                    getServerURL().toString(), getUsername(), getPassword());
        }
        return this.store;
    }

    /**
     * Does nothing for connections that were never opened. Errors while closing the store are
     * ignored, and both fields are set to null either way, so the next getter opens a new
     * connection.
     */
    private void closeConnection() {
        if (this.exchangeService != null) {
            this.exchangeService.close();
        }
        this.exchangeService = null;

        try {
            if (this.store != null) {
                this.store.close();
            }
        } catch (MessagingException ex) {
        }
        this.store = null;
    }

    /**
     * Returns a protocol-specific folder object or null. Null covers a missing folder, a failed
     * connection, Office 365 mode and an unrecognized scheme, and callers treat all of these as an
     * invalid folder. The result type differs between Exchange and JavaMail, so it is returned as
     * Object and compared only through EmailSource.foldersAreEqual.
     */
    private Object getFolder(String folderName) {
        if (isOffice365()) {
            return null;
        }

        try {
            final String protocol = EmailSourceConfiguration.getProtocol(
                    getServerURL().toString());

            if ("http".equals(protocol) || "https".equals(protocol)) {
                return getFolderExchange(folderName);
            } else if ("imap".equals(protocol) || "imaps".equals(protocol)
                    || "pop3".equals(protocol) || "pop3s".equals(protocol)) {
                return getFolderJavamail(folderName);
            } else {
                return null;
            }
        } catch (URISyntaxException ex) {
            // The URL has already passed checkURL on every path that reaches here, so a parse
            // failure is rethrown unchecked instead of being turned into a message.
            throw new RuntimeException(ex);
        }
    }

    /**
     * A folder that is not found becomes an exception so that it follows the same path as
     * connection errors: it is logged with the folder name and collapsed to null.
     */
    private Folder getFolderExchange(String folderName) {
        try {
            final ExchangeService svc = getExchangeService();
            final Folder folder = ExchangeEmailSource.getFolderByName(svc, folderName);
            if (folder == null) {
                throw new Exception("Folder not found");
            }
            return folder;
        } catch (Exception ex) {
            logger.error(String.format("Failed to validate folder [%s]: %s", folderName, ex));
            return null;
        }
    }

    /**
     * The JavaMail Folder is written with its full name because the unqualified Folder refers to
     * the imported Exchange class.
     */
    private javax.mail.Folder getFolderJavamail(String folderName) {
        try {
            final Store st = getStore();
            final javax.mail.Folder folder = JavamailSource.getFolderByName(st, folderName);
            if (folder == null) {
                throw new Exception("Folder not found");
            }
            return folder;
        } catch (Exception ex) {
            logger.error(String.format("Failed to validate folder [%s]: %s", folderName, ex));
            return null;
        }
    }

    /**
     * Dispatches by mode and scheme the same way getFolder does. In Office 365 mode no success or
     * failure folder is passed, so only the login and the watch folder are checked remotely. An
     * unrecognized scheme returns false without showing any dialog.
     */
    private boolean testConnection( boolean showErrorDialog) {
        if (isOffice365()) {
            return testConnectionGraph(null, null, showErrorDialog);
        } else {
            try {
                final String protocol = EmailSourceConfiguration.getProtocol(getServerURL().toString());

                if ("http".equals(protocol) || "https".equals(protocol)) {
                    return testConnectionExchange(showErrorDialog);
                } else if ("imap".equals(protocol) || "imaps".equals(protocol) || "pop3".equals(protocol) || "pop3s".equals(protocol)) {
                    return testConnectionJavamail(showErrorDialog);
                } else {
                    return false;
                }
            } catch (URISyntaxException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    /**
     * Loads the Graph source class by name through ExtLibLoader's custom class loaders and calls
     * its static testSettings method with seven strings: app id, directory id, secret, username,
     * watch folder, and the success and failure folder names, which may be null. The call runs
     * with that class loader as the thread context loader. A normal return counts as success, and
     * any Throwable counts as failure.
     */
    private boolean testConnectionGraph(String successFolder, String failureFolder,
            boolean showErrorDialog) {

        try {
            final String className = "scanserver.importd.sources.GraphEmailSource";
            final Class<?> cls = CustomClassLoaderUtils.loadClass(ExtLibLoader.getCustomClassLoaders(), null, className);

            // The Graph source lives in an external library and is invoked reflectively
            CustomClassLoaderUtils.executeWithContextClassLoader(
                    cls.getClassLoader(),
                    () -> cls.getDeclaredMethod("testSettings",
                            String.class, String.class, String.class, String.class, String.class,
                            String.class, String.class).
                    invoke(null, getAppId(), getActDirId(), getAppSecret(),
                            getUsername(), getWatchFolderName(), successFolder, failureFolder));

            return true;

        } catch (final Throwable ex0) {
            // Reflective calls wrap the real error in an InvocationTargetException; unwrapping
            // lets the original message choose the dialog text and appear in the log.
            Throwable ex = ex0;
            if (ex instanceof InvocationTargetException){
                ex = ((InvocationTargetException) ex0).getTargetException();
            }
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            logger.error(String.format("MS Graph error: %s", ex));
            if (showErrorDialog) {
                // Known messages from testSettings select specific translation keys; for example,
                // the message Unknown watch folder selects __rc_unknownWatchFolder. Any other
                // message keeps the generic Graph error key.
                String errMsg = "__rc_connectionGraphError";
                final String exMsg = ex.getMessage();
                if ("Unknown email".equals(exMsg)){
                    errMsg = "__rc_unknownEmail";
                } else if ("Unknown watch folder".equals(exMsg)){
                    errMsg = "__rc_unknownWatchFolder";
                } else if ("Unknown success folder".equals(exMsg)){
                    errMsg = "__rc_unknownSuccessFolder";
                } else if ("Unknown failure folder".equals(exMsg)){
                    errMsg = "__rc_unknownFailureFolder";
                }

                ErrorHandler.handleError(this, getTransMsg(errMsg), ex);
            }
            return false;
        }
    }

    /**
     * Binding the mailbox root folder makes the service send a real request, so a wrong URL or
     * wrong credentials show up here and not only at the first folder lookup.
     */
    private boolean testConnectionExchange(boolean showErrorDialog) {
        try {
            final ExchangeService svc = getExchangeService();

            Folder f = Folder.bind(svc, WellKnownFolderName.MsgFolderRoot);
            if (f == null) {
                throw new Exception("Failed to find MsgFolderRoot");
            }

            return true;
        } catch (Exception ex) {
            // Resets the cursor before a possible error dialog; callers reset it again in their
            // finally blocks.
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            logger.error(String.format("Failed to connect: %s", ex));
            if (showErrorDialog) {
                ErrorHandler.handleError(this, getTransMsg("__rc_connectionError"), ex);
            }
            return false;
        }
    }

    /**
     * Success means only that getStore returned without throwing. The store stays cached, so
     * folder lookups made right after the test reuse the same connection.
     */
    private boolean testConnectionJavamail(boolean showErrorDialog) {
        try {
            getStore();
            return true;
        } catch (Exception ex) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            logger.error(String.format("Failed to connect: %s", ex));
            if (showErrorDialog) {
                ErrorHandler.handleError(this, getTransMsg("__rc_connectionError"), ex);
            }
            return false;
        }
    }

    /**
     * Runs on every URL keystroke, so an unparseable URL simply counts as not POP instead of
     * raising an error.
     */
    private boolean isPOP() {
        try {
            final String protocol = EmailSourceConfiguration.getProtocol(
                    getServerURL().toString());
            return (protocol != null) && (protocol.equals("pop3") || protocol.equals("pop3s"));
        } catch (URISyntaxException ex) {
            return false;
        }
    }

    /**
     * Must follow every change to the URL text, including the template menu, autodiscovery and
     * setConfiguration, because setText does not fire the key listeners. For POP, which serves
     * only the inbox, the move-to-folder post-process action is disabled, in line with the inbox
     * rule in checkWatchFolder.
     */
    private void urlChanged() {
        updateFieldsForOffice365();

        logger.debug("url=" + this.txtUrl.getText());
        if (isPOP()) {
            this.pnlPostProcess.setPostProcessItemActionEnabled(DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory, false);
        } else {
            this.pnlPostProcess.setPostProcessItemActionEnabled(DocumentSourceConfiguration.PostProcessItemAction.MoveToDirectory, true);
        }
    }

    /**
     * This method is called from within the constructor to initialize the form.
     * WARNING: Do NOT modify this code. The content of this method is always
     * regenerated by the Form Editor.
     */
    private void initComponents() {

        popupTemplates = new JPopupMenu();
        mnuTplImap = new JMenuItem();
        mnuTplImaps = new JMenuItem();
        mnuTplPop = new JMenuItem();
        mnuTplPops = new JMenuItem();
        mnuTplOffice365 = new JMenuItem();
        mnuTplExchange = new JMenuItem();
        btnGrpInline = new ButtonGroup();
        cmdOK = new JButton();
        cmdCancel = new JButton();
        pnlGeneral = new JPanel();
        lblName = new JLabel();
        lblDesc = new JLabel();
        txtName = new JTextField();
        txtDesc = new JTextField();
        lblWatchPeriod = new JLabel();
        spnWatchPeriod = new JSpinner();
        lblWathPeriodUnit = new JLabel();
        lblUrl = new JLabel();
        lblUsername = new JLabel();
        txtUsername = new JTextField();
        lblPassword = new JLabel();
        txtPassword = new JPasswordField();
        lblWatchFolder = new JLabel();
        txtWatchFolder = new JTextField();
        cmdWatchFolderBrowse = new JButton();
        cmdTest = new JButton();
        pnlUrl = new JPanel();
        txtUrl = new JTextField();
        cmdTemplates = new JButton();
        cmdAutoDiscover = new JButton();
        lblEmailOptions = new JLabel();
        chkDiscardInline = new JCheckBox();
        lblAppId = new JLabel();
        lblActDirId = new JLabel();
        lblAppSecret = new JLabel();
        txtAppId = new JTextField();
        txtActDirId = new JTextField();
        txtAppSecret = new JPasswordField();
        lblJnk1 = new JLabel();
        lblJnk2 = new JLabel();
        pnlBatchOptions = new BatchOptionsPanel();
        pnlPostProcess = new DocumentSourcePostProcessPanel();

        popupTemplates.setName("popupTemplates"); // NOI18N

        // Each template item carries its URL pattern inside the small element of its HTML text;
        // mnuTplActionPerformed cuts it out from there, so this text format is part of the
        // behaviour and not only the display.
        mnuTplImap.setText("<html><b>IMAP</b><br><small>imap://&lt;host&gt;[:&lt;port:143&gt;]</small></html>");
        mnuTplImap.setName("mnuTplImap"); // NOI18N
        mnuTplImap.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuTplActionPerformed(evt);
            }
        });
        popupTemplates.add(mnuTplImap);

        mnuTplImaps.setText("<html><b>Secure IMAP</b><br><small>imaps://&lt;host&gt;[:&lt;port:993&gt;]</small></html>");
        mnuTplImaps.setName("mnuTplImaps"); // NOI18N
        mnuTplImaps.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuTplActionPerformed(evt);
            }
        });
        popupTemplates.add(mnuTplImaps);

        mnuTplPop.setText("<html><b>POP</b><br><small>pop3://&lt;host&gt;[:&lt;port:110&gt;]</small></html>");
        mnuTplPop.setName("mnuTplPop"); // NOI18N
        mnuTplPop.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuTplActionPerformed(evt);
            }
        });
        popupTemplates.add(mnuTplPop);

        mnuTplPops.setText("<html><b>Secure POP</b><br><small>pop3s://&lt;host&gt;[:&lt;port:995&gt;]</small></html>");
        mnuTplPops.setName("mnuTplPops"); // NOI18N
        mnuTplPops.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuTplActionPerformed(evt);
            }
        });
        popupTemplates.add(mnuTplPops);

        // The Office 365 pattern is exactly the string isOffice365 compares against, so choosing
        // this item switches the dialog into Graph mode.
        mnuTplOffice365.setText("<html><b>Microsoft Office 365</b><br><small>https://outlook.office365.com/</small></html>");
        mnuTplOffice365.setActionCommand("<html><b>Microsoft Office 365</b><br><small>https://outlook.office365.com/</small></html>");
        mnuTplOffice365.setName("mnuTplOffice365"); // NOI18N
        mnuTplOffice365.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuTplActionPerformed(evt);
            }
        });
        popupTemplates.add(mnuTplOffice365);

        mnuTplExchange.setText("<html><b>Exchange</b><br><small>https://&lt;host&gt;/ews/exchange.asmx</small></html>");
        mnuTplExchange.setName("mnuTplExchange"); // NOI18N
        mnuTplExchange.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                mnuTplActionPerformed(evt);
            }
        });
        popupTemplates.add(mnuTplExchange);

        // Closing the window disposes it, and the overridden dispose also closes any cached
        // connection.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cmdOK.setText("OK");
        cmdOK.setName("cmdOK"); // NOI18N
        cmdOK.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdOKActionPerformed(evt);
            }
        });

        cmdCancel.setText("Cancel");
        cmdCancel.setName("cmdCancel"); // NOI18N
        cmdCancel.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdCancelActionPerformed(evt);
            }
        });

        pnlGeneral.setName("pnlGeneral"); // NOI18N
        // Rows of pnlGeneral by gridy: 0 name, 1 description, 2 URL panel, 3 to 5 Graph
        // credentials, 6 username, 7 password, 8 watch folder, 9 poll period, 10 options, 11 and
        // 12 blank labels, 13 test button. Placement follows gridy, not the order of these
        // statements.
        pnlGeneral.setLayout(new GridBagLayout());

        lblName.setText("Name:");
        lblName.setName("lblName"); // NOI18N
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblName, gridBagConstraints);

        lblDesc.setText("Description:");
        lblDesc.setName("lblDesc"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblDesc, gridBagConstraints);

        txtName.setName("txtName"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtName, gridBagConstraints);

        txtDesc.setName("txtDesc"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtDesc, gridBagConstraints);

        lblWatchPeriod.setText("Watch period:");
        lblWatchPeriod.setName("lblWatchPeriod"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblWatchPeriod, gridBagConstraints);

        // No model is set on the spinner, so it keeps the default integer model that checkDialog
        // and saveConfiguration rely on when they cast its value.
        spnWatchPeriod.setMinimumSize(new Dimension(50, 20));
        spnWatchPeriod.setName("spnWatchPeriod"); // NOI18N
        spnWatchPeriod.setPreferredSize(new Dimension(50, 20));
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(spnWatchPeriod, gridBagConstraints);

        lblWathPeriodUnit.setText("seconds");
        lblWathPeriodUnit.setName("lblWathPeriodUnit"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 9;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 5, 0, 0);
        pnlGeneral.add(lblWathPeriodUnit, gridBagConstraints);

        lblUrl.setText("Server URL:");
        lblUrl.setName("lblUrl"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblUrl, gridBagConstraints);

        lblUsername.setText("Username:");
        lblUsername.setName("lblUsername"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblUsername, gridBagConstraints);

        txtUsername.setName("txtUsername"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 6;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtUsername, gridBagConstraints);

        lblPassword.setText("Password:");
        lblPassword.setName("lblPassword"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblPassword, gridBagConstraints);

        txtPassword.setName("txtPassword"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 7;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtPassword, gridBagConstraints);

        lblWatchFolder.setText("Watch folder:");
        lblWatchFolder.setName("lblWatchFolder"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblWatchFolder, gridBagConstraints);

        txtWatchFolder.setName("txtWatchFolder"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.gridwidth = 3;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(10, 10, 0, 10);
        pnlGeneral.add(txtWatchFolder, gridBagConstraints);

        cmdWatchFolderBrowse.setText("Browse...");
        // The component name differs from the field name; anything that looks components up by
        // name must use cmdBrowse.
        cmdWatchFolderBrowse.setName("cmdBrowse"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 8;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(cmdWatchFolderBrowse, gridBagConstraints);

        cmdTest.setText("Test connection...");
        cmdTest.setName("cmdTest"); // NOI18N
        cmdTest.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdTestActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 4;
        gridBagConstraints.gridy = 13;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_TRAILING;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(cmdTest, gridBagConstraints);

        pnlUrl.setName("pnlUrl"); // NOI18N
        pnlUrl.setLayout(new GridBagLayout());

        txtUrl.setName("txtUrl"); // NOI18N
        // Both key events call urlChanged. Repeated calls only toggle components when the Office
        // 365 mode actually changes.
        txtUrl.addKeyListener(new KeyAdapter() {
            public void keyReleased(KeyEvent evt) {
                txtUrlKeyReleased(evt);
            }
            public void keyTyped(KeyEvent evt) {
                txtUrlKeyTyped(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(1, 0, 0, 0);
        pnlUrl.add(txtUrl, gridBagConstraints);

        cmdTemplates.setIcon(new ImageIcon(getClass().getResource("/scanserver/importd/gui/icons/downarrow.png"))); // NOI18N
        cmdTemplates.setText("URL Templates");
        cmdTemplates.setHorizontalTextPosition(SwingConstants.LEADING);
        cmdTemplates.setName("cmdTemplates"); // NOI18N
        cmdTemplates.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdTemplatesActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        pnlUrl.add(cmdTemplates, gridBagConstraints);

        cmdAutoDiscover.setText("Auto discover URL");
        cmdAutoDiscover.setName("cmdAutoDiscover"); // NOI18N
        cmdAutoDiscover.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                cmdAutoDiscoverActionPerformed(evt);
            }
        });
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 2;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(0, 10, 0, 0);
        pnlUrl.add(cmdAutoDiscover, gridBagConstraints);

        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(pnlUrl, gridBagConstraints);

        lblEmailOptions.setText("Processing options:");
        lblEmailOptions.setName("lblEmailOptions"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblEmailOptions, gridBagConstraints);

        chkDiscardInline.setText("Discard inline images");
        chkDiscardInline.setName("chkDiscardInline"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 10;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(chkDiscardInline, gridBagConstraints);

        // Rows 3 to 5 hold the Graph credentials and are shown only while the URL matches the
        // Office 365 URL.
        lblAppId.setText("App Id:");
        lblAppId.setName("lblAppId"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblAppId, gridBagConstraints);

        lblActDirId.setText("Act. Directory Id:");
        lblActDirId.setName("lblActDirId"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblActDirId, gridBagConstraints);

        lblAppSecret.setText("App secret key:");
        lblAppSecret.setName("lblAppSecret"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(10, 0, 0, 0);
        pnlGeneral.add(lblAppSecret, gridBagConstraints);

        txtAppId.setName("txtAppId"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 3;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtAppId, gridBagConstraints);

        txtActDirId.setName("txtActDirId"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtActDirId, gridBagConstraints);

        txtAppSecret.setText("jPasswordField1");
        txtAppSecret.setName("txtAppSecret"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 5;
        gridBagConstraints.gridwidth = GridBagConstraints.REMAINDER;
        gridBagConstraints.fill = GridBagConstraints.HORIZONTAL;
        gridBagConstraints.anchor = GridBagConstraints.BASELINE_LEADING;
        gridBagConstraints.insets = new Insets(10, 10, 0, 0);
        pnlGeneral.add(txtAppSecret, gridBagConstraints);

        // Blank labels in rows 11 and 12; updateFieldsForOffice365 shows and hides them together
        // with the password row, opposite to the Graph rows.
        lblJnk1.setText("                       ");
        lblJnk1.setName("lblJnk1"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 11;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(16, 0, 0, 0);
        pnlGeneral.add(lblJnk1, gridBagConstraints);

        lblJnk2.setText("                       ");
        lblJnk2.setName("lblJnk2"); // NOI18N
        gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 12;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        gridBagConstraints.insets = new Insets(16, 0, 0, 0);
        pnlGeneral.add(lblJnk2, gridBagConstraints);

        pnlBatchOptions.setName("pnlBatchOptions"); // NOI18N

        pnlPostProcess.setName("pnlPostProcess"); // NOI18N

        // Stacks the general panel, batch options and post-processing panel vertically, with OK
        // and Cancel pushed to the bottom right by a flexible gap; the three panels stretch to the
        // dialog width.
        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(Alignment.LEADING)
                    .addGroup(Alignment.TRAILING, layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(cmdOK)
                        .addPreferredGap(ComponentPlacement.RELATED)
                        .addComponent(cmdCancel))
                    .addComponent(pnlPostProcess, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlBatchOptions, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(pnlGeneral, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        layout.setVerticalGroup(
            layout.createParallelGroup(Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pnlGeneral, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addGap(18, 18, 18)
                .addComponent(pnlBatchOptions, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.UNRELATED)
                .addComponent(pnlPostProcess, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addGroup(layout.createParallelGroup(Alignment.LEADING, false)
                    .addComponent(cmdCancel, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(cmdOK, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );

        // Sizes the dialog to the preferred sizes with every row visible; later visibility toggles
        // do not call pack again.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    private void cmdOKActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmdOKActionPerformed
        // Local checks run first, so the server is contacted only when every field is filled and
        // in range.
        if (!checkDialog()) {
            return;
        }

        // Clone the original to see if a valid configuration can be created.
        // Only if the clone is valid, then we may allow to save the original.
        final EmailSourceConfiguration workingCopy = (EmailSourceConfiguration) originalConfiguration.clone();

        saveConfiguration(workingCopy);
        if (!validateDocumentSourceConfiguration(workingCopy)) {
            return;
        }

        // We reached the validations barriers. We can now accept the new settings
        // of the original configuration.
        saveConfiguration(this.originalConfiguration);

        // Set only after the original configuration has been updated.
        this.okHolder.value = true;
        setVisible(false);
        // dispose also closes any connection still cached.
        dispose();
    }//GEN-LAST:event_cmdOKActionPerformed

    private void cmdCancelActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmdCancelActionPerformed
        setVisible(false);
        dispose();
    }//GEN-LAST:event_cmdCancelActionPerformed

    /**
     * Requires the username, used as the email address, and the password, and asks
     * ExchangeEmailSource to look up the service URL for them. On success the URL is written into
     * the field; on failure the exception is logged and its message shown, and the URL field keeps
     * its previous text.
     */
    private void cmdAutoDiscoverActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmdAutoDiscoverActionPerformed
        final String emailAddr = getUsername();
        final String password = getPassword();
        if ((emailAddr == null) || emailAddr.isEmpty()
                || (password == null) || password.isEmpty()) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_autodiscoverMsg"));
            return;
        }

        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            logger.debug("Trying to autodiscover URL for email " + emailAddr);
            final String url = ExchangeEmailSource.autodiscoverUrl(emailAddr, password);
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            logger.debug("Got result url=" + url);
            this.txtUrl.setText(url);
            // setText does not fire the key listeners, so the mode and the post-process options
            // are refreshed here by hand.
            urlChanged();
        } catch (Exception ex) {
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
            logger.warn(String.format("Failed to autodiscover url for %s: %s", emailAddr, ex));
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_autodiscoverError", emailAddr, ex.getMessage()));
        }
    }//GEN-LAST:event_cmdAutoDiscoverActionPerformed

    /**
     * Runs only the checks needed to connect. Office 365 needs a watch folder because the Graph
     * test receives it. Other modes may leave it empty, and then only the login is tested; a
     * non-empty name is also looked up on the server.
     */
    private void cmdTestActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmdTestActionPerformed
        if (!checkURL()) {
            return;
        }

        if (!checkUsername()) {
            return;
        }

        final boolean flgOffice365 = isOffice365();

        if (flgOffice365) {
            if (!checkAppId()) {
                return;
            }
            if (!checkActDirId()) {
                return;
            }
            if (!checkAppSecret()) {
                return;
            }
            if (!checkWatchFolder(false)) {
                return;
            }
        } else {
            if (!checkPassword()) {
                return;
            }
            if (!checkWatchFolder(true)) {
                return;
            }
        }

        boolean okConnect;
        boolean okWatchFolder = true;
        final String watchFolder = getWatchFolderName();
        try {
            setCursor(new Cursor(Cursor.WAIT_CURSOR));
            okConnect = testConnection(true);
            // In Graph mode the watch folder was already checked remotely inside testConnection.
            if (okConnect && !flgOffice365) {
                if (!watchFolder.isEmpty()) {
                    okWatchFolder = getFolder(watchFolder) != null;
                }
            }
        } finally {
            // Closing here makes the next test or OK open a new connection with whatever the
            // fields contain by then.
            closeConnection();
            setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        }

        // If the connection failed, testConnection has already shown its error dialog and
        // okWatchFolder is still true, so this method shows nothing more.
        if (!okWatchFolder) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_watchFolderNotValid", watchFolder));
            return;
        }

        if (okConnect && okWatchFolder) {
            JOptionPane.showMessageDialog(this,
                    getTransMsg("__rc_connectionSuccess"),
                    GuiConfig.getTransMsg("__rc_informationtitle", "Global.Messages"),
                    JOptionPane.INFORMATION_MESSAGE);
        }
    }//GEN-LAST:event_cmdTestActionPerformed

    private void txtUrlKeyReleased(KeyEvent evt) {//GEN-FIRST:event_txtUrlKeyReleased
        urlChanged();
    }//GEN-LAST:event_txtUrlKeyReleased

    private void cmdTemplatesActionPerformed(ActionEvent evt) {//GEN-FIRST:event_cmdTemplatesActionPerformed
        // Opens the URL template menu attached to the button.
        SwingUtils.showPopupForButton(this.popupTemplates, this.cmdTemplates);
    }//GEN-LAST:event_cmdTemplatesActionPerformed

    private void mnuTplActionPerformed(ActionEvent evt) {//GEN-FIRST:event_mnuTplActionPerformed
        final JMenuItem mnu = (JMenuItem) evt.getSource();
        final String s = mnu.getText();
        final String ss[] = s.split("<small>|</small>");
        String url = ss[1];
        url = url.replace("&lt;", "<");
        url = url.replace("&gt;", ">");
        url = url.replace("&amp;", "&");
        this.txtUrl.setText(url);
        urlChanged();
    }//GEN-LAST:event_mnuTplActionPerformed

    /**
     * Same refresh as on key release; urlChanged reads the field itself, so repeated calls do no
     * harm.
     */
    private void txtUrlKeyTyped(KeyEvent evt) {//GEN-FIRST:event_txtUrlKeyTyped
        urlChanged();
    }//GEN-LAST:event_txtUrlKeyTyped

    // Variables declaration - do not modify//GEN-BEGIN:variables
    private ButtonGroup btnGrpInline;
    /**
     * Saved as the configuration's discard-inline-images setting.
     */
    private JCheckBox chkDiscardInline;
    private JButton cmdAutoDiscover;
    private JButton cmdCancel;
    private JButton cmdOK;
    private JButton cmdTemplates;
    private JButton cmdTest;
    private JButton cmdWatchFolderBrowse;
    private JLabel lblActDirId;
    private JLabel lblAppId;
    private JLabel lblAppSecret;
    private JLabel lblDesc;
    private JLabel lblEmailOptions;
    private JLabel lblJnk1;
    private JLabel lblJnk2;
    private JLabel lblName;
    private JLabel lblPassword;
    private JLabel lblUrl;
    private JLabel lblUsername;
    private JLabel lblWatchFolder;
    private JLabel lblWatchPeriod;
    private JLabel lblWathPeriodUnit;
    private JMenuItem mnuTplExchange;
    private JMenuItem mnuTplImap;
    private JMenuItem mnuTplImaps;
    private JMenuItem mnuTplOffice365;
    private JMenuItem mnuTplPop;
    private JMenuItem mnuTplPops;
    /**
     * Initialized with the job list in the constructor and loaded and saved together with the rest
     * of the configuration.
     */
    private BatchOptionsPanel pnlBatchOptions;
    private JPanel pnlGeneral;
    /**
     * Supplies the success and failure actions and folder names that the validation methods check.
     */
    private DocumentSourcePostProcessPanel pnlPostProcess;
    private JPanel pnlUrl;
    private JPopupMenu popupTemplates;
    /**
     * Poll period in seconds, accepted only from 1 to 86400 by checkDialog.
     */
    private JSpinner spnWatchPeriod;
    private JTextField txtActDirId;
    private JTextField txtAppId;
    /**
     * Holds the Graph app secret, which is stored in the configuration's password in Office 365
     * mode.
     */
    private JPasswordField txtAppSecret;
    private JTextField txtDesc;
    private JTextField txtName;
    private JPasswordField txtPassword;
    /**
     * Its trimmed text decides the mode: the Office 365 URL, an http or https Exchange URL, or a
     * JavaMail scheme.
     */
    private JTextField txtUrl;
    private JTextField txtUsername;
    private JTextField txtWatchFolder;
    // End of variables declaration//GEN-END:variables
}
