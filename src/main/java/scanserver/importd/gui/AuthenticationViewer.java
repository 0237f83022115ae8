/*
 * A dialog that collects a server URL, username and password, and prefills them from the stored
 * configuration. The Test button logs in and out to report whether the credentials work. The Save
 * button logs in, loads the published jobs into the enclosing ImportConfigViewer window and logs
 * out. It then stores the server, username and encrypted password through AppScope and signals
 * success through the caller's holder. Passwords are kept in encrypted form both when stored and
 * when passed to ServerConnector, and are decrypted only to fill the field.
 */
package scanserver.importd.gui;

import static javax.swing.GroupLayout.Alignment.BASELINE;
import static javax.swing.GroupLayout.Alignment.LEADING;
import static javax.swing.GroupLayout.Alignment.TRAILING;
import static javax.swing.LayoutStyle.ComponentPlacement.RELATED;
import static javax.swing.LayoutStyle.ComponentPlacement.UNRELATED;

import java.awt.Font;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.List;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.apache.log4j.Logger;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.comm.JobInfo;
import scanclient.model.auth.User;
import scanclient.util.EncryptUtils;
import scanclient.util.GUtil;
import scanclient.util.Holder;

import daltetec.gui.GuiConfig;
import daltetec.gui.components.DialogEx;

import scanserver.importd.AppScope;
import scanserver.importd.Main;
import scanserver.importd.ServerConnector;
import scanserver.importd.config.IImportConfig;

public class AuthenticationViewer extends DialogEx {

	private static final Logger logger = Logger.getLogger(AuthenticationViewer.class);
	
	/**
	 * Set to true only after a successful save; Cancel, closing the window or a failed save leave
	 * whatever value the caller put in.
	 */
	private final Holder<Boolean> okHolder;
	/**
	 * Captured once; the same directory supplies the instance uuid at login and receives the saved
	 * configuration.
	 */
	private File homeDir = AppScope.getHomeDir();
	/**
	 * Shown, if non-null, in a dialog when the window first opens.
	 */
	private String errorMessage = null;
	private String welcomeMessage = null;

	public AuthenticationViewer(Window parent, boolean modal, Holder<Boolean> okHolder, String errorMessage, String welcomeMessage) {
		super(parent, modal);
		this.okHolder = okHolder;
		this.errorMessage = errorMessage;
		this.welcomeMessage = welcomeMessage;
		initComponents();
		translate();
		// Pressing Enter anywhere in the dialog runs Save rather than Test.
		getRootPane().setDefaultButton(cmdOk);

		// A null config leaves every field blank.
		IImportConfig config = AppScope.getConfig();
		if (config != null) {
			String username = config.getImportdServerUsername();
			if (username != null && !username.isEmpty())
				txtUsername.setText(username);
			String password = config.getImportdServerPassword();
			if (password != null && !password.isEmpty()) {
				// The stored password is encrypted; a decryption failure clears the field instead
				// of aborting construction of the dialog.
				try {
					txtPassword.setText(EncryptUtils.decryptString(password));
				}
				catch (RuntimeException ex) {
					txtPassword.setText("");
				}
			}
			// The server field is set even when the stored URL is null or empty, unlike the
			// username and password.
			txtServer.setText(config.getImportdServerUrl());
		}
	}
	
	/**
	 * Logs in with the entered values and returns true only when a user comes back. With isTest it
	 * only logs out and reports success. Otherwise it loads the published jobs into the owning
	 * ImportConfigViewer and logs out. Every failure shows a message and returns false.
	 */
	private boolean checkDialog(boolean isTest) {

		String server = txtServer.getText();
		if (server != null)
			server = server.trim();
		if (server == null || server.isEmpty()) {
			JOptionPane.showMessageDialog(this, GuiConfig.getTransMsg("__rc_emptyServer", "AuthenticationViewer"));
			txtServer.requestFocus();
			return false;
		}

		// A username is required only when GUtil.isAddressLocal rejects the address, so a local
		// server can be tried with an empty username.
		if (!GUtil.isAddressLocal(server)) {
			String name = txtUsername.getText();
			if (name != null)
				name = name.trim();
			if (name == null || name.isEmpty()) {
				JOptionPane.showMessageDialog(this, GuiConfig.getTransMsg("__rc_emptyUsername", "AuthenticationViewer"));
				txtUsername.requestFocus();
				return false;
			}
		}
	
		try {
			// The uuid loaded or created under homeDir identifies this instance in the component
			// info sent at login.
			String uuid = Main.loadCreateInstanceUuid(homeDir);
	        final ClientComponentInfo cci = new ClientComponentInfo(ClientComponentInfo.ComponentType.ImportDaemon, uuid, homeDir.getAbsolutePath());
			String password = new String(txtPassword.getPassword());
			if (!password.isEmpty())
				password = EncryptUtils.encryptString(password);
			final ServerConnector serverConnector = new ServerConnector(cci, txtServer.getText(), txtUsername.getText(), password, true);
			User user = serverConnector.loginClientComponent();
			if (user != null) {
				if (isTest) {
					serverConnector.logoutClientComponent();
					JOptionPane.showMessageDialog(this, GuiConfig.getTransMsg("__rc_authenticationSuccess", "AuthenticationViewer"), "Information", JOptionPane.INFORMATION_MESSAGE);
					return true;
				} else {
					// This assumes the dialog sits inside an ImportConfigViewer window; otherwise
					// the ClassCastException is caught below and reported as an authentication
					// failure.
					ImportConfigViewer gui = (ImportConfigViewer)SwingUtilities.getWindowAncestor(this);
					List<JobInfo> jobs = serverConnector.getPublishedJobsInfo();
					gui.setJobs(jobs);
	                gui.enableEditableActions();
					serverConnector.logoutClientComponent();
	                return true;
				}
			}
			else {
				// Logout is still called when login returns no user.
				serverConnector.logoutClientComponent();
				JOptionPane.showMessageDialog(this, GuiConfig.getTransMsg("__rc_authenticationFailed", "AuthenticationViewer", server, ""), "Warning", JOptionPane.WARNING_MESSAGE);
				return false;
			}
		}
		catch (Exception ex) {
			JOptionPane.showMessageDialog(this, GuiConfig.getTransMsg("__rc_authenticationFailed", "AuthenticationViewer", server, ex.getMessage()), "Warning", JOptionPane.WARNING_MESSAGE);
			return false;
		}
	}
	
	/**
	 * Creates the labels, fields and three buttons, routes window-open and button events to the
	 * handler methods, and lays them out with GroupLayout.
	 */
	private void initComponents() {

		lblUsername = new JLabel();
		lblPassword = new JLabel();
		txtUsername = new JTextField();
		txtServer = new JTextField();
		txtPassword = new JPasswordField();
		cmdOk = new JButton();
		cmdTest = new JButton();
		cmdCancel = new JButton();
		lblServer = new JLabel();
		lblServerExample = new JLabel();

		// Closing the window disposes it just as Cancel does, so okHolder is not touched.
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowOpened(WindowEvent evt) {
				formWindowOpened(evt);
			}
		});

		lblUsername.setText("Username:");
		lblUsername.setName("lblUsername");

		lblPassword.setText("Password:");
		lblPassword.setName("lblPassword");

		txtUsername.setName("txtUsername");
		txtServer.setName("txtServer");
		txtPassword.setName("txtPassword");

		cmdOk.setText("Save");
		cmdOk.setName("cmdOk");
		cmdOk.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cmdOkActionPerformed(evt);
			}
		});

		cmdTest.setText("Test authentication...");
		cmdTest.setName("cmdTest");
		cmdTest.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cmdTestActionPerformed(evt);
			}
		});

		cmdCancel.setText("Cancel");
		cmdCancel.setName("cmdCancel");
		cmdCancel.addActionListener(new ActionListener() {
			@Override
			public void actionPerformed(ActionEvent evt) {
				cmdCancelActionPerformed(evt);
			}
		});

		lblServer.setText("Server URL:");
		lblServer.setName("lblServer");

		lblServerExample.setFont(new Font("Tahoma", 0, 10));
		lblServerExample.setLabelFor(txtServer);
		lblServerExample.setText("e.g. http://server.example.com:8080/server");
		lblServerExample.setName("lblServerExample");

		GroupLayout layout = new GroupLayout(getContentPane());
		getContentPane().setLayout(layout);
		// Horizontal layout: a label column, then a column holding the example text and fields,
		// with the buttons right-aligned beneath the fields.
		layout.setHorizontalGroup(layout.createParallelGroup(LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addGroup(layout.createParallelGroup(LEADING).addGroup(layout.createSequentialGroup().addGap(2, 2, 2).addComponent(lblPassword)).addComponent(lblServer).addComponent(lblUsername)).addPreferredGap(UNRELATED).addGroup(layout.createParallelGroup(LEADING).addComponent(lblServerExample).addGroup(layout.createParallelGroup(LEADING, false).addComponent(txtServer).addComponent(txtUsername).addGroup(TRAILING, layout.createSequentialGroup().addComponent(cmdOk).addPreferredGap(UNRELATED).addComponent(cmdTest).addPreferredGap(UNRELATED).addComponent(cmdCancel)).addComponent(txtPassword, TRAILING))).addContainerGap(-1, Short.MAX_VALUE)));
		// Vertical order: example text, server row, username row, password row, then the button
		// row, each label baseline-aligned with its field.
		layout.setVerticalGroup(layout.createParallelGroup(LEADING).addGroup(layout.createSequentialGroup().addContainerGap().addComponent(lblServerExample).addPreferredGap(RELATED).addGroup(layout.createParallelGroup(BASELINE).addComponent(lblServer).addComponent(txtServer, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(RELATED).addGroup(layout.createParallelGroup(BASELINE).addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE).addComponent(lblUsername)).addPreferredGap(RELATED).addGroup(layout.createParallelGroup(BASELINE).addComponent(lblPassword).addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, -1, GroupLayout.PREFERRED_SIZE)).addPreferredGap(UNRELATED).addGroup(layout.createParallelGroup(BASELINE).addComponent(cmdCancel).addComponent(cmdTest).addComponent(cmdOk)).addContainerGap()));

		pack();
	}

	private void cmdCancelActionPerformed(ActionEvent evt) {
		setVisible(false);
		dispose();
	}

	private void cmdOkActionPerformed(ActionEvent evt) {
		
		// Save repeats the full login and job load; on any failure the dialog stays open with its
		// values intact.
		if (!checkDialog(false))
			return;
		
		// The password is encrypted again here rather than reusing the value from checkDialog,
		// because that value is local to that method.
		String password = new String(txtPassword.getPassword());
		if (!password.isEmpty())
			password = EncryptUtils.encryptString(password);

		// If saving fails, the method returns early, so the dialog stays open and okHolder stays
		// unchanged.
		if (!AppScope.saveConfiguration(homeDir, txtServer.getText(), txtUsername.getText(), password))
			return;
		
		okHolder.value = true;
		setVisible(false);
		dispose();
	}

	private void cmdTestActionPerformed(ActionEvent evt) {
		
		// The result is ignored: after a test the dialog stays open whether login succeeded or
		// not.
		checkDialog(true);
	}

	private void formWindowOpened(WindowEvent evt) {
		
		// When both messages are given, the error appears first and the welcome only after it is
		// dismissed.
		if (errorMessage != null)
			JOptionPane.showMessageDialog(this, errorMessage, "Configuration Error", JOptionPane.ERROR_MESSAGE);
		if (welcomeMessage != null)
			JOptionPane.showMessageDialog(this, welcomeMessage, "Information", JOptionPane.INFORMATION_MESSAGE);
	}

	private JButton cmdCancel;
	private JButton cmdOk;
	private JButton cmdTest;
	private JLabel lblPassword;
	private JLabel lblServer;
	private JLabel lblServerExample;
	private JLabel lblUsername;
	private JPasswordField txtPassword;
	private JTextField txtServer;
	private JTextField txtUsername;
}
