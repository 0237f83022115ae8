/*
 * A Swing panel for editing the settings used to release documents to FileNet P8: connection
 * details, threads and timeouts, object store, document class, folder path, option check boxes,
 * and a table that maps each class field to a value. The host calls setRpcService and then init,
 * which loads stored ReleaseParam.Def values into the widgets; validateRC checks the input and
 * getValues turns it back into a map keyed by those definitions. Server lookups go through
 * rpcService and need the static p8Domain set by Test Authentication. Choosing a store reloads the
 * classes, and choosing a class reloads the mapping table.
 */
package com.telnotra.p8.gui;

import com.telnotra.p8.dto.FilenetP8DocumentClass;
import com.telnotra.p8.dto.FilenetP8ObjectStore;
import com.telnotra.p8.dto.FilenetP8TypeMapping;
import com.miriria.rpc.client.RpcException;
import com.miriria.rpc.client.RpcService;
import com.jidesoft.popup.JidePopup;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.HeadlessException;
import java.awt.Point;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.SwingUtilities;
import javax.swing.table.DefaultTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.tree.DefaultMutableTreeNode;

import org.apache.log4j.Logger;

import scanclient.util.ObjUtils;

import daltetec.classloader.CustomClassLoaderUtils;
import daltetec.gui.utils.DynaVarsTreeUtils;
import daltetec.model.release.IInfoProvider;
import daltetec.model.release.IReleaseConfigurationPanel;
import daltetec.model.release.IServerValidator;
import daltetec.model.release.ReleaseParam;
import daltetec.model.release.ReleaseParam.Def;

import scanserver.importd.gui.ComboInfo;
import scanserver.released.dests.FilenetP8Helper;

/**
 * The host must call setRpcService before any action that reaches the server. It must call init
 * before getValues, validateRC or populateIndexFieldsFromWs, because those read paramsMap, which
 * only init creates.
 */
public class ReleaseIndexPanel extends JPanel implements IReleaseConfigurationPanel {

	private static final Logger logger = Logger.getLogger(ReleaseIndexPanel.class);
	
	/**
	 * Holds the domain returned by the last successful Test Authentication; null means not
	 * authenticated. Because it is static, every instance of the panel shares it, and every init
	 * call resets it. While it is null or empty, the object store and document class listeners do
	 * nothing and destination-mode validation fails.
	 */
	private static String p8Domain = null;
	
	/**
	 * Set by setRpcService. Every server lookup dereferences it, so it must be set before any
	 * button that contacts the server is used.
	 */
	private RpcService rpcService = null;
	
	/**
	 * Maps symbolic name to display name for the fields flagged required. It is replaced each time
	 * the table is reloaded from the server or from the saved parameter, and stays null until the
	 * first load. getFilenetP8TypeMappingFromIndexMapper marks a row required only when its
	 * symbolic name is a key here.
	 */
	private Map<String, String> filenetRequiredFieldsMap = null;
	
	/**
	 * Shown when the Variables button is pressed while no table row is selected.
	 */
	private static final String ERR_VAR = "Please select a row in FileNetIndex Mapper.";

	private JButton btnGetObjectstores;
	private JButton btnITVariables;
	private JButton btnTestConnection;
	private JButton btnVar;
	private JCheckBox chkCreateMinorVersion;
	private JCheckBox chkDeleteTempFiles;
	private JComboBox cmbDocClass;
	private JComboBox cmbObjStore;
	private JCheckBox jCheckBoxMaintainDocStructure;
	private JCheckBox jCheckBoxUnfileDocuments;
	private JLabel jLabel1;
	private JPanel jPanel1;
	private JPanel jPanel2;
	private JPanel jPanel3;
	private JScrollPane jScrollPane2;
	private JSeparator jSeparator3;
	private JLabel lblApplicationName2;
	private JLabel lblApplicationName3;
    private JLabel lblConnectTimeout;
	private JLabel lblFolderPathFormat;
	private JLabel lblPassword;
	private JLabel lblReadTimeout;
	private JLabel lblThreads;
	private JLabel lblUsername;
	private JLabel lblWebserviceUrl;
    private JTable tblIndexField;
    private JSpinner txtConnectTimeout;
	private JTextField txtFolderPathFormat;
	private JPasswordField txtPassword;
    private JSpinner txtReadTimeout;
    private JSpinner txtThreads;
    private JLabel txtType;
    private JTextField txtUsername;
    private JTextField txtWebserviceUrl;
    
    /**
     * Dialog texts for failed checks. validateRC and hasErrorConfigFields show the ones they
     * reference, then stop validating.
     */
    public final static String REQ_THREAD = "Threads is required.";
    public final static String REQ_CONNECT_TIMEOUT = "Connect Timeout is required.";
    public final static String REQ_READ_TIMEOUT = "Read Timeout is required.";
    public final static String REQ_IT_WRAPPER_URL = "Application name is required.";
    public final static String REQ_WS_URL = "Webservice Root URL is required.";
    public final static String REQ_USERNAME = "Username is required.";
    public final static String REQ_PASSWORD = "Password name is required.";
    public final static String REQ_AUTH = "A valid user should be tested against authentication. Please press the 'Test Authentication' button.";
    public final static String REQ_DATASOURCE = "Datasource name is required.";
    public final static String REQ_APPLICATION = "Application name is required.";
    
    /**
     * Prefix only: hasErrorConfigFields appends the field's display name in parentheses, for
     * example "Index Mapping values are required (Document Title)".
     */
    public final static String REQ_INDEXMAPPER = "Index Mapping values are required";
    
    public final static String ERR_DELETE_ROW = "Please select a row to delete.";
    public final static String REQ_HOSTNAME = "Hostname is required.";
    public final static String REQ_OBJECTSTORE = "Objectstore name is required.";
    public final static String REQ_DOC_CLASS = "Document class is required.";
    
    /**
     * Confirmation texts for the folder placement checks at the end of hasErrorConfigFields.
     * Answering Cancel keeps validation from passing.
     */
    public final static String WARN_FOLDER_PATH_FORMAT_EMPTY = "'Folder Path Format' is left empty. The documents will be stored in the selected Objectstore's root.";
    public final static String WARN_FOLDER_PATH_FORMAT_ROOT = "'Folder Path Format' is '(/)' or '(\\)'. The documents will be stored in the selected Objectstore's root.";
    public final static String WARN_UNFILE_DOCUMENTS = "The documents will be stored in the Unfiled Documents folder. The 'Folder Path Format' will be ignored.";

	public ReleaseIndexPanel() {
		initComponents();
		// removeColumn drops the column only from the view's column model; the DefaultTableModel
		// keeps all four columns. Code that reads tblIndexField.getModel() therefore uses index 0
		// for the symbolic name and index 3 for the value, while the user sees three columns.
		tblIndexField.removeColumn(tblIndexField.getColumnModel().getColumn(0));
	}

	/**
	 * Creates the widgets and lays them out with GroupLayout as three stacked panels: connection
	 * (jPanel1), target store, class, path and options (jPanel3), and the mapping table (jPanel2).
	 * The action listeners registered here send button and combo events to the handler methods
	 * below.
	 */
	private void initComponents() {

        jPanel1 = new JPanel();
        lblWebserviceUrl = new JLabel();
        txtWebserviceUrl = new JTextField();
        lblUsername = new JLabel();
        txtUsername = new JTextField();
        lblPassword = new JLabel();
        jSeparator3 = new JSeparator();
        txtType = new JLabel();
        lblThreads = new JLabel();
        txtPassword = new JPasswordField();
        txtThreads = new JSpinner();
        btnTestConnection = new JButton();
        lblConnectTimeout = new JLabel();
        txtConnectTimeout = new JSpinner();
        lblReadTimeout = new JLabel();
        txtReadTimeout = new JSpinner();
        jPanel2 = new JPanel();
        jScrollPane2 = new JScrollPane();
        tblIndexField = new JTable();
        JTableHeader header = tblIndexField.getTableHeader();
        header.setFont(new Font("Dialog", Font.BOLD, 12));
        btnVar = new JButton();
        jPanel3 = new JPanel();
        btnITVariables = new JButton();
        txtFolderPathFormat = new JTextField();
        lblFolderPathFormat = new JLabel();
        jLabel1 = new JLabel();
        lblApplicationName2 = new JLabel();
        cmbObjStore = new JComboBox<>();
        lblApplicationName3 = new JLabel();
        cmbDocClass = new JComboBox<>();
        btnGetObjectstores = new JButton();
        jCheckBoxMaintainDocStructure = new JCheckBox();
        chkDeleteTempFiles = new JCheckBox();
        jCheckBoxUnfileDocuments = new JCheckBox();
        chkCreateMinorVersion = new JCheckBox();

        jPanel1.setBorder(BorderFactory.createTitledBorder("FileNet Configuration "));

        lblWebserviceUrl.setText("Webservice Root URL:");

        txtWebserviceUrl.setName("txtWebserviceUrl"); // NOI18N

        lblUsername.setText("Username:");

        txtUsername.setName("txtDataSource"); // NOI18N
        txtUsername.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                txtUsernameActionPerformed(evt);
            }
        });

        lblPassword.setText("Password:");

        lblThreads.setText("Threads:");

        // The thread spinner starts at 1, steps by 1 and has no minimum or maximum. init and
        // getValues also use 1 as the fallback thread count.
        txtThreads.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(1), null, null, Integer.valueOf(1)));

        btnTestConnection.setText("Test Authentication");
        btnTestConnection.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnTestConnectionActionPerformed(evt);
            }
        });

        lblConnectTimeout.setText("Connect Timeout (seconds):");

        // Starts at 30 with no bounds; init and getValues use the same 30 as their fallback.
        txtConnectTimeout.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(30), null, null, Integer.valueOf(1)));

        lblReadTimeout.setText("Read Timeout (seconds):");

        // Starts at 120 with no bounds; init and getValues use the same 120 as their fallback.
        txtReadTimeout.setModel(new javax.swing.SpinnerNumberModel(Integer.valueOf(120), null, null, Integer.valueOf(1)));

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        // Flexible gaps on both sides center the status label. Labels and inputs form two aligned
        // columns, and the Test Authentication button sits at the trailing edge.
        jPanel1Layout.setHorizontalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addComponent(jSeparator3, GroupLayout.Alignment.TRAILING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(txtType, GroupLayout.PREFERRED_SIZE, 367, GroupLayout.PREFERRED_SIZE)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblWebserviceUrl)
                            .addComponent(lblUsername))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtPassword)
                            .addComponent(txtUsername)
                            .addComponent(txtWebserviceUrl, GroupLayout.Alignment.TRAILING))
                        .addContainerGap())
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblPassword)
                        .addGap(0, 0, Short.MAX_VALUE))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(lblConnectTimeout)
                            .addComponent(lblReadTimeout)
                            .addComponent(lblThreads))
                        .addGap(18, 18, 18)
                        .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(txtThreads, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtReadTimeout, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE)
                            .addComponent(txtConnectTimeout, GroupLayout.PREFERRED_SIZE, 39, GroupLayout.PREFERRED_SIZE))
                        .addGap(0, 0, Short.MAX_VALUE)))
                )
            .addGroup(GroupLayout.Alignment.TRAILING, jPanel1Layout.createSequentialGroup()
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnTestConnection)
                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
            jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel1Layout.createSequentialGroup()
                .addComponent(txtType)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblThreads)
                    .addComponent(txtThreads, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblConnectTimeout)
                    .addComponent(txtConnectTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblReadTimeout)
                    .addComponent(txtReadTimeout, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jSeparator3, GroupLayout.PREFERRED_SIZE, 10, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblWebserviceUrl)
                    .addComponent(txtWebserviceUrl, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(lblUsername)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(lblPassword))
                    .addGroup(jPanel1Layout.createSequentialGroup()
                        .addComponent(txtUsername, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(txtPassword, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(btnTestConnection)
                .addContainerGap())
        );

        jPanel2.setBorder(javax.swing.BorderFactory.createTitledBorder("Index Field Mapper"));

        // The model starts with one all-null row, which stays until init or a server reload calls
        // setRowCount(0) and refills the table. The columns are the hidden symbolic name, display
        // name, data type and mapped value.
        tblIndexField.setModel(new DefaultTableModel(
            new Object [][] {
                {null, null, null, null}
            },
            new String [] {
                "SymbolicName (Hidden)", "FileNet Field", "FileNet Type", "Value"
            }
        ) {
            Class[] types = new Class [] {
                java.lang.String.class, java.lang.String.class, java.lang.String.class, java.lang.String.class
            };
            // Only the value column can be edited. The metadata columns always come from the
            // server reply or the saved parameter.
            boolean[] canEdit = new boolean [] {
                false, false, false, true
            };

            // Every column reports String, so the standard text renderer and editor are used for
            // all cells.
            public Class getColumnClass(int columnIndex) {
                return types [columnIndex];
            }

            public boolean isCellEditable(int rowIndex, int columnIndex) {
                return canEdit [columnIndex];
            }
        });
        tblIndexField.setName("tblIndexField"); // NOI18N
        jScrollPane2.setViewportView(tblIndexField);

        btnVar.setText("Variables");
        btnVar.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnVarActionPerformed(evt);
            }
        });

        GroupLayout jPanel2Layout = new GroupLayout(jPanel2);
        jPanel2.setLayout(jPanel2Layout);
        jPanel2Layout.setHorizontalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jScrollPane2, GroupLayout.Alignment.TRAILING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel2Layout.createSequentialGroup()
                        .addGap(0, 0, Short.MAX_VALUE)
                        .addComponent(btnVar, GroupLayout.PREFERRED_SIZE, 87, GroupLayout.PREFERRED_SIZE))
                    )
                .addContainerGap())
        );
        // The table's height is fixed at 100 pixels below the Variables button.
        jPanel2Layout.setVerticalGroup(
            jPanel2Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel2Layout.createSequentialGroup()
                .addComponent(btnVar)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addComponent(jScrollPane2, GroupLayout.PREFERRED_SIZE, 100, GroupLayout.PREFERRED_SIZE)
                .addContainerGap(GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

        jPanel3.setBorder(javax.swing.BorderFactory.createTitledBorder(""));

        btnITVariables.setText("vars");
        btnITVariables.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnITVariablesActionPerformed(evt);
            }
        });

        txtFolderPathFormat.setName("txtDataSource"); // NOI18N

        lblFolderPathFormat.setText("Folder Path Format:");

        jLabel1.setText("(May contain index field variables and backslashes (\\) for subfolders)");

        lblApplicationName2.setText("Objectstore Name:");

        // Each object store selection reloads the document class list.
        // populateObjectstoreComboFromWs also triggers this, because setSelectedIndex fires the
        // combo's action event.
        cmbObjStore.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbObjStoreActionPerformed(evt);
            }
        });

        lblApplicationName3.setText("Class Name:");

        // Each document class selection, including one made by populateDocClassComboFromWs,
        // reloads the mapping table.
        cmbDocClass.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cmbDocClassActionPerformed(evt);
            }
        });

        btnGetObjectstores.setText("Refresh");
        btnGetObjectstores.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                btnGetObjectstoresActionPerformed(evt);
            }
        });

        jCheckBoxMaintainDocStructure.setText("Create documents with multiple Filenet content elements (Applicable only when the Images Export level is set as \"export each page separately\")");

        chkDeleteTempFiles.setText("Delete source files after successful export (Recommended)");

        jCheckBoxUnfileDocuments.setText("Unfile Documents (The documents will be stored in the Unfiled Documents folder. The Folder Path Format will be ignored)");
        
        chkCreateMinorVersion.setText("Check in documents as minor version (Minor versions typically denote an in-progress document)");

        GroupLayout jPanel3Layout = new GroupLayout(jPanel3);
        jPanel3.setLayout(jPanel3Layout);
        jPanel3Layout.setHorizontalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(lblFolderPathFormat)
                    .addComponent(lblApplicationName2)
                    .addComponent(lblApplicationName3))
                .addGap(28, 28, 28)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(GroupLayout.Alignment.TRAILING, jPanel3Layout.createSequentialGroup()
                        .addComponent(txtFolderPathFormat)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnITVariables))
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(cmbObjStore, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                            .addGroup(jPanel3Layout.createSequentialGroup()
                                .addComponent(jLabel1)
                                .addGap(0, 0, Short.MAX_VALUE)))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(btnGetObjectstores))
                    .addComponent(cmbDocClass, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addGroup(jPanel3Layout.createSequentialGroup()
                        .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                            .addComponent(jCheckBoxMaintainDocStructure)
                            .addComponent(chkDeleteTempFiles)
                            .addComponent(jCheckBoxUnfileDocuments)
                            .addComponent(chkCreateMinorVersion))
                        .addGap(0, 0, Short.MAX_VALUE)))
                .addContainerGap())
        );
        jPanel3Layout.setVerticalGroup(
            jPanel3Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(jPanel3Layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblApplicationName2)
                    .addComponent(cmbObjStore, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnGetObjectstores))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblApplicationName3)
                    .addComponent(cmbDocClass, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(jPanel3Layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                    .addComponent(lblFolderPathFormat)
                    .addComponent(txtFolderPathFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                    .addComponent(btnITVariables))
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                .addComponent(jLabel1)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxMaintainDocStructure, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jCheckBoxUnfileDocuments, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkCreateMinorVersion, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(chkDeleteTempFiles, GroupLayout.PREFERRED_SIZE, 23, GroupLayout.PREFERRED_SIZE)
                .addGap(11, 11, 11))
        );
        
        GroupLayout layout = new GroupLayout(this);
        this.setLayout(layout);
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel3, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                    .addComponent(jPanel1, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
                .addContainerGap())
        );
        // Vertically, the connection and target panels keep their preferred heights and the
        // mapping panel takes all extra space.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(jPanel1, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel3, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jPanel2, GroupLayout.DEFAULT_SIZE, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );

    }

    /**
     * Pressing Enter in the username field has no effect.
     */
    private void txtUsernameActionPerformed(java.awt.event.ActionEvent evt) {                                            
    }                                           

    /**
     * Opens a variable tree with common variables, index fields and a clear entry, placed under
     * the vars button. DynaVarsTreeUtils writes the picked value into the folder path field and is
     * passed the confirmation text to use for a deletion.
     */
    private void btnITVariablesActionPerformed(java.awt.event.ActionEvent evt) {                                               
        DynaVarsTreeUtils.NODE[] includedNodes = new DynaVarsTreeUtils.NODE[] 
                { DynaVarsTreeUtils.NODE.COMMONVARS, DynaVarsTreeUtils.NODE.IDXFIELDS, DynaVarsTreeUtils.NODE.CLEAR };
        
        JidePopup popup = DynaVarsTreeUtils.createPopup(this.infoProvider, new DynaVarsTreeUtils.INodeAction() {
			
			@Override
			public void pickedNode(DefaultMutableTreeNode node, String val) {
				val.replaceFirst("idx.", "");
				DynaVarsTreeUtils.setTextComponentTextFromNodeValue(txtFolderPathFormat, node, val, "Are you sure you want to delete this variable?");
			}
		}, includedNodes);
		
		// setOwner ties the popup to the vars button; showPopupForButton then places it under the
		// button's lower edge.
		popup.setOwner(btnITVariables);
		popup.applyComponentOrientation(getComponentOrientation());
		showPopupForButton(popup, btnITVariables);
    }                                              

    /**
     * Checks the credentials on the server and stores the returned domain in the static p8Domain,
     * which unlocks the store and class lookups and destination-mode validation. Every failure
     * clears p8Domain and shows one combined message, including empty fields, for which
     * testConnectionToWS returns null.
     */
    private void btnTestConnectionActionPerformed(java.awt.event.ActionEvent evt) {                                                  
    	String domain = null;
    	try {
			setCursor(new Cursor(Cursor.WAIT_CURSOR));
    		domain = testConnectionToWS();

			// A null or empty domain is turned into an exception, so the catch block handles it
			// the same way as an RPC failure.
			if (domain == null || domain.isEmpty()) {
				p8Domain = null;
    			throw new Exception("Test Authentication failed");
			}

			logger.info("Connected to '" + domain + "'");
    		p8Domain = domain;
    		JOptionPane.showMessageDialog(this, "Connected successfully to FileNet P8 '" + domain + "'.");
    	} catch (Exception ex) {
    		p8Domain = null;
    		logger.warn("Please make sure that Webservice Root URL, Username and Password are correct. Details: " + ex.getMessage());
    		JOptionPane.showMessageDialog(this, "Please make sure that Webservice Root URL, Username and Password are correct. Details: \n" + ex.getMessage());
    		return;
    	} finally {
			// The finally block restores the normal cursor on both paths, including the early
			// return in the catch.
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
    }                                                 

    /**
     * Refresh button handler. populateObjectstoreComboFromWs reports its own errors in a dialog,
     * so this catch sees only what escapes that method's handler.
     */
    private void btnGetObjectstoresActionPerformed(java.awt.event.ActionEvent evt) {                                                   
    	try {
			this.populateObjectstoreComboFromWs();
		} catch (Exception e) {
    		logger.warn("Connect error: ", e);
			JOptionPane.showMessageDialog(this, "Error connecting. Error details: \n" + e.getMessage());
		}
    }                                                  

    /**
     * Returns early while not authenticated. This matters in init: adding the saved store to the
     * empty combo selects it and fires this listener just after p8Domain has been reset, so no
     * server call is made.
     */
    private void cmbObjStoreActionPerformed(java.awt.event.ActionEvent evt) {                                            
    	if (p8Domain == null || p8Domain.isEmpty() ) {
    		return;
    	}
    	try {
			this.populateDocClassComboFromWs();
		} catch (Exception e) {
			logger.warn("Connect error: ", e);
			JOptionPane.showMessageDialog(this, "Error connecting. Error details: \n" + e.getMessage());
		}
    }                                           

    /**
     * The same guard applies to the document class. init fills this combo from the saved parameter
     * without reloading the table from the server.
     */
    private void cmbDocClassActionPerformed(java.awt.event.ActionEvent evt) {                                            
    	if (p8Domain == null || p8Domain.isEmpty() ) {
    		return;
    	}
    	
    	try {
			this.populateIndexFieldsFromWs();
		} catch (Exception e) {
    		logger.warn("Connect error: ", e);
			JOptionPane.showMessageDialog(this, "Error connecting. Error details: \n" + e.getMessage());
		}
    }                                           

    /**
     * Opens the variable picker only when a row is selected. Otherwise isEmptyTextInput receives
     * an empty string, so it always shows ERR_VAR and moves focus to the table.
     */
    private void btnVarActionPerformed(java.awt.event.ActionEvent evt) {                                       
    	DefaultTableModel tblIndexFieldMdl = (DefaultTableModel) tblIndexField.getModel();
    	
        int rowSelected = tblIndexField.getSelectedRow();
        if (rowSelected != -1) {
        	displayVariablePopup(btnVar);
        } else {
        	isEmptyTextInput("", tblIndexField, ERR_VAR);
        }
    }                                      

    /**
     * Returns null without any server call when the URL, username or password is empty. Otherwise
     * it returns the domain from authenticateUser, which the caller treats as a failure if it is
     * null or empty.
     */
    private String testConnectionToWS() throws Exception {    	
        String webserviceUrl = txtWebserviceUrl.getText();
        String username = txtUsername.getText();
        String pass = new String(txtPassword.getPassword());
        
        if (  webserviceUrl.isEmpty() || username.isEmpty() || pass.isEmpty() ) {
        	return null;
        }
        
        String p8domain = null;
		setCursor(new Cursor(Cursor.WAIT_CURSOR));

        p8domain = authenticateUser();
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		
        return p8domain;
    }
    
    /**
     * Calls the remote authenticateUser method through executePluginRpcSync, passing the helper's
     * name, this class's name, and the URL, username and password; the reply is cast to String. An
     * RpcException is logged and rethrown as a plain Exception carrying its cause's message, which
     * the caller then shows to the user.
     */
    private String authenticateUser() throws Exception {
    	String p8domain = null;
		try {
			p8domain = (String) rpcService.executePluginRpcSync("com.telnotra.p8.rpc.WsExecutor", "authenticateUser", 
					new FilenetP8Helper().getName(), ReleaseIndexPanel.class.getName(), new Serializable[] {txtWebserviceUrl.getText(), 
					txtUsername.getText(), new String(txtPassword.getPassword())});
		} catch (RpcException e) {
			logger.error(e.getMessage());
			throw new Exception(e.getCause().getMessage());
		}
		return p8domain;
	}

	/**
	 * Reloads the object store combo. It keeps the previous choice if a store with the same id is
	 * returned again, and otherwise selects the first entry. Selecting fires the combo's listener,
	 * which reloads the document classes and then the mapping table. Errors, including not being
	 * authenticated, are logged and shown in a dialog rather than thrown.
	 */
	public void populateObjectstoreComboFromWs() throws Exception {

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		
		int selIndex = -1;
		// Read before setModel replaces the model, since afterwards the selection comes from the
		// new model.
		ComboInfo currentSelection = (ComboInfo) cmbObjStore.getSelectedItem();
		try {
			ComboInfo[] items = getObjectStoresOfDomain();
			if ( items == null ) {
				return;
			}
			
			int index = 0;
			for (ComboInfo item : items) {
			
				model.addElement(item);

				// Matching uses the id, not the displayed name, so a store stays selected after a
				// refresh even if its display name has changed.
				if ((currentSelection != null) && item.getId().equals(currentSelection.getId())) {
					selIndex = index;
				}
				
				index++;
			}
			
			cmbObjStore.setModel(model);
			if (selIndex != -1) {
				cmbObjStore.setSelectedIndex(selIndex);
			} else {
				// With an empty result, setSelectedIndex(0) throws IllegalArgumentException, and
				// the catch below reports it in a dialog.
				cmbObjStore.setSelectedIndex(0);
			}
		} catch (Exception ex) {
    		logger.error(ex.getMessage());
    		JOptionPane.showMessageDialog(this, ex.getMessage());
    		return;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Throws before any RPC when p8Domain is unset, with a message telling the user to press Test
	 * Authentication. Each returned String[] provides the id in element 0 and the display name in
	 * element 1.
	 */
	private ComboInfo[] getObjectStoresOfDomain() throws Exception {
		
		List<ComboInfo> objStores = new ArrayList<ComboInfo>();
		
    	if (p8Domain == null || p8Domain.isEmpty() ) {
    		logger.error("Cannot retrieve ObjectStores. Not authenticated.");
    		throw new Exception("Not authenticated. Please press the 'Test Authentication' button.");
    	}

    	try {
    		List<String[]> os = (List<String[]>) rpcService.executePluginRpcSync("com.telnotra.p8.rpc.WsExecutor", "getObjectStoresOfDomain", 
    				new FilenetP8Helper().getName(), ReleaseIndexPanel.class.getName(), new Serializable[] {txtWebserviceUrl.getText(), 
    				txtUsername.getText(), new String(txtPassword.getPassword())});
    		for (String[] arr : os) {
    			objStores.add(new ComboInfo(arr[0], arr[1]));
    		}
		} catch (RpcException e) {
			logger.error(e.getMessage());
			throw new Exception(e.getCause().getMessage());
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		return objStores.toArray(new ComboInfo[objStores.size()]);
	}
	
	/**
	 * Follows the same pattern as the object store reload, scoped to the selected store. The
	 * previous class is kept if its id is returned again, otherwise the first class is selected,
	 * and that selection event reloads the mapping table.
	 */
	public void populateDocClassComboFromWs() throws Exception {

		setCursor(new Cursor(Cursor.WAIT_CURSOR));
		
		DefaultComboBoxModel model = new DefaultComboBoxModel();
		
		int selIndex = -1;
		ComboInfo currentObjStoreSelection = (ComboInfo) cmbObjStore.getSelectedItem();
		ComboInfo currentDocClassSelection = (ComboInfo) cmbDocClass.getSelectedItem();
		try {
			ComboInfo[] items = getImmediateSubclassesOfRootDocumentClass(currentObjStoreSelection.getId());
			if ( items == null ) {
				return;
			}
			
			int index = 0;
			for (ComboInfo item : items) {
			
				model.addElement(item);

				if ((currentDocClassSelection != null) && item.getId().equals(currentDocClassSelection.getId())) {
					selIndex = index;
				}
				
				index++;
			}
			
			cmbDocClass.setModel(model);
			if (selIndex != -1) {
				cmbDocClass.setSelectedIndex(selIndex);
			} else {
				cmbDocClass.setSelectedIndex(0);
			}
		} catch (Exception ex) {
    		logger.error(ex.getMessage());
    		JOptionPane.showMessageDialog(this, ex.getMessage());
    		return;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * Passes the object store id as a fourth argument after the credentials. The reply is a list
	 * of [id, display name] pairs, which become ComboInfo entries in reply order.
	 */
	private ComboInfo[] getImmediateSubclassesOfRootDocumentClass(String objectStoreId) throws Exception {
		
		List<ComboInfo> docClasses = new ArrayList<ComboInfo>();
		
    	try {
    		List<String[]> os = (List<String[]>) rpcService.executePluginRpcSync("com.telnotra.p8.rpc.WsExecutor", "getImmediateSubclassesOfRootDocumentClass", 
    				new FilenetP8Helper().getName(), ReleaseIndexPanel.class.getName(), new Serializable[] {txtWebserviceUrl.getText(), 
    				txtUsername.getText(), new String(txtPassword.getPassword()), objectStoreId});
    		for (String[] arr : os) {
    			docClasses.add(new ComboInfo(arr[0], arr[1]));
    		}
		} catch (RpcException e) {
			logger.error(e.getMessage());
			throw new Exception(e.getCause().getMessage());
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
		
		return docClasses.toArray(new ComboInfo[docClasses.size()]);
	}
	
	/**
	 * Rebuilds the table for the selected store and class. Each field takes its saved value from
	 * the IndexFieldMapper parameter when a saved entry has the same symbolic name, compared
	 * without case. Fields with no saved entry start empty, and saved entries for fields the class
	 * no longer returns are dropped.
	 */
	@SuppressWarnings("rawtypes")
	public void populateIndexFieldsFromWs() throws Exception {
		
		try {
    		List<FilenetP8TypeMapping> dbTypeMappingList = null;
    		setCursor(new Cursor(Cursor.WAIT_CURSOR));
    		ComboInfo currentObjectstoreSelection = (ComboInfo) cmbObjStore.getSelectedItem();
    		ComboInfo currentDocClassSelection = (ComboInfo) cmbDocClass.getSelectedItem();
    		// Both combos need a selection; if either is empty, the table is left unchanged.
    		if (currentDocClassSelection == null || currentObjectstoreSelection == null) {
    			return;
    		}
    		
        	// The saved list is stored as XML and read with ObjUtils.objFromXml inside
        	// CustomClassLoaderUtils.executeWithContextClassLoader, using this class's loader, the
        	// same way as in init and setIndexMapperValueFromDb.
        	ReleaseParam.Def rp = paramsMap.get("IndexFieldMapper");
        	if (rp != null && !rp.getValue().isEmpty()) { // exists
        		dbTypeMappingList = (List<FilenetP8TypeMapping>) CustomClassLoaderUtils.executeWithContextClassLoader(ReleaseIndexPanel.class.getClassLoader(), 
        				() -> {
        					return ObjUtils.objFromXml(rp.getValue());
        				});
        	}
    		
    		// Fetched before the table is cleared, so a failing RPC leaves the previous rows in
    		// place.
    		List<String[]> indexFiels = getDocumentClassFields(currentObjectstoreSelection.getId(), currentDocClassSelection.getId());
    		
    		DefaultTableModel model = (DefaultTableModel) tblIndexField.getModel();
			model.setRowCount(0);
			
			// Replaced with a new map rather than edited, so the required set always matches the
			// rows just loaded.
			filenetRequiredFieldsMap = new HashMap<String, String>();
    		for (String[] arr : indexFiels) {
    			String value = "";
    			// check for saved index value for this FileNet field
    			if (dbTypeMappingList != null) {
	    			// The first match wins. For example, a saved entry with symbolic name
	    			// "documenttitle" and value "${abc}", plus the server row ["DocumentTitle",
	    			// "Document Title", "STRING", "true"], produce a row whose value is "${abc}"
	    			// and the required entry DocumentTitle -> Document Title.
	    			for (FilenetP8TypeMapping dbTypeMapping : dbTypeMappingList) {
						if (dbTypeMapping.getP8SymbolicName() != null && 
							dbTypeMapping.getP8SymbolicName().equalsIgnoreCase(arr[0])) {
							value = dbTypeMapping.getItValue();
							break;
						}
					}
    			}
    			// first one is hidden

    			model.addRow(new Object[] {arr[0], arr[1], arr[2], value});
    			// The required flag arrives as text. Boolean.parseBoolean accepts "true" in any
    			// letter case and treats every other string as false.
    			if ( arr[3] != null && Boolean.parseBoolean(arr[3])) {
    				// symbolicName is the map key
    				filenetRequiredFieldsMap.put(arr[0], arr[1]);
    			}
    		}
		} catch (Exception ex) {
    		logger.error(ex.getMessage());
    		JOptionPane.showMessageDialog(this, ex.getMessage());
    		return;
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
	}
	
	/**
	 * 
	 * @param objStoreId
	 * @param docClassId
	 * @return list with: SymbolicName, DisplayName, DataType, required flag (true/false)
	 * @throws Exception
	 */
	private List<String[]> getDocumentClassFields(String objStoreId, String docClassId) throws Exception {
		
		List<String[]> indexFiels = null;

    	try {
    		// The object store id and document class id follow the credentials as the fourth and
    		// fifth arguments. The reply is returned unchanged to populateIndexFieldsFromWs.
    		indexFiels = (List<String[]>) rpcService.executePluginRpcSync("com.telnotra.p8.rpc.WsExecutor", "getDocumentClassFields", 
    				new FilenetP8Helper().getName(), ReleaseIndexPanel.class.getName(), new Serializable[] {txtWebserviceUrl.getText(), 
    				txtUsername.getText(), new String(txtPassword.getPassword()), objStoreId, docClassId});
		} catch (RpcException e) {
			logger.error(e.getMessage());
			throw new Exception(e.getCause().getMessage());
		} finally {
			setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
		}
    	
		return indexFiels;
	}
    
    /**
     * Checks threads, connect timeout and read timeout in that order, then the mode-specific
     * fields in hasErrorConfigFields. It stops at the first failure, after that check has shown
     * its dialog.
     */
    public boolean validateRC() {
    	String txtInput = String.valueOf(txtThreads.getValue());
        if (isEmptyTextInput(txtInput, txtThreads, REQ_THREAD)) {
            return false;
        }
        
        
        String connectTimeoutInput = String.valueOf(txtConnectTimeout.getValue());
        if (isEmptyTextInput(connectTimeoutInput, txtConnectTimeout, REQ_CONNECT_TIMEOUT)) {
            return false;
        }
        
        String readTimeoutInput = String.valueOf(txtReadTimeout.getValue());
        if (isEmptyTextInput(readTimeoutInput, txtReadTimeout, REQ_READ_TIMEOUT)) {
            return false;
        }
        
    	if (hasErrorConfigFields()) {
    		return false;
    	}
    	
		// Commits a value cell that is still being edited into the model, so later reads of the
		// table model, as in getValues, see the typed text instead of the previous value.
		if (null != tblIndexField.getCellEditor()) {
			tblIndexField.getCellEditor().stopCellEditing();
		}

        return true;
    }
    
	/**
	 * Places the popup just under the button, with y one pixel above the button's bottom edge.
	 * Left-to-right aligns the left edges (x = 0); right-to-left aligns the right edges. For
	 * example, an 80 x 24 button and a 200-wide popup give x = 80 - 1 - 200 = -121 and y = 23.
	 * JPopupMenu takes coordinates relative to the button, while JidePopup needs screen
	 * coordinates, so the point is converted first.
	 */
	public static void showPopupForButton(JComponent popup, Component button) {
		int x, y;
		int componentOrientation = button.getComponentOrientation().isLeftToRight() ? 0 : 1;
		x = componentOrientation;
		y = button.getHeight() - 1;

		if (componentOrientation == 1) {
			int popupWidth = popup.getPreferredSize().width;
			x = button.getWidth() - 1 - popupWidth;
		}

		if (popup instanceof JPopupMenu) {
			((JPopupMenu) popup).show(button, x, y);
		} else if (popup instanceof JidePopup) {
			Point p = new Point(x, y);
			SwingUtilities.convertPointToScreen(p, button);
			((JidePopup) popup).showPopup(p.x, p.y);
		}
	}
    
    /**
     * Builds one mapping from a table model row, using model column indexes that include the
     * hidden symbolic name. The required flag comes from filenetRequiredFieldsMap, so it reflects
     * the last load. This method always returns a new object and never null.
     */
    private FilenetP8TypeMapping getFilenetP8TypeMappingFromIndexMapper(int row) {
    	
    	String p8SymbolicName = (String)tblIndexField.getModel().getValueAt(row, 0);
    	String p8DisplayName = (String)tblIndexField.getModel().getValueAt(row, 1);
    	String p8DataType = (String)tblIndexField.getModel().getValueAt(row, 2);
    	String itField = (String)tblIndexField.getModel().getValueAt(row, 3);
    	
        boolean required = false;
        if (filenetRequiredFieldsMap != null && filenetRequiredFieldsMap.size() > 0) {
        	required = filenetRequiredFieldsMap.get(p8SymbolicName) != null;
        }
    	
		new JTable() {
			@Override
			public Dimension getPreferredSize() {
				Dimension d = super.getPreferredSize();
				if (d.height < 150)
					d.height = 150;
				return d;
			}
		};
    	
    	// store an empty value instead of null
    	if (isNullOrEmpty(itField)) {
    		itField = "";
    	}
    	
    	return new FilenetP8TypeMapping(p8SymbolicName, p8DisplayName, p8DataType, itField, required); 
    }
    
    /**
     * Only null and the exact empty string count as empty; whitespace-only text is kept as it is.
     */
    private boolean isNullOrEmpty(String val) {
    	return (val == null || "".equals(val));
    }

	@Override
	public boolean useComponentsAnnotations() {
		return true;
	}
	
	/**
	 * Parameter definitions by name, filled by init. getValues and the load methods look
	 * definitions up here, and addToMap silently skips names that are missing.
	 */
	private Map<String, ReleaseParam.Def> paramsMap;
	private IServerValidator validator;
	private IInfoProvider infoProvider;

	/**
	 * Selects the branch hasErrorConfigFields runs; init also uses its value to enable or disable
	 * the URL, username and password fields.
	 */
	private boolean isDestination = false;
	
	@Override
	public void setRpcService(RpcService rpcService) {
		this.rpcService = rpcService;
	}
	
	/**
	 * Loads the stored parameters into the widgets and resets the shared p8Domain, so the user
	 * must authenticate again before any lookup. Option parameters missing from the stored list
	 * get default definitions from FilenetP8Helper; these are appended to the caller's parameters
	 * list and to paramsMap, so getValues returns values for them. The saved store and class
	 * become single combo entries without contacting the server.
	 */
	@Override
	public void init(List<Def> parameters, boolean isDestination, IServerValidator validator,
			IInfoProvider infoProvider) {
		
        p8Domain = null;
        
		this.validator = validator;
		this.infoProvider = infoProvider;
		
		this.paramsMap = new HashMap<String, ReleaseParam.Def>();
		// A later definition with the same name replaces an earlier one in the map.
		for (ReleaseParam.Def rp : parameters) {
			paramsMap.put(rp.getName(), rp);
		}

		txtWebserviceUrl.setEnabled(isDestination);
		
    	txtUsername.setEnabled(isDestination);
    	txtPassword.setEnabled(isDestination);
    	
    	this.isDestination = isDestination;

    	// populate from parameters
		ReleaseParam.Def rp = paramsMap.get("ConcurrentThreads");
		// A missing or empty value falls back to 1. Text that is not an integer makes
		// Integer.valueOf throw NumberFormatException out of init.
		int threadNum = Integer.valueOf((rp != null && !"".equals(rp.getValue()) ? rp.getValue() : "1"));
		txtThreads.setValue(threadNum);
    	
		rp = paramsMap.get("WSURL");
		// A missing parameter falls back to a built-in default connection value. A present
		// parameter is used as it is, even when its value is empty.
		txtWebserviceUrl.setText((rp == null ? "http://203.0.113.10:9080/wsi/FNCEWS40MTOM" : rp.getValue()));
		
		rp = paramsMap.get("WSUser");
		txtUsername.setText((rp == null ? "exampleuser" : rp.getValue()));
		
		rp = paramsMap.get("WSPassword");
		txtPassword.setText((rp == null ? "<PASSWORD>" : rp.getValue()));
		
    	rp = paramsMap.get("ObjectStore");
    	if (rp != null && rp.getValue() != null) {
            final ReleaseParam.Def finalRp = rp;
        	// The stored XML is read into a FilenetP8ObjectStore, whose id and display name become
        	// the only combo entry. Adding it to the empty model selects it and fires the
        	// listener, which returns at once because p8Domain was just reset.
        	FilenetP8ObjectStore p8os = (FilenetP8ObjectStore) CustomClassLoaderUtils.executeWithContextClassLoader(ReleaseIndexPanel.class.getClassLoader(), 
    				() -> {
    					return ObjUtils.objFromXml(finalRp.getValue());
    				});
    		ComboInfo cios = new ComboInfo(p8os.getObjectId(), p8os.getDisplayName());
    		DefaultComboBoxModel modelCmbObjectStore = (DefaultComboBoxModel)cmbObjStore.getModel();
    		modelCmbObjectStore.addElement(cios);
    	}
		
    	rp = paramsMap.get("DocClass");
    	if (rp != null && rp.getValue() != null) {
            final ReleaseParam.Def finalRp = rp;
            FilenetP8DocumentClass p8dc = (FilenetP8DocumentClass) CustomClassLoaderUtils.executeWithContextClassLoader(ReleaseIndexPanel.class.getClassLoader(), 
    				() -> {
    					return ObjUtils.objFromXml(finalRp.getValue());
    				});
    		ComboInfo cidc = new ComboInfo(p8dc.getObjectId(), p8dc.getDisplayName());
    		DefaultComboBoxModel modelCmbDocClass = (DefaultComboBoxModel)cmbDocClass.getModel();
    		modelCmbDocClass.addElement(cidc);
    	}
    	
		rp = paramsMap.get("FolderPathFormat");
		txtFolderPathFormat.setText((rp == null ? "" : rp.getValue()));
		
		// The four check box parameters share one pattern: create and register the default
		// definition if it is missing, then read its value with ReleaseParam.asBoolean. The
		// fallback is false for unfiling and document structure, and true for deleting temp files
		// and for minor versions.
		rp = paramsMap.get("UnfileDocuments");
		if (rp == null) {
			rp = FilenetP8Helper.createParamUnfileDocuments().getDef();
			parameters.add(rp);
			paramsMap.put(rp.getName(), rp);
		}
        boolean unfileDocuments = ReleaseParam.asBoolean(rp.getValue(), false);
        jCheckBoxUnfileDocuments.setSelected(unfileDocuments);
        
        rp = paramsMap.get("deleteTempFiles");
		if (rp == null) {
			rp = FilenetP8Helper.createParamDeleteTempFiles().getDef();
			parameters.add(rp);
			paramsMap.put(rp.getName(), rp);
		}
        boolean deleteTempFiles = ReleaseParam.asBoolean(rp.getValue(), true);
        chkDeleteTempFiles.setSelected(deleteTempFiles);
        
        rp = paramsMap.get("createMinorVersion");
		if (rp == null) {
			rp = FilenetP8Helper.createParamCreateMinorVersion().getDef();
			parameters.add(rp);
			paramsMap.put(rp.getName(), rp);
		}
        boolean createMinorVersion = ReleaseParam.asBoolean(rp.getValue(), true);
        chkCreateMinorVersion.setSelected(createMinorVersion);
        
		rp = paramsMap.get("maintainDocumentStructure");
		if (rp == null) {
			rp = FilenetP8Helper.createParamMaintainDocStructure().getDef();
			parameters.add(rp);
			paramsMap.put(rp.getName(), rp);
		}
        boolean maintainDocStructure = ReleaseParam.asBoolean(rp.getValue(), false);
        jCheckBoxMaintainDocStructure.setSelected(maintainDocStructure);
        
		rp = paramsMap.get("ConnectTimeout");
        if (rp == null) {
        	rp = FilenetP8Helper.createParamConnectTimeout().getDef();
            parameters.add(rp);
            paramsMap.put(rp.getName(), rp);
        }
        // rp can no longer be null here, so only an empty value falls back to 30. For example, a
        // stored "45" gives a 45-second timeout.
        int connectTimoutNum = Integer.valueOf((rp != null && !"".equals(rp.getValue()) ? rp.getValue() : "30"));
        txtConnectTimeout.setValue(connectTimoutNum);
        
		rp = paramsMap.get("ReadTimeout");
        if (rp == null) {
        	rp = FilenetP8Helper.createParamReadTimeout().getDef();
            parameters.add(rp);
            paramsMap.put(rp.getName(), rp);
        }
        int readTimoutNum = Integer.valueOf((rp != null && !"".equals(rp.getValue()) ? rp.getValue() : "120"));
        txtReadTimeout.setValue(readTimoutNum);
        
        // The mapping table is filled last, from the saved IndexFieldMapper parameter; the method
        // replaces the argument passed to it.
        setIndexMapperValueFromDb(rp);
	}
	
	/**
	 * Fills the table from the saved list alone, without the server, and rebuilds
	 * filenetRequiredFieldsMap from each entry's required flag. It returns without changes when
	 * the parameter is absent or empty. A parse error is only logged and leaves the table as it
	 * was.
	 */
	private void setIndexMapperValueFromDb(ReleaseParam.Def rp) {
			
		try {
			rp = paramsMap.get("IndexFieldMapper");
	        if (rp == null || rp.getValue().isEmpty()) {
	        	return;
	        }
			
            final ReleaseParam.Def finalRp = rp;
	        @SuppressWarnings("unchecked")
	        List<FilenetP8TypeMapping> tms = (List<FilenetP8TypeMapping>) CustomClassLoaderUtils.executeWithContextClassLoader(ReleaseIndexPanel.class.getClassLoader(), 
				() -> {
					return ObjUtils.objFromXml(finalRp.getValue());
				});
	        
			DefaultTableModel model = (DefaultTableModel) tblIndexField.getModel();
			model.setRowCount(0);
			
			filenetRequiredFieldsMap = new HashMap<String, String>();
			for (FilenetP8TypeMapping tm : tms) {	
				// first one is hidden
				model.addRow(new Object[] {tm.getP8SymbolicName(), tm.getP8DisplayName(), tm.getP8DataType(), tm.getItValue()});
				
				if ( tm.isRequired() ) {
					filenetRequiredFieldsMap.put(tm.getP8SymbolicName(), tm.getP8DisplayName());
				}
			}
		} catch (Exception ex) {
			logger.error("Error in parsing json index mapper fields from DB: " + rp.getValue());
		}
	}
	
	/**
	 * Skips values whose definition is not in paramsMap, so the result only ever holds definitions
	 * that init knew about.
	 */
	private void addToMap(Map<Def, String> map, ReleaseParam.Def rp, String value) {
		if (rp != null) {
			map.put(rp, value);
		}
	}
	
    /**
     * Reads the widgets back into a map keyed by the same ReleaseParam.Def objects that init
     * registered. The URL and username are trimmed, but the password and folder path are not.
     * Check boxes become "true" or "false". The selected store and class are written as XML and
     * left out when nothing is selected.
     */
    @Override
	public Map<Def, String> getValues() {
		Map<Def, String> rv = new HashMap<Def, String>();

		// String.valueOf of the spinner's value; the "1" fallback applies only when that string is
		// empty.
		String txt = String.valueOf(txtThreads.getValue());
		addToMap(rv, paramsMap.get("ConcurrentThreads"), (txt.equals("") ? "1" : txt));
		
		addToMap(rv, paramsMap.get("WSURL"), txtWebserviceUrl.getText().trim());
		
    	addToMap(rv, paramsMap.get("WSUser"), txtUsername.getText().trim());
    	
        addToMap(rv, paramsMap.get("WSPassword"), new String(txtPassword.getPassword()));
        
        ComboInfo cidc = (ComboInfo) cmbDocClass.getSelectedItem();
        if (cidc != null) {
	        FilenetP8DocumentClass p8dc = new FilenetP8DocumentClass(cidc.getId(), cidc.getValue());
	        addToMap(rv, paramsMap.get("DocClass"), ObjUtils.objToXml(p8dc));
        }
        
        ComboInfo cios = (ComboInfo) cmbObjStore.getSelectedItem();
        if (cios != null) {
        	FilenetP8ObjectStore p8os = new FilenetP8ObjectStore(cios.getId(), cios.getValue());
        	addToMap(rv, paramsMap.get("ObjectStore"), ObjUtils.objToXml(p8os));
        }

        addToMap(rv, paramsMap.get("FolderPathFormat"), txtFolderPathFormat.getText());
        boolean unfileDocuments = jCheckBoxUnfileDocuments.isSelected();
        addToMap(rv, paramsMap.get("UnfileDocuments"), Boolean.toString(unfileDocuments));
        
        boolean deleteTempFiles = chkDeleteTempFiles.isSelected();
        addToMap(rv, paramsMap.get("deleteTempFiles"), Boolean.toString(deleteTempFiles));
        
        boolean createMinorVersion = chkCreateMinorVersion.isSelected();
        addToMap(rv, paramsMap.get("createMinorVersion"), Boolean.toString(createMinorVersion));

        boolean maintainDocStructure = jCheckBoxMaintainDocStructure.isSelected();
        addToMap(rv, paramsMap.get("maintainDocumentStructure"), Boolean.toString(maintainDocStructure));
        
        String connectTimeout = String.valueOf(txtConnectTimeout.getValue());
		addToMap(rv, paramsMap.get("ConnectTimeout"), (connectTimeout.equals("") ? "30" : connectTimeout));
		
        String readTimeout = String.valueOf(txtReadTimeout.getValue());
		addToMap(rv, paramsMap.get("ReadTimeout"), (readTimeout.equals("") ? "120" : readTimeout));
		
		// Every model row becomes a FilenetP8TypeMapping in table order, and the whole list is
		// stored as one XML value. An empty table gives the XML of an empty list.
		int tbl_rows = this.tblIndexField.getRowCount();

		List<FilenetP8TypeMapping> tms = new LinkedList<FilenetP8TypeMapping>();
		for (int row = 0; row < tbl_rows; row++) {
	    	FilenetP8TypeMapping tm = getFilenetP8TypeMappingFromIndexMapper(row);
	    	if (tm != null) {
	    		tms.add(tm);
	    	}
		}
		
		String indexMapper = "";

		indexMapper = ObjUtils.objToXml(tms);
		
		addToMap(rv, paramsMap.get("IndexFieldMapper"), indexMapper);
		
		logger.debug("getValues indexMapper: " + indexMapper);
		
		return rv;
	}


	/**
	 * Maps a parameter name to the widgets it controls. ObjectStore also toggles the Refresh
	 * button, FolderPathFormat also toggles the vars button, and IndexFieldMapper toggles only the
	 * Variables button, not the table. Unknown names are ignored.
	 */
	@Override
	public void setEnabledComponent(String field, boolean enabled) {
		
		if ("ConcurrentThreads".equals(field)) {
			txtThreads.setEnabled(enabled);
		} else if ("WSURL".equals(field)) {
			txtWebserviceUrl.setEnabled(enabled);
		} else if ("WSUser".equals(field)) {
			txtUsername.setEnabled(enabled);
		} else if ("WSPassword".equals(field)) {
			txtPassword.setEnabled(enabled);
		} else if ("DocClass".equals(field)) {
			cmbDocClass.setEnabled(enabled);
		} else if ("ObjectStore".equals(field)) {
			cmbObjStore.setEnabled(enabled);
			btnGetObjectstores.setEnabled(enabled);
		} else if ("FolderPathFormat".equals(field)) {
			txtFolderPathFormat.setEnabled(enabled);
			btnITVariables.setEnabled(enabled);
		} else if ("IndexFieldMapper".equals(field)) {
			btnVar.setEnabled(enabled);
		} else if ("UnfileDocuments".equals(field)) {
			jCheckBoxUnfileDocuments.setEnabled(enabled);
		} else if ("ConnectTimeout".equals(field)) {
			txtConnectTimeout.setEnabled(enabled);
		} else if ("ReadTimeout".equals(field)) {
			txtReadTimeout.setEnabled(enabled);
		} else if ("deleteTempFiles".equals(field)) {
			chkDeleteTempFiles.setEnabled(enabled);
		} else if ("createMinorVersion".equals(field)) {
			chkCreateMinorVersion.setEnabled(enabled);
		} else if ("maintainDocumentStructure".equals(field)) {
			jCheckBoxMaintainDocStructure.setEnabled(enabled);
		}
	}

	/**
	 * Returns null for every provider; this panel adds no check before publishing.
	 */
	@Override
	public String prePublishFieldsValidate(IInfoProvider iip) {
		return null;
	}

	/**
	 * Captures the selected row when the popup opens, so a later selection change does not move
	 * the target. The picked name is wrapped, so "abc" becomes "${abc}", and written to value
	 * column 3. The popup offers common variables, output variables and index fields, and opens
	 * through its own showPopup rather than showPopupForButton.
	 */
	private void displayVariablePopup(final JButton btn) {
		
        final int rowSelected = tblIndexField.getSelectedRow();
		
		JidePopup popup = DynaVarsTreeUtils.createPopup(this.infoProvider, new DynaVarsTreeUtils.INodeAction() {
			
			@Override
			public void pickedNode(DefaultMutableTreeNode node, String value) {
	            String p8FieldName = "${" + value + "}";
	            tblIndexField.getModel().setValueAt(p8FieldName, rowSelected, 3);
			}
		}, new DynaVarsTreeUtils.NODE[] { 
				DynaVarsTreeUtils.NODE.COMMONVARS, DynaVarsTreeUtils.NODE.OUTVARS, DynaVarsTreeUtils.NODE.IDXFIELDS });
		
		popup.setOwner(btn);
		popup.showPopup();
	}
	
	/**
	 * Compares the text exactly as given, so callers trim first where whitespace should count as
	 * empty. On an empty string it shows msg, requests focus for component and returns true.
	 */
	private boolean isEmptyTextInput(String txtInput, JComponent component, String msg) throws HeadlessException {
		if (txtInput.equals("")) {
			JOptionPane.showMessageDialog(this, msg);
			component.requestFocusInWindow();
			return true;
		}
		return false;
	}
	
	/**
	 * In destination mode, only the connection fields and authentication are checked. Otherwise
	 * the store, class, mapping values and folder placement are checked. Returns true after
	 * showing the first problem found.
	 */
	private boolean hasErrorConfigFields() throws HeadlessException {
        String txtInput = null;
        
        
        if (isDestination) {
        	
            txtInput = txtWebserviceUrl.getText().trim();
            if (isEmptyTextInput(txtInput, txtWebserviceUrl, REQ_WS_URL)) {
                return true;
            }
            
            txtInput = txtUsername.getText().trim();
            if (isEmptyTextInput(txtInput, txtUsername, REQ_USERNAME)) {
                return true;
            }
            
            txtInput = new String(txtPassword.getPassword());
            if (isEmptyTextInput(txtInput, txtPassword, REQ_PASSWORD)) {
                return true;
            }
            
            // Requires a successful Test Authentication since the last init, because init clears
            // p8Domain.
            if ( p8Domain == null || p8Domain.isEmpty() ) {
            	JOptionPane.showMessageDialog(this, REQ_AUTH);
            	return true;
            }
        } else {
        	ComboInfo cios = (ComboInfo) cmbObjStore.getSelectedItem();
        	if (cios == null) {
        		JOptionPane.showMessageDialog(this, REQ_OBJECTSTORE);
                cmbObjStore.requestFocusInWindow();
                return true;
        	}
        	
        	ComboInfo cidc = (ComboInfo) cmbDocClass.getSelectedItem();
        	if (cidc == null) {
        		JOptionPane.showMessageDialog(this, REQ_DOC_CLASS);
        		cmbDocClass.requestFocusInWindow();
                return true;
        	}
        	
    		// DocumentTitle, matched in any letter case, always needs a value; other rows need one
    		// only when flagged required.
    		int tbl_rows = this.tblIndexField.getRowCount();
    		
    		for (int row = 0; row < tbl_rows; row++) {
    	    	FilenetP8TypeMapping tm = getFilenetP8TypeMappingFromIndexMapper(row);

    	    	if ("DocumentTitle".equalsIgnoreCase(tm.getP8SymbolicName()) && (tm.getItValue() == null || tm.getItValue().isEmpty())) {
    	    		
    	    		JOptionPane.showMessageDialog(this, REQ_INDEXMAPPER + " (" + tm.getP8DisplayName() + ")");
    	    		return true;
    	    	}
    	    	
    	    	if (tm.isRequired() && (tm.getItValue() == null || tm.getItValue().isEmpty())) {
    	    		
    	    		JOptionPane.showMessageDialog(this, REQ_INDEXMAPPER + " (" + tm.getP8DisplayName() + ")");
    	    		return true;
	    		}
    		}
    		
    		// Only CANCEL_OPTION blocks validation; OK, or closing the dialog (CLOSED_OPTION),
    		// lets it pass.
    		boolean unfileDocuments = jCheckBoxUnfileDocuments.isSelected();
    		if (unfileDocuments) {
    			int selOption = JOptionPane.showConfirmDialog(this, WARN_UNFILE_DOCUMENTS, "Attention", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    			if (selOption == JOptionPane.CANCEL_OPTION) {
    				return true;
    			}
    		} else {
    			// The text is trimmed first, so "  /  " is also treated as the root path.
    			txtInput = txtFolderPathFormat.getText().trim();
    			if (txtInput == null || txtInput.isEmpty() || txtInput.equals("")) {
    				int selOption = JOptionPane.showConfirmDialog(this, WARN_FOLDER_PATH_FORMAT_EMPTY, "Attention", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    				if (selOption == JOptionPane.CANCEL_OPTION) {
    					return true;
    				}
    			} else if (txtInput.equals("/") || txtInput.equals("\\")) {
    				int selOption = JOptionPane.showConfirmDialog(this, WARN_FOLDER_PATH_FORMAT_ROOT, "Attention", JOptionPane.OK_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
    				if (selOption == JOptionPane.CANCEL_OPTION) {
    					return true;
    				}
    			}
    		}
        }
        
        return false;
	}
	
	// caching datasource JTable DATASOURCE_LIST values
    String[] datasourceCache = null;
    
	// caching datasource applications JTable APPLICATION_LIST values
    String[] appListCache = null;
    
	Map<String, List<Integer>> indexFieldsWithAttribs;

    /**
     * Returns a new LinkedHashMap with the entries in ascending value order. Collections.sort is
     * stable, so equal values keep the input map's iteration order; for example, {a=3, b=1, c=2}
     * becomes {b=1, c=2, a=3}. A null value makes compareTo throw NullPointerException.
     */
    public static <K, V extends Comparable<? super V>> Map<K, V> sortByValue(Map<K, V> map) {
        List<Map.Entry<K, V>> list = new LinkedList<>(map.entrySet());
        Collections.sort(list, new Comparator<Map.Entry<K, V>>() {
            public int compare(Map.Entry<K, V> o1, Map.Entry<K, V> o2) {
                return (o1.getValue()).compareTo(o2.getValue());
            }
        });

        Map<K, V> result = new LinkedHashMap<>();
        for (Map.Entry<K, V> entry : list) {
            result.put(entry.getKey(), entry.getValue());
        }
        return result;
    }
}
