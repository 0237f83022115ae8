/*
 * Swing dialog that collects an INFuse server URL, a parent organization id and API key, and an
 * optional child organization id, then uses InfuseManagementApiConnector to either register a new
 * destination plugin or update an existing one. Authenticate fetches the destination services, and
 * for the existing-plugin action also the plugins, into combo boxes and enables one of the two
 * plugin panels. The register or update button then calls the server, sets ok and closes the
 * dialog. When built from a stored InfuseSourceConfiguration that holds credentials, the
 * constructor does the same fetch itself and preselects the stored plugin. The selected item of
 * cmbAction decides which panel the plugin getters read, and the static dpMap links plugin combo
 * entries to the fetched plugin objects.
 */
package scanserver.importd.gui;

import com.miriria.importd.infuse.InfuseManagementApiConfig;
import com.miriria.importd.infuse.InfuseManagementApiConnector;
import com.miriria.importd.infuse.models.DTOs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JTextField;

import scanclient.util.EncryptUtils;

import daltetec.gui.components.DialogEx;

import scanserver.importd.sources.InfuseSourceConfiguration;

/**
 * Callers construct the dialog, show it, then check isOk and read the getters. The getters read
 * the components directly, so they return whatever the fields and combos held when the dialog
 * closed.
 */
public class InfusePluginConfigDialog extends DialogEx {

  /**
   * Used only by the constructor, to record at debug level why the prefetch from a stored
   * configuration failed.
   */
  private static final org.apache.log4j.Logger logger = org.apache.log4j.Logger.getLogger(InfusePluginConfigDialog.class);
  /**
   * Becomes true only after a successful register or update call. Cancel sets it false, and
   * closing the window leaves it unchanged because DISPOSE_ON_CLOSE runs no handler that touches
   * it.
   */
  private boolean ok = false;

  /**
   * Fetched plugins keyed by plugin key. It is static, so one map is shared by every instance of
   * this dialog; each load clears it before refilling, and the existing-plugin combo handler looks
   * up the selected entry here.
   */
  private static Map<String, DTOs.DestinationPlugin> dpMap = new HashMap<>();
  /**
   * Fetched services keyed by service name, static like dpMap and cleared and refilled alongside
   * it.
   */
  private static Map<String, DTOs.DestinationService> dsMap = new HashMap<>();
  /**
   * Key of the plugin registered by the new-plugin button, returned by getPluginKey for the
   * register action. It stays null until a registration in this dialog succeeds.
   */
  private String newPluginKey;

  /**
   * Creates new form InfusePluginConfigDialog
   */
  public InfusePluginConfigDialog(java.awt.Window owner, boolean modal, InfuseSourceConfiguration originalConfiguration) {
    super(owner, modal);
    // Every component field is null until this call, so it must come before translate and before
    // anything below touches a field.
    initComponents();

    translate();
    // A null configuration, as passed by main, leaves a blank form with both plugin panels still
    // disabled as initComponents left them.
    if (originalConfiguration != null) {
      // The server can only be called when both a stored parent org id and API key exist; with
      // just a URL the form is prefilled and the user has to press Authenticate.
      if (originalConfiguration.getParentOrgId() != null && originalConfiguration.getParentApiKey() != null) {
        InfuseManagementApiConfig config = new InfuseManagementApiConfig();
        config.setInfuseUrl(originalConfiguration.getInfuseUrl());
        txtInfuseUrl.setText(originalConfiguration.getInfuseUrl());
        config.setParentOrgId(originalConfiguration.getParentOrgId());
        txtParentOrgId.setText(originalConfiguration.getParentOrgId());
        // The stored API key is encrypted; it is decrypted once for the connector and once for the
        // password field, so both hold the same plain key.
        config.setParentApiKey(EncryptUtils.decryptString(originalConfiguration.getParentApiKey()));
        passParentOrgApiKey.setText(EncryptUtils.decryptString(originalConfiguration.getParentApiKey()));
        // For a child organization the stored orgId goes into the child id field and the connector
        // config. For a parent the child field stays empty, which is what makes getOrgId fall back
        // to the parent id.
        if (!originalConfiguration.isOrgParent()) {
          config.setChildOrgId(originalConfiguration.getOrgId());
          txtChildOrgId.setText(originalConfiguration.getOrgId());
        }
        // The supplier hands the connector this same config object on every call.
        InfuseManagementApiConnector connector = new InfuseManagementApiConnector(() -> config);
        try {
          // The wait cursor is restored in the finally block on both success and failure.
          setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
          // Both lists are fetched before any map or combo is changed, so a failure in either call
          // leaves the maps and combo models as they were.
          List<DTOs.DestinationPlugin> dpList = connector.getDestinationPlugins();
          List<DTOs.DestinationService> dsList = connector.getDestinationServices();

          // Clearing first matters because the maps are static: without it, plugins from an
          // earlier load, possibly in another dialog instance, would linger.
          dpMap.clear();
          dsMap.clear();

          // The service combo and dpMap are filled before any plugin is selected, because
          // selecting a plugin runs the plugin combo handler, which reads dpMap and picks the
          // matching service item.
          DefaultComboBoxModel modelDS = new DefaultComboBoxModel();
          for (DTOs.DestinationService ds : dsList) {
            ComboInfo cids = new ComboInfo(ds.url, ds.name);
            dsMap.put(ds.name, ds);
            modelDS.addElement(cids);
          }

          cmbExistingPluginServiceName.setModel(modelDS);

          // addElement already selects the first item in a fresh model, but the model is not
          // attached yet, so no handler runs; only an explicit setSelectedIndex below fills the
          // detail fields.
          DefaultComboBoxModel model = new DefaultComboBoxModel();
          for (DTOs.DestinationPlugin dp : dpList) {
            ComboInfo ci = new ComboInfo(dp.key, dp.name);
            dpMap.put(dp.key, dp);
            model.addElement(ci);
          }

          cmbExistingPluginName.setModel(model);
          int num = cmbExistingPluginName.getItemCount();
          // The loop compares each item's id with the decrypted stored plugin key. The first match
          // is selected, which fires the plugin combo handler; with no match no selection call
          // happens and the description and URL fields stay empty.
          for (int i = 0; i < num; i++) {
            Object item = cmbExistingPluginName.getItemAt(i);
            ComboInfo cidp = (ComboInfo) item;
            if (cidp.getId().equals(EncryptUtils.decryptString(originalConfiguration.getPluginKey()))) {
              cmbExistingPluginName.setSelectedIndex(i);
              break;
            }
          }
          // Index 1 of cmbAction is the existing-plugin entry, so after a successful prefetch all
          // plugin getters read the existing-plugin panel.
          setEnabledExistingPlugin(true);
          setEnabledNewPlugin(false);
          cmbAction.setSelectedIndex(1);
        } catch (Exception e) {
          logger.debug(e.getMessage());
          setEnabledNewPlugin(false);
          setEnabledExistingPlugin(false);
        } finally {
          setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
        }
      } else if (originalConfiguration.getInfuseUrl() != null) {
        txtInfuseUrl.setText(originalConfiguration.getInfuseUrl());
      }
    }
  }

  public boolean isOk() {
    return ok;
  }

  /**
   * The Actual URL label and field are left out, so they stay disabled from initComponents and
   * only ever receive text computed by the key handlers.
   */
  private void setEnabledNewPlugin(boolean enabled) {
    panelPluginNew.setEnabled(enabled);
    lblNewPluginName.setEnabled(enabled);
    txtNewPluginName.setEnabled(enabled);
    lblNewPluginDescr.setEnabled(enabled);
    txtNewPluginDescr.setEnabled(enabled);
    lblNewPluginUrl.setEnabled(enabled);
    txtNewPluginUrl.setEnabled(enabled);
    lblNewPluginServiceName.setEnabled(enabled);
    cmbNewPluginServiceName.setEnabled(enabled);
    btnNewPlugin.setEnabled(enabled);
  }

  /**
   * As with the new-plugin panel, the Actual URL field is left out and stays a read-only, computed
   * display.
   */
  private void setEnabledExistingPlugin(boolean enabled) {
    panelPluginExisting.setEnabled(enabled);
    lblExistingPluginName.setEnabled(enabled);
    cmbExistingPluginName.setEnabled(enabled);
    lblExistingPluginDescr.setEnabled(enabled);
    txtExistingPluginDescr.setEnabled(enabled);
    lblExistingPluginUrl.setEnabled(enabled);
    txtExistingPluginUrl.setEnabled(enabled);
    lblExistingPluginServiceName.setEnabled(enabled);
    cmbExistingPluginServiceName.setEnabled(enabled);
    btnExistingPlugin.setEnabled(enabled);
  }

  private boolean checkUrlValidity(JTextField urlTxt, JLabel urlLabel) {
    String urlStr = urlTxt.getText();
    if (urlStr != null) {
      urlStr = urlStr.trim();
    }
    if (urlStr == null || urlStr.isEmpty()) {
      javax.swing.JOptionPane.showMessageDialog(this, this.getTransMsg("__rc_emptyUrl", urlLabel.getText()));
      urlTxt.requestFocus();
      return false;
    }

    try {
      java.net.URI url = new java.net.URI(urlStr);
      String protocol = url.getScheme();

      // Raising the syntax exception here routes a missing scheme through the same invalid-URL
      // message as a parse error.
      if (protocol == null) {
        throw new java.net.URISyntaxException(urlStr, "No protocol specified");
      }
    } catch (java.net.URISyntaxException ex) {
      javax.swing.JOptionPane.showMessageDialog(this, this.getTransMsg("__rc_invalidUrl", urlLabel.getText(), urlStr));
      urlTxt.requestFocus();
      return false;
    }

    return true;
  }

  /**
   * The check is emptiness only; text made of spaces passes, since nothing is trimmed here.
   */
  private boolean checkOrgId() {
    String orgId = txtParentOrgId.getText();
    if (orgId == null || orgId.isEmpty()) {
      javax.swing.JOptionPane.showMessageDialog(this, this.getTransMsg("__rc_emptyOrgId"));
      txtParentOrgId.requestFocus();
      return false;
    }

    return true;
  }

  /**
   * The password characters are copied into a String, and an empty key shows the message and
   * returns focus to the password field.
   */
  private boolean checkApiKey() {
    String pluginKey = new String(passParentOrgApiKey.getPassword());
    if (pluginKey == null || pluginKey.isEmpty()) {
      javax.swing.JOptionPane.showMessageDialog(this, this.getTransMsg("__rc_emptyApiKey"));
      passParentOrgApiKey.requestFocus();
      return false;
    }

    return true;
  }

  /**
   * Only emptiness is checked; the name is later turned into a URL segment by the key handlers.
   */
  private boolean checkNewPluginName() {
    String pluginName = txtNewPluginName.getText();
    if (pluginName == null || pluginName.isEmpty()) {
      javax.swing.JOptionPane.showMessageDialog(this, this.getTransMsg("__rc_emptyPluginName"));
      txtNewPluginName.requestFocus();
      return false;
    }

    return true;
  }

  /**
   * This method is called from within the constructor to initialize the form.
   */
  @SuppressWarnings("unchecked")
  // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
  private void initComponents() {

    // Components are created first, then configured, then laid out; the panels are added to the
    // content pane only in the final layout step.
    panelPluginNew = new javax.swing.JPanel();
    lblNewPluginName = new javax.swing.JLabel();
    lblNewPluginDescr = new javax.swing.JLabel();
    lblNewPluginUrl = new javax.swing.JLabel();
    lblNewPluginServiceName = new javax.swing.JLabel();
    txtNewPluginUrl = new javax.swing.JTextField();
    txtNewPluginDescr = new javax.swing.JTextField();
    cmbNewPluginServiceName = new javax.swing.JComboBox<>();
    txtNewPluginName = new javax.swing.JTextField();
    btnNewPlugin = new javax.swing.JButton();
    lblNewPluginUrlActual = new javax.swing.JLabel();
    txtNewPluginUrlActual = new javax.swing.JTextField();
    panelPluginExisting = new javax.swing.JPanel();
    cmbExistingPluginName = new javax.swing.JComboBox<>();
    lblExistingPluginName = new javax.swing.JLabel();
    btnExistingPlugin = new javax.swing.JButton();
    lblExistingPluginDescr = new javax.swing.JLabel();
    txtExistingPluginDescr = new javax.swing.JTextField();
    lblExistingPluginUrl = new javax.swing.JLabel();
    lblExistingPluginServiceName = new javax.swing.JLabel();
    txtExistingPluginUrl = new javax.swing.JTextField();
    cmbExistingPluginServiceName = new javax.swing.JComboBox<>();
    lblExistingPluginUrlActual = new javax.swing.JLabel();
    txtExistingPluginUrlActual = new javax.swing.JTextField();
    panelAuth = new javax.swing.JPanel();
    lblParentOrgId = new javax.swing.JLabel();
    lblParentOrgApiKey = new javax.swing.JLabel();
    txtChildOrgId = new javax.swing.JTextField();
    txtParentOrgId = new javax.swing.JTextField();
    lblChildOrgId = new javax.swing.JLabel();
    lblAction = new javax.swing.JLabel();
    cmbAction = new javax.swing.JComboBox<>();
    btnAuthenticate = new javax.swing.JButton();
    jScrollPane1 = new javax.swing.JScrollPane();
    jTextPane1 = new javax.swing.JTextPane();
    lblInfuseUrl = new javax.swing.JLabel();
    txtInfuseUrl = new javax.swing.JTextField();
    passParentOrgApiKey = new javax.swing.JPasswordField();
    btnCancel = new javax.swing.JButton();

    // Closing the window only disposes it, so a window close behaves like Cancel for isOk.
    setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);

    panelPluginNew.setBorder(javax.swing.BorderFactory.createTitledBorder("Register New Plugin"));
    // Both plugin panels and their components start disabled; only a successful Authenticate or
    // constructor prefetch enables one of them.
    panelPluginNew.setEnabled(false);
    panelPluginNew.setName("panelPluginNew"); // NOI18N

    lblNewPluginName.setText("Name:");
    lblNewPluginName.setEnabled(false);
    lblNewPluginName.setName("lblNewPluginName"); // NOI18N

    lblNewPluginDescr.setText("Description:");
    lblNewPluginDescr.setEnabled(false);
    lblNewPluginDescr.setName("lblNewPluginDescr"); // NOI18N

    lblNewPluginUrl.setText("URL:");
    lblNewPluginUrl.setEnabled(false);
    lblNewPluginUrl.setName("lblNewPluginUrl"); // NOI18N

    lblNewPluginServiceName.setText("Service Name:");
    lblNewPluginServiceName.setEnabled(false);
    lblNewPluginServiceName.setName("lblNewPluginServiceName"); // NOI18N

    txtNewPluginUrl.setEnabled(false);
    txtNewPluginUrl.setName("txtNewPluginUrl"); // NOI18N
    txtNewPluginUrl.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        txtNewPluginUrlActionPerformed(evt);
      }
    });
    // All three key events recompute the actual URL so it follows the URL field as the user types.
    txtNewPluginUrl.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(java.awt.event.KeyEvent evt) {
        txtNewPluginUrlKeyPressed(evt);
      }
      public void keyReleased(java.awt.event.KeyEvent evt) {
        txtNewPluginUrlKeyReleased(evt);
      }
      public void keyTyped(java.awt.event.KeyEvent evt) {
        txtNewPluginUrlKeyTyped(evt);
      }
    });

    txtNewPluginDescr.setEnabled(false);
    txtNewPluginDescr.setName("txtNewPluginDescr"); // NOI18N

    cmbNewPluginServiceName.setEnabled(false);
    cmbNewPluginServiceName.setName("cmbNewPluginServiceName"); // NOI18N

    txtNewPluginName.setEnabled(false);
    txtNewPluginName.setName("txtNewPluginName"); // NOI18N
    txtNewPluginName.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        txtNewPluginNameActionPerformed(evt);
      }
    });
    // Key listeners run before the field inserts a typed character, so the pressed and typed
    // handlers see the old text; the released handler runs after insertion and leaves the actual
    // URL matching both fields.
    txtNewPluginName.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(java.awt.event.KeyEvent evt) {
        txtNewPluginNameKeyPressed(evt);
      }
      public void keyReleased(java.awt.event.KeyEvent evt) {
        txtNewPluginNameKeyReleased(evt);
      }
      public void keyTyped(java.awt.event.KeyEvent evt) {
        txtNewPluginNameKeyTyped(evt);
      }
    });

    btnNewPlugin.setText("Register and Use the New Plugin");
    btnNewPlugin.setEnabled(false);
    btnNewPlugin.setName("btnNewPlugin"); // NOI18N
    btnNewPlugin.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnNewPluginActionPerformed(evt);
      }
    });

    lblNewPluginUrlActual.setText("Actual URL:");
    lblNewPluginUrlActual.setEnabled(false);
    lblNewPluginUrlActual.setName("lblNewPluginUrlActual"); // NOI18N

    txtNewPluginUrlActual.setEnabled(false);
    txtNewPluginUrlActual.setName("txtNewPluginUrlActual"); // NOI18N

    javax.swing.GroupLayout panelPluginNewLayout = new javax.swing.GroupLayout(panelPluginNew);
    panelPluginNew.setLayout(panelPluginNewLayout);
    panelPluginNewLayout.setHorizontalGroup(
      panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelPluginNewLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addGroup(panelPluginNewLayout.createSequentialGroup()
            .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(lblNewPluginName)
              .addComponent(lblNewPluginDescr)
              .addComponent(lblNewPluginUrl)
              .addComponent(lblNewPluginServiceName)
              .addComponent(lblNewPluginUrlActual))
            .addGap(61, 61, 61)
            .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(txtNewPluginName)
              .addComponent(txtNewPluginDescr)
              .addComponent(txtNewPluginUrl)
              .addComponent(cmbNewPluginServiceName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
              .addComponent(txtNewPluginUrlActual)))
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelPluginNewLayout.createSequentialGroup()
            .addGap(0, 0, Short.MAX_VALUE)
            .addComponent(btnNewPlugin)))
        .addContainerGap())
    );
    panelPluginNewLayout.setVerticalGroup(
      panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelPluginNewLayout.createSequentialGroup()
        .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblNewPluginName)
          .addComponent(txtNewPluginName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblNewPluginDescr)
          .addComponent(txtNewPluginDescr, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(lblNewPluginUrl)
          .addComponent(txtNewPluginUrl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(lblNewPluginUrlActual)
          .addComponent(txtNewPluginUrlActual, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginNewLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(lblNewPluginServiceName)
          .addComponent(cmbNewPluginServiceName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(btnNewPlugin)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    panelPluginExisting.setBorder(javax.swing.BorderFactory.createTitledBorder("Update/Use Existing Plugin"));
    panelPluginExisting.setEnabled(false);
    panelPluginExisting.setName("panelPluginExisting"); // NOI18N

    cmbExistingPluginName.setEnabled(false);
    cmbExistingPluginName.setName("cmbExistingPluginName"); // NOI18N
    cmbExistingPluginName.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        cmbExistingPluginNameActionPerformed(evt);
      }
    });

    lblExistingPluginName.setText("Name:");
    lblExistingPluginName.setEnabled(false);
    lblExistingPluginName.setName("lblExistingPluginName"); // NOI18N

    btnExistingPlugin.setText("Update and Use the Selected Plugin");
    btnExistingPlugin.setEnabled(false);
    btnExistingPlugin.setName("btnExistingPlugin"); // NOI18N
    btnExistingPlugin.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnExistingPluginActionPerformed(evt);
      }
    });

    lblExistingPluginDescr.setText("Description:");
    lblExistingPluginDescr.setEnabled(false);
    lblExistingPluginDescr.setName("lblExistingPluginDescr"); // NOI18N

    txtExistingPluginDescr.setEnabled(false);
    txtExistingPluginDescr.setName("txtExistingPluginDescr"); // NOI18N

    lblExistingPluginUrl.setText("URL:");
    lblExistingPluginUrl.setEnabled(false);
    lblExistingPluginUrl.setName("lblExistingPluginUrl"); // NOI18N

    lblExistingPluginServiceName.setText("Service Name:");
    lblExistingPluginServiceName.setEnabled(false);
    lblExistingPluginServiceName.setName("lblExistingPluginServiceName"); // NOI18N

    txtExistingPluginUrl.setEnabled(false);
    txtExistingPluginUrl.setName("txtExistingPluginUrl"); // NOI18N
    txtExistingPluginUrl.addKeyListener(new java.awt.event.KeyAdapter() {
      public void keyPressed(java.awt.event.KeyEvent evt) {
        txtExistingPluginUrlKeyPressed(evt);
      }
      public void keyReleased(java.awt.event.KeyEvent evt) {
        txtExistingPluginUrlKeyReleased(evt);
      }
      public void keyTyped(java.awt.event.KeyEvent evt) {
        txtExistingPluginUrlKeyTyped(evt);
      }
    });

    cmbExistingPluginServiceName.setEnabled(false);
    cmbExistingPluginServiceName.setName("cmbExistingPluginServiceName"); // NOI18N

    lblExistingPluginUrlActual.setText("Actual URL:");
    lblExistingPluginUrlActual.setEnabled(false);
    lblExistingPluginUrlActual.setName("lblExistingPluginUrlActual"); // NOI18N

    txtExistingPluginUrlActual.setEnabled(false);
    txtExistingPluginUrlActual.setName("txtExistingPluginUrlActual"); // NOI18N

    javax.swing.GroupLayout panelPluginExistingLayout = new javax.swing.GroupLayout(panelPluginExisting);
    panelPluginExisting.setLayout(panelPluginExistingLayout);
    panelPluginExistingLayout.setHorizontalGroup(
      panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelPluginExistingLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(lblExistingPluginName)
          .addComponent(lblExistingPluginDescr)
          .addComponent(lblExistingPluginUrl)
          .addComponent(lblExistingPluginServiceName)
          .addComponent(lblExistingPluginUrlActual))
        .addGap(61, 61, 61)
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(cmbExistingPluginName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(txtExistingPluginDescr)
          .addComponent(txtExistingPluginUrl)
          .addComponent(cmbExistingPluginServiceName, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(txtExistingPluginUrlActual))
        .addContainerGap())
      .addGroup(panelPluginExistingLayout.createSequentialGroup()
        .addGap(311, 311, 311)
        .addComponent(btnExistingPlugin)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );
    panelPluginExistingLayout.setVerticalGroup(
      panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelPluginExistingLayout.createSequentialGroup()
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblExistingPluginName)
          .addComponent(cmbExistingPluginName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(txtExistingPluginDescr, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(lblExistingPluginDescr))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(txtExistingPluginUrl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(lblExistingPluginUrl))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(txtExistingPluginUrlActual, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(lblExistingPluginUrlActual))
        .addGap(9, 9, 9)
        .addGroup(panelPluginExistingLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(cmbExistingPluginServiceName, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
          .addComponent(lblExistingPluginServiceName))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
        .addComponent(btnExistingPlugin)
        .addContainerGap())
    );

    panelAuth.setBorder(javax.swing.BorderFactory.createTitledBorder("Authentication Info"));
    panelAuth.setName("panelAuth"); // NOI18N

    lblParentOrgId.setText("Parent Organization ID:");
    lblParentOrgId.setName("lblParentOrgId"); // NOI18N

    lblParentOrgApiKey.setText("Parent Organization Api Key:");
    lblParentOrgApiKey.setName("lblParentOrgApiKey"); // NOI18N

    txtChildOrgId.setName("txtChildOrgId"); // NOI18N

    txtParentOrgId.setName("txtParentOrgId"); // NOI18N

    lblChildOrgId.setText("Child Organization ID:");
    lblChildOrgId.setName("lblChildOrgId"); // NOI18N

    lblAction.setText("Action:");
    lblAction.setName("lblAction"); // NOI18N

    // These two strings are compared literally, ignoring case, by the Authenticate handler and the
    // plugin getters, and the constructor selects the second one by index; renaming or reordering
    // them changes which panel everything reads.
    cmbAction.setModel(new javax.swing.DefaultComboBoxModel<>(new String[] { "Register New Plugin", "Use Existing Plugin" }));
    cmbAction.setName("cmbAction"); // NOI18N

    btnAuthenticate.setText("Authenticate");
    btnAuthenticate.setName("btnAuthenticate"); // NOI18N
    btnAuthenticate.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnAuthenticateActionPerformed(evt);
      }
    });

    jScrollPane1.setBorder(null);
    jScrollPane1.setName("jScrollPane1"); // NOI18N

    jTextPane1.setEditable(false);
    jTextPane1.setBackground(new java.awt.Color(240, 240, 240));
    jTextPane1.setBorder(null);
    jTextPane1.setContentType("text/html"); // NOI18N
    // This note is the only on-screen hint that an empty Child Organization ID means working on
    // the parent organization, which matches how getOrgId falls back to the parent id.
    jTextPane1.setText("<html>\r\n  <head>\r\n\r\n  </head>\r\n  <body>\r\n    <p style=\"margin-top: 0;font-family:tahoma;font-size:8px\">\r\n     <b> \rNote</b>: To create a new plugin, or use an existing one for the parent organization, please leave the 'Child Organization ID' field empty and then press 'Authenticate'.\n    </p>\r\n  </body>\r\n</html>\r\n"); // NOI18N
    jTextPane1.setName("jTextPane1"); // NOI18N
    jScrollPane1.setViewportView(jTextPane1);

    lblInfuseUrl.setText("INFuse URL:");
    lblInfuseUrl.setName("lblInfuseUrl"); // NOI18N

    txtInfuseUrl.setName("txtInfuseUrl"); // NOI18N

    passParentOrgApiKey.setName("passParentOrgApiKey"); // NOI18N

    btnCancel.setText("Cancel");
    btnCancel.setName("btnCancel"); // NOI18N
    btnCancel.addActionListener(new java.awt.event.ActionListener() {
      public void actionPerformed(java.awt.event.ActionEvent evt) {
        btnCancelActionPerformed(evt);
      }
    });

    javax.swing.GroupLayout panelAuthLayout = new javax.swing.GroupLayout(panelAuth);
    panelAuth.setLayout(panelAuthLayout);
    panelAuthLayout.setHorizontalGroup(
      panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelAuthLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
          .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, 0, Short.MAX_VALUE)
          .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, panelAuthLayout.createSequentialGroup()
            .addGap(0, 0, Short.MAX_VALUE)
            .addComponent(btnAuthenticate)
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addComponent(btnCancel))
          .addGroup(panelAuthLayout.createSequentialGroup()
            .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(lblParentOrgId)
              .addComponent(lblParentOrgApiKey)
              .addComponent(lblChildOrgId)
              .addComponent(lblAction)
              .addComponent(lblInfuseUrl))
            .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
            .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
              .addComponent(txtInfuseUrl, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
              .addComponent(txtParentOrgId, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
              .addComponent(passParentOrgApiKey, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
              .addComponent(txtChildOrgId, javax.swing.GroupLayout.PREFERRED_SIZE, 1, Short.MAX_VALUE)
              .addComponent(cmbAction, 0, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))))
        .addContainerGap())
    );
    panelAuthLayout.setVerticalGroup(
      panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(panelAuthLayout.createSequentialGroup()
        .addContainerGap()
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblInfuseUrl)
          .addComponent(txtInfuseUrl, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblParentOrgId)
          .addComponent(txtParentOrgId, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblParentOrgApiKey)
          .addComponent(passParentOrgApiKey, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblChildOrgId)
          .addComponent(txtChildOrgId, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(lblAction)
          .addComponent(cmbAction, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(jScrollPane1, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addGroup(panelAuthLayout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
          .addComponent(btnAuthenticate)
          .addComponent(btnCancel))
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    // The content pane stacks the authentication, new-plugin and existing-plugin panels top to
    // bottom at their preferred heights.
    javax.swing.GroupLayout layout = new javax.swing.GroupLayout(getContentPane());
    getContentPane().setLayout(layout);
    layout.setHorizontalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.TRAILING)
          .addComponent(panelPluginExisting, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(panelPluginNew, javax.swing.GroupLayout.Alignment.LEADING, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
          .addComponent(panelAuth, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        .addContainerGap())
    );
    layout.setVerticalGroup(
      layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
      .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
        .addContainerGap()
        .addComponent(panelAuth, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(panelPluginNew, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
        .addComponent(panelPluginExisting, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE)
        .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
    );

    // pack sizes the dialog to the preferred sizes of the laid-out panels.
    pack();
  }// </editor-fold>//GEN-END:initComponents

  /**
   * The checks short-circuit in order URL, org id, API key, so only the first failing field gets a
   * message and focus. The config takes the raw field text, including an empty child id.
   */
  private void btnAuthenticateActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnAuthenticateActionPerformed

    if (checkUrlValidity(txtInfuseUrl, lblInfuseUrl)
            && checkOrgId()
            && checkApiKey()) {
      InfuseManagementApiConfig config = new InfuseManagementApiConfig();
      config.setInfuseUrl(txtInfuseUrl.getText());
      config.setParentOrgId(txtParentOrgId.getText());
      config.setParentApiKey(new String(passParentOrgApiKey.getPassword()));
      config.setChildOrgId(txtChildOrgId.getText());
      InfuseManagementApiConnector connector = new InfuseManagementApiConnector(() -> config);
      try {
        setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        String action = (String) cmbAction.getSelectedItem();
        // The register branch fetches only services and leaves dpMap and the existing-plugin
        // combos untouched.
        if (action.equalsIgnoreCase("Register New Plugin")) {
          List<DTOs.DestinationService> dsList = connector.getDestinationServices();
          DefaultComboBoxModel model = new DefaultComboBoxModel();
          for (DTOs.DestinationService ds : dsList) {
            ComboInfo ci = new ComboInfo(ds.url, ds.name);
            model.addElement(ci);
          }

          cmbNewPluginServiceName.setModel(model);
          setEnabledNewPlugin(true);
          setEnabledExistingPlugin(false);
        } else {
          // The existing-plugin branch repeats the constructor's load: both lists first, then
          // clear the static maps, then services before plugins.
          List<DTOs.DestinationPlugin> dpList = connector.getDestinationPlugins();
          List<DTOs.DestinationService> dsList = connector.getDestinationServices();

          dpMap.clear();
          dsMap.clear();

          DefaultComboBoxModel modelDS = new DefaultComboBoxModel();
          for (DTOs.DestinationService ds : dsList) {
            ComboInfo cids = new ComboInfo(ds.url, ds.name);
            dsMap.put(ds.name, ds);
            modelDS.addElement(cids);
          }

          cmbExistingPluginServiceName.setModel(modelDS);

          DefaultComboBoxModel model = new DefaultComboBoxModel();
          for (DTOs.DestinationPlugin dp : dpList) {
            ComboInfo ci = new ComboInfo(dp.key, dp.name);
            dpMap.put(dp.key, dp);
            model.addElement(ci);
          }

          cmbExistingPluginName.setModel(model);
          // This explicit selection fires the plugin combo handler to fill description, URLs and
          // service. With an empty plugin list, index 0 is out of range and JComboBox throws
          // IllegalArgumentException, which the catch below turns into a message.
          cmbExistingPluginName.setSelectedIndex(0);
          setEnabledExistingPlugin(true);
          setEnabledNewPlugin(false);
        }
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage());
        setEnabledNewPlugin(false);
        setEnabledExistingPlugin(false);
      } finally {
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
      }
    }
  }//GEN-LAST:event_btnAuthenticateActionPerformed

  private void btnNewPluginActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnNewPluginActionPerformed
    // Five checks run in order; the description is optional. The plugin URL field is validated,
    // but the value sent to the server is the computed actual URL.
    if (checkUrlValidity(txtInfuseUrl, lblInfuseUrl)
            && checkOrgId()
            && checkApiKey()
            && checkUrlValidity(txtNewPluginUrl, lblNewPluginUrl)
            && checkNewPluginName()) {
      InfuseManagementApiConfig config = new InfuseManagementApiConfig();
      config.setInfuseUrl(txtInfuseUrl.getText());
      config.setParentOrgId(txtParentOrgId.getText());
      config.setParentApiKey(new String(passParentOrgApiKey.getPassword()));
      config.setChildOrgId(txtChildOrgId.getText());
      config.setName(txtNewPluginName.getText());
      config.setDescription(txtNewPluginDescr.getText());
      config.setUrl(txtNewPluginUrlActual.getText());
      // The selected service item's value becomes the service name sent with the registration.
      ComboInfo cisn = (ComboInfo) cmbNewPluginServiceName.getSelectedItem();
      config.setServiceName(cisn.getValue());

      InfuseManagementApiConnector connector = new InfuseManagementApiConnector(() -> config);
      try {
        setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        // The returned plugin's key is kept so getPluginKey can report it after the dialog closes.
        DTOs.DestinationPlugin dp = connector.registerDestinationPlugin();
        newPluginKey = dp.key;
        // Forcing the action to the register entry makes every plugin getter read the new-plugin
        // panel, whatever was selected before.
        cmbAction.setSelectedItem("Register New Plugin");
        // ok is set before hiding because for a modal dialog setVisible(true) returns to the
        // caller as soon as the dialog is hidden, and the caller reads isOk right then.
        ok = true;
        this.setVisible(false);
        this.dispose();
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage());
      } finally {
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
      }
    }
  }//GEN-LAST:event_btnNewPluginActionPerformed

  private void cmbExistingPluginNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_cmbExistingPluginNameActionPerformed
    // Looks up the selected entry in dpMap by comparing its id with each key, then fills the
    // description, URLs and service from the stored plugin.
    ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
    String serviceName = "";
    for (Map.Entry<String, DTOs.DestinationPlugin> entry : dpMap.entrySet()) {
      String pluginKey = entry.getKey();
      DTOs.DestinationPlugin dp = entry.getValue();
      if (ci.getId().equals(pluginKey)) {
        txtExistingPluginDescr.setText(dp.description);
        // The slug is the plugin name with all whitespace removed and lower-cased. If the stored
        // URL already contains it, the stored URL is the actual URL and the base is everything
        // before the last '/'. Example: name "Scan Inbox", slug "scaninbox", stored
        // "srv/hooks/scaninbox" gives base "srv/hooks". The test is contains, not a suffix match,
        // so "srv/scaninbox/v2" also counts and gives base "srv/scaninbox".
        if (dp.url.contains(ci.getValue().replaceAll("\\s+", "").toLowerCase())) {
          txtExistingPluginUrlActual.setText(dp.url);
          String url = dp.url.substring(0, dp.url.lastIndexOf("/"));
          txtExistingPluginUrl.setText(url);
        } else {
          // Otherwise the stored URL is treated as the base and the slug is appended: stored
          // "srv/hooks" gives actual "srv/hooks/scaninbox".
          String actualUrl = dp.url + "/" + ci.getValue().replaceAll("\\s+", "").toLowerCase();
          txtExistingPluginUrlActual.setText(actualUrl);
          txtExistingPluginUrl.setText(dp.url);
        }
        serviceName = dp.serviceName;
        break;
      }
    }

    // The service whose value equals the plugin's service name is selected; if none matches, the
    // previous service selection stays.
    int num = cmbExistingPluginServiceName.getItemCount();
    for (int i = 0; i < num; i++) {
      Object item = cmbExistingPluginServiceName.getItemAt(i);
      ComboInfo cids = (ComboInfo) item;
      if (cids.getValue().equals(serviceName)) {
        cmbExistingPluginServiceName.setSelectedIndex(i);
        break;
      }
    }
  }//GEN-LAST:event_cmbExistingPluginNameActionPerformed

  private void btnExistingPluginActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnExistingPluginActionPerformed
    // The same three credential checks, plus the base plugin URL; the update sends the computed
    // actual URL and the selected plugin's name.
    if (checkUrlValidity(txtInfuseUrl, lblInfuseUrl)
            && checkOrgId()
            && checkApiKey()
            && checkUrlValidity(txtExistingPluginUrl, lblExistingPluginUrl)) {
      InfuseManagementApiConfig config = new InfuseManagementApiConfig();
      config.setInfuseUrl(txtInfuseUrl.getText());
      config.setParentOrgId(txtParentOrgId.getText());
      config.setParentApiKey(new String(passParentOrgApiKey.getPassword()));
      config.setChildOrgId(txtChildOrgId.getText());
      ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
      config.setName(ci.getValue());
      config.setDescription(txtExistingPluginDescr.getText());
      config.setUrl(txtExistingPluginUrlActual.getText());
      ComboInfo cisn = (ComboInfo) cmbExistingPluginServiceName.getSelectedItem();
      config.setServiceName(cisn.getValue());
      InfuseManagementApiConnector connector = new InfuseManagementApiConnector(() -> config);

      try {
        setCursor(new java.awt.Cursor(java.awt.Cursor.WAIT_CURSOR));
        // The plugin update happens before any button update. If a later button call fails, the
        // plugin and the buttons already processed stay updated, the message is shown and the
        // dialog remains open.
        DTOs.DestinationPlugin dp = connector.updateDestinationPlugin();
        java.util.List<DTOs.Button> buttonList = connector.getButtons();
        // Every button whose first destination refers to the updated plugin by name is updated
        // too. The connector's supplier returns this same config object, so the button id set just
        // before each update is the one that call sees. A button with an empty destinations list
        // is skipped.
        for (DTOs.Button db : buttonList) {
          DTOs.Destination d = db.destinations.isEmpty() ? null : db.destinations.get(0);
          // The plugin name match is exact and case-sensitive, against the name returned by the
          // update call.
          if (d != null && d.infuse != null && d.infuse.pluginName.equals(dp.name)) {
            config.setButtonId(db.id);
            connector.updateButton(db);
          }
        }
        // Forcing the existing-plugin action makes the plugin getters read this panel after the
        // dialog closes.
        cmbAction.setSelectedItem("Use Existing Plugin");
        ok = true;
        this.setVisible(false);
        this.dispose();
      } catch (Exception e) {
        JOptionPane.showMessageDialog(this, e.getMessage());
      } finally {
        setCursor(new java.awt.Cursor(java.awt.Cursor.DEFAULT_CURSOR));
      }
    }
  }//GEN-LAST:event_btnExistingPluginActionPerformed

  private void btnCancelActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_btnCancelActionPerformed
    // Resetting ok here also covers a dialog reused after an earlier success.
    ok = false;
    this.setVisible(false);
    this.dispose();
  }//GEN-LAST:event_btnCancelActionPerformed

  private void txtNewPluginNameKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtNewPluginNameKeyTyped
    // Actual URL is the plugin URL field, a '/', then the name with all whitespace removed and
    // lower-cased: URL "srv/hooks" and name "Scan Inbox" give "srv/hooks/scaninbox"; an empty name
    // gives "srv/hooks/". The other key handlers for these two fields compute exactly the same
    // string.
    String actualUrl = txtNewPluginUrl.getText() + "/" + txtNewPluginName.getText().replaceAll("\\s+", "").toLowerCase();
    txtNewPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtNewPluginNameKeyTyped

  private void txtNewPluginUrlKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtNewPluginUrlKeyTyped
    // Same formula, triggered from the URL field, so editing either input keeps the actual URL in
    // step.
    String actualUrl = txtNewPluginUrl.getText() + "/" + txtNewPluginName.getText().replaceAll("\\s+", "").toLowerCase();
    txtNewPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtNewPluginUrlKeyTyped

  private void txtNewPluginNameKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtNewPluginNameKeyPressed
    String actualUrl = txtNewPluginUrl.getText() + "/" + txtNewPluginName.getText().replaceAll("\\s+", "").toLowerCase();
    txtNewPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtNewPluginNameKeyPressed

  private void txtNewPluginUrlKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtNewPluginUrlKeyPressed
    String actualUrl = txtNewPluginUrl.getText() + "/" + txtNewPluginName.getText().replaceAll("\\s+", "").toLowerCase();
    txtNewPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtNewPluginUrlKeyPressed

  private void txtNewPluginNameActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtNewPluginNameActionPerformed
  }//GEN-LAST:event_txtNewPluginNameActionPerformed

  private void txtNewPluginUrlActionPerformed(java.awt.event.ActionEvent evt) {//GEN-FIRST:event_txtNewPluginUrlActionPerformed
  }//GEN-LAST:event_txtNewPluginUrlActionPerformed

  private void txtNewPluginNameKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtNewPluginNameKeyReleased
    String actualUrl = txtNewPluginUrl.getText() + "/" + txtNewPluginName.getText().replaceAll("\\s+", "").toLowerCase();
    txtNewPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtNewPluginNameKeyReleased

  private void txtNewPluginUrlKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtNewPluginUrlKeyReleased
    String actualUrl = txtNewPluginUrl.getText() + "/" + txtNewPluginName.getText().replaceAll("\\s+", "").toLowerCase();
    txtNewPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtNewPluginUrlKeyReleased

  private void txtExistingPluginUrlKeyPressed(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtExistingPluginUrlKeyPressed
    // Uses the currently selected plugin's name for the slug; the result is what the update button
    // sends as the plugin URL.
    ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
    String actualUrl = txtExistingPluginUrl.getText() + "/" + ci.getValue().replaceAll("\\s+", "").toLowerCase();
    txtExistingPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtExistingPluginUrlKeyPressed

  private void txtExistingPluginUrlKeyReleased(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtExistingPluginUrlKeyReleased
    ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
    String actualUrl = txtExistingPluginUrl.getText() + "/" + ci.getValue().replaceAll("\\s+", "").toLowerCase();
    txtExistingPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtExistingPluginUrlKeyReleased

  private void txtExistingPluginUrlKeyTyped(java.awt.event.KeyEvent evt) {//GEN-FIRST:event_txtExistingPluginUrlKeyTyped
    ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
    String actualUrl = txtExistingPluginUrl.getText() + "/" + ci.getValue().replaceAll("\\s+", "").toLowerCase();
    txtExistingPluginUrlActual.setText(actualUrl);
  }//GEN-LAST:event_txtExistingPluginUrlKeyTyped

  public String getDestServiceUrl() {
    // Returns the id of the selected service item from whichever panel the action combo points at.
    String action = (String) cmbAction.getSelectedItem();
    ComboInfo ci = null;
    if (action.equalsIgnoreCase("Register New Plugin")) {
      ci = (ComboInfo) cmbNewPluginServiceName.getSelectedItem();
    } else {
      ci = (ComboInfo) cmbExistingPluginServiceName.getSelectedItem();
    }

    return ci.getId();
  }

  public String getInfuseUrl() {
    // Returns the untrimmed field text, which is also what the connector config received.
    return txtInfuseUrl.getText();
  }

  public String getOrgId() {
    // A non-empty child id wins; otherwise the parent id is returned. With child "" and parent
    // "p1" the result is "p1".
    if ((txtChildOrgId.getText() != null) && (!txtChildOrgId.getText().isEmpty())) {
      return txtChildOrgId.getText();
    }

    return txtParentOrgId.getText();
  }

  public String getPluginName() {
    String name;
    String action = (String) cmbAction.getSelectedItem();
    // For the register action this is the typed name; otherwise it is the value of the selected
    // existing plugin item.
    if (action.equalsIgnoreCase("Register New Plugin")) {
      name = txtNewPluginName.getText();
    } else {
      ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
      name = ci.getValue();
    }

    return name;
  }

  public String getPluginDescr() {
    String descr;
    String action = (String) cmbAction.getSelectedItem();
    if (action.equalsIgnoreCase("Register New Plugin")) {
      descr = txtNewPluginDescr.getText();
    } else {
      descr = txtExistingPluginDescr.getText();
    }

    return descr;
  }

  /**
   * Returns the base URL the user edited, without the name slug; getPluginUrlActual returns the
   * full URL that was sent to the server.
   */
  public String getPluginUrl() {
    String url;
    String action = (String) cmbAction.getSelectedItem();
    if (action.equalsIgnoreCase("Register New Plugin")) {
      url = txtNewPluginUrl.getText();
    } else {
      url = txtExistingPluginUrl.getText();
    }

    return url;
  }

  public String getPluginUrlActual() {
    // Returns the read-only actual URL field of the active panel, base plus slug.
    String url;
    String action = (String) cmbAction.getSelectedItem();
    if (action.equalsIgnoreCase("Register New Plugin")) {
      url = txtNewPluginUrlActual.getText();
    } else {
      url = txtExistingPluginUrlActual.getText();
    }

    return url;
  }

  public String getPluginServiceName() {
    // Returns the value of the selected service item in the active panel, the same string sent as
    // the service name.
    String sn;
    String action = (String) cmbAction.getSelectedItem();
    if (action.equalsIgnoreCase("Register New Plugin")) {
      ComboInfo ci = (ComboInfo) cmbNewPluginServiceName.getSelectedItem();
      sn = ci.getValue();
    } else {
      ComboInfo ci = (ComboInfo) cmbExistingPluginServiceName.getSelectedItem();
      sn = ci.getValue();
    }

    return sn;
  }

  public String getParentOrgId() {
    return txtParentOrgId.getText();
  }

  /**
   * Returns the key in plain text straight from the password field.
   */
  public String getParentApiKey() {
    return new String(passParentOrgApiKey.getPassword());
  }

  public String getPluginKey() {
    // For the register action this is newPluginKey, which is null unless registration succeeded in
    // this dialog; otherwise it is the id of the selected existing plugin item.
    String name;
    String action = (String) cmbAction.getSelectedItem();
    if (action.equalsIgnoreCase("Register New Plugin")) {
      name = newPluginKey;
    } else {
      ComboInfo ci = (ComboInfo) cmbExistingPluginName.getSelectedItem();
      name = ci.getId();
    }

    return name;
  }

  /**
   * @param args the command line arguments
   */
  public static void main(String args[]) {
    /* Set the Nimbus look and feel */
    //<editor-fold defaultstate="collapsed" desc=" Look and feel setting code (optional) ">
    try {
      // Switches to Nimbus if it is installed; otherwise the default look and feel stays and no
      // error is raised.
      for (javax.swing.UIManager.LookAndFeelInfo info : javax.swing.UIManager.getInstalledLookAndFeels()) {
        if ("Nimbus".equals(info.getName())) {
          javax.swing.UIManager.setLookAndFeel(info.getClassName());
          break;
        }
      }
    } catch (ClassNotFoundException ex) {
      java.util.logging.Logger.getLogger(InfusePluginConfigDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (InstantiationException ex) {
      java.util.logging.Logger.getLogger(InfusePluginConfigDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (IllegalAccessException ex) {
      java.util.logging.Logger.getLogger(InfusePluginConfigDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    } catch (javax.swing.UnsupportedLookAndFeelException ex) {
      java.util.logging.Logger.getLogger(InfusePluginConfigDialog.class.getName()).log(java.util.logging.Level.SEVERE, null, ex);
    }
    //</editor-fold>

    /* Create and display the dialog */
    java.awt.EventQueue.invokeLater(new Runnable() {
      public void run() {
        // Runs on the event dispatch thread with a null configuration, so the form opens empty.
        InfusePluginConfigDialog dialog = new InfusePluginConfigDialog(new javax.swing.JFrame(), true, null);
        // The dialog itself only disposes on close; this listener also ends the JVM when the
        // window is closed.
        dialog.addWindowListener(new java.awt.event.WindowAdapter() {
          @Override
          public void windowClosing(java.awt.event.WindowEvent e) {
            System.exit(0);
          }
        });
        dialog.setVisible(true);
      }
    });
  }

  // Variables declaration - do not modify//GEN-BEGIN:variables
  private javax.swing.JButton btnAuthenticate;
  private javax.swing.JButton btnCancel;
  private javax.swing.JButton btnExistingPlugin;
  private javax.swing.JButton btnNewPlugin;
  /**
   * The two entries are strings, and the action getters cast the selected item to String.
   */
  private javax.swing.JComboBox<String> cmbAction;
  /**
   * Declared with String, but the models installed at runtime are raw DefaultComboBoxModels
   * holding ComboInfo objects, so every read casts the selected item to ComboInfo.
   */
  private javax.swing.JComboBox<String> cmbExistingPluginName;
  private javax.swing.JComboBox<String> cmbExistingPluginServiceName;
  private javax.swing.JComboBox<String> cmbNewPluginServiceName;
  private javax.swing.JScrollPane jScrollPane1;
  private javax.swing.JTextPane jTextPane1;
  private javax.swing.JLabel lblAction;
  private javax.swing.JLabel lblChildOrgId;
  private javax.swing.JLabel lblExistingPluginDescr;
  private javax.swing.JLabel lblExistingPluginName;
  private javax.swing.JLabel lblExistingPluginServiceName;
  private javax.swing.JLabel lblExistingPluginUrl;
  private javax.swing.JLabel lblExistingPluginUrlActual;
  private javax.swing.JLabel lblInfuseUrl;
  private javax.swing.JLabel lblNewPluginDescr;
  private javax.swing.JLabel lblNewPluginName;
  private javax.swing.JLabel lblNewPluginServiceName;
  private javax.swing.JLabel lblNewPluginUrl;
  private javax.swing.JLabel lblNewPluginUrlActual;
  private javax.swing.JLabel lblParentOrgApiKey;
  private javax.swing.JLabel lblParentOrgId;
  private javax.swing.JPanel panelAuth;
  private javax.swing.JPanel panelPluginExisting;
  private javax.swing.JPanel panelPluginNew;
  private javax.swing.JPasswordField passParentOrgApiKey;
  /**
   * An empty value means the parent organization is used; see getOrgId.
   */
  private javax.swing.JTextField txtChildOrgId;
  private javax.swing.JTextField txtExistingPluginDescr;
  private javax.swing.JTextField txtExistingPluginUrl;
  /**
   * Never enabled; holds the URL computed from the base URL and the plugin name slug.
   */
  private javax.swing.JTextField txtExistingPluginUrlActual;
  private javax.swing.JTextField txtInfuseUrl;
  private javax.swing.JTextField txtNewPluginDescr;
  private javax.swing.JTextField txtNewPluginName;
  private javax.swing.JTextField txtNewPluginUrl;
  /**
   * Never enabled; kept in step with the name and URL fields by the key handlers.
   */
  private javax.swing.JTextField txtNewPluginUrlActual;
  private javax.swing.JTextField txtParentOrgId;
  // End of variables declaration//GEN-END:variables
}
