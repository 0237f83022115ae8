package scanserver.importd.gui;

import java.awt.BorderLayout;
import java.awt.EventQueue;
import java.awt.FlowLayout;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

import scanclient.comm.JobInfo;
import scanclient.util.Holder;

import daltetec.gui.components.Translatable;

import scanserver.config.ConfigurationUtils;
import scanserver.importd.AppScope;
import scanserver.importd.Main;

/**
 * Main window of the import daemon's configuration tool: the server login (AuthenticationViewer)
 * and the source configurations of the daemon's configuration folder (ImportConfigurationsPanel).
 * Sources can be added or edited once a login has brought the server's published jobs.
 */
public class ImportConfigViewer extends JFrame implements Translatable {

    private List<JobInfo> jobs = new ArrayList<>();

    public ImportConfigViewer(File confDir) {
        setName("ImportConfigViewer");
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        cmdAuthenticate = new JButton("Server authentication...");
        cmdAuthenticate.setName("cmdAuthenticate");
        cmdAuthenticate.addActionListener(evt -> authenticate());
        JPanel pnlActions = new JPanel(new FlowLayout(FlowLayout.LEADING));
        pnlActions.add(cmdAuthenticate);

        pnlConfigurations = new ImportConfigurationsPanel(this, confDir);
        pnlConfigurations.setName("pnlConfigurations");

        getContentPane().setLayout(new BorderLayout());
        getContentPane().add(pnlActions, BorderLayout.NORTH);
        getContentPane().add(pnlConfigurations, BorderLayout.CENTER);

        translate();
        pnlConfigurations.translate();
        pack();
        setLocationRelativeTo(null);
    }

    /**
     * Opens the server login; on Save it calls back setJobs and enableEditableActions.
     */
    public void authenticate() {
        new AuthenticationViewer(this, true, new Holder<>(false), null, null).setVisible(true);
    }

    public void setJobs(List<JobInfo> jobs) {
        this.jobs = jobs;
    }

    public List<JobInfo> getJobs() {
        return jobs;
    }

    public void enableEditableActions() {
        pnlConfigurations.setEditable(true);
    }

    /**
     * Starts the tool on the daemon's home (system property importd.home, else the working
     * folder) and opens the server login.
     */
    public static void main(String[] args) throws IOException {
        File homeDir = ConfigurationUtils.homeDir(AppScope.PROPERTY_HOME_DIRECTORY);
        AppScope.init(homeDir, false);
        EventQueue.invokeLater(() -> {
            ImportConfigViewer viewer = new ImportConfigViewer(new File(homeDir, Main.CONFIG_DIR));
            viewer.setVisible(true);
            viewer.authenticate();
        });
    }

    private final JButton cmdAuthenticate;
    private final ImportConfigurationsPanel pnlConfigurations;
}
