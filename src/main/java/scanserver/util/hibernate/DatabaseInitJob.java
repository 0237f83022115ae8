/*
 * Seeds an empty database with default records inside one Hibernate transaction. The records are
 * configuration parameters, a batch menu definition, permissions, the admin user and groups, two
 * authenticators, release destinations, a global script, mobile named licensing and a page
 * counter, plus a predefined scan-to-PDF job for standalone installs. execute runs the init steps
 * in a fixed order and commits once; an exception rolls back and is rethrown. The standalone flag,
 * read at the start of execute, is shared by the steps that branch on it.
 */
package scanserver.util.hibernate;

import com.miriria.tc.model.object.NuanceOcrConfig;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;

import org.hibernate.Session;
import org.hibernate.type.StringType;

import scanclient.comm.ConfigConst;
import scanclient.model.Job;
import scanclient.model.auth.Authenticator;
import scanclient.model.auth.AuthenticatorLoginModule;
import scanclient.model.auth.AuthenticatorMatcher;
import scanclient.model.auth.Group;
import scanclient.model.auth.User;
import scanclient.model.auth.perm.AdminPermission;
import scanclient.model.auth.perm.Permission;

import daltetec.branding.Brand;
import daltetec.custom.CustomBatchMenuDefinition;
import daltetec.custom.CustomGetNodesDefinition;
import daltetec.custom.NodeSelectionType;
import daltetec.model.release.DestinationHelper;
import daltetec.model.release.ImageOutputUtils;
import daltetec.model.release.ImagesReleaseCommon;
import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;
import daltetec.model.release.ScriptingReleaseCommon;
import daltetec.model.workflow.WorkflowUtils;
import daltetec.scripting.DefaultScript;
import daltetec.scripting.ScriptEnvironmentFactory;
import daltetec.util.ConfigurationProperty;
import daltetec.util.SafeMethods;

import scanserver.auth.model.UserPrincipal;
import scanserver.licensing.NamedLicenseEntrySet;
import scanserver.licensing.PageCounter;
import scanserver.model.JobPublishEntities;
import scanserver.model.ServerProperties;

/**
 * Initializes database with the default records.
 */
public class DatabaseInitJob extends HibernateJob {

    /**
     * Stays false until execute reads ConfigConst.isStandalone(), so the init methods see the real
     * value only when called through execute.
     */
    private boolean standalone = false;

    protected void execute() {
        Session s = newSession();
        try {
            s.beginTransaction();
            // Read before any init step, because initReleaseDestinations and the final standalone
            // branch both depend on it.
            standalone = ConfigConst.isStandalone();

            // Order matters: createStandalonePredefinedJobs queries the images release destination
            // and the admin user, both saved earlier in this same session.
            initConfigurationParameters(s);
            initBatchMenuDefinition(s);
            initUsersAndGroups(s);
            initAuthenticators(s);
            initReleaseDestinations(s);
            initGlobalScript(s);
            initMobileNamedLicensing(s);
            initSystemPageCounter(s);
            if (standalone) {
                createStandalonePredefinedJobs(s);
            }

            // One commit covers every step.
            s.getTransaction().commit();
        } catch (Exception ex) {
            System.out.println("Failed to initialize database: " + ex);
            ex.printStackTrace(System.out);
            // The transaction is rolled back before the exception is rethrown to the caller; the
            // session is still closed by the finally block.
            SafeMethods.rollback(s.getTransaction());
            throw ex;
        } finally {
            closeSession(s);
        }
    }

    /**
     * Disk, images, scripting and file move destinations are always created (those whose handler
     * class is in the tree). Plugin destinations are added only when standalone.
     */
    private void initReleaseDestinations(Session s) {
        // Unlike the images and scripting destinations, which come from helper factories, the disk
        // destination and its parameter list are built inline here.
        ReleaseDestination diskRelDest = new ReleaseDestination("Disk Export", "scanserver.released.dests.DiskRelease");
        diskRelDest.setDescription("Exporting to disk files");
        diskRelDest.setConfigurationHelperClass("scanclient.gui.release.ReleaseToDiskSetupPanel");
        diskRelDest.setServerValidationClass("daltetec.model.release.DiskReleaseCommon");
        diskRelDest.setParameters(Arrays.asList(
                new ReleaseParam("MaxConcurrentThreads", "Maximum concurrent threads", "", false, true),
                new ReleaseParam("Template", "Template", "XmlReleaseTemplate.vm", true, false, false, true),
                new ReleaseParam("OutputDirectory", "Output root directory", "", true, false),
                new ReleaseParam("OutputFilename", "Output filename", "", true, false),
                new ReleaseParam("OvewriteExistingFile", "Overwrite existing file", Boolean.toString(true), true, false),
                new ReleaseParam("RunForDocuments", "Run for documents", "false", false, false, false, true)
        ));

        s.save(diskRelDest);

        // The standalone flag is passed on, so the images destination's definition can differ
        // between standalone and server installs.
        ReleaseDestination imgRelDest = ImagesReleaseCommon.createImagesReleaseDestination(standalone);
        s.save(imgRelDest);

        ReleaseDestination scriptingRelDest = ScriptingReleaseCommon.createScriptingReleaseDestination();
        s.save(scriptingRelDest);

        ReleaseDestination fileMoveRelDest = new ReleaseDestination("File / folder Move / Delete",
                "scanserver.released.dests.FileMoveRelease");
        fileMoveRelDest.setConfigurationHelperClass("scanclient.gui.release.FileMoveSetupPanel");
        fileMoveRelDest.setDescription("Move / rename a file or folder within a file system, or Delete source files generated from a previous Images Export Configuration");
        fileMoveRelDest.setParameters(Arrays.asList(
                new ReleaseParam("FileToMove", "File or folder to move / rename", "", true, false, false, true),
                new ReleaseParam("MoveTo", "Move to or new name", "", true, false, false, true),
                new ReleaseParam("DeleteGeneratedFiles", "Delete source files generated from a previous Images Export Configuration", "false", true, false, false, true)
        ));
        s.save(fileMoveRelDest);


        // Plugin destinations are discovered with ServiceLoader from providers registered on the
        // classpath. A helper whose getDefinition returns null is skipped rather than saved.
        if (standalone) {
            ServiceLoader<DestinationHelper> destHelpers = ServiceLoader.load(DestinationHelper.class);
            for (DestinationHelper dh : destHelpers) {
                ReleaseDestination rd = dh.getDefinition();
                if (rd != null) {
                    s.save(rd);
                }
            }
        }
    }

    private void initUsersAndGroups(Session s) {

        // Every known permission is persisted before the Administrators group, which references
        // AdminPermission.
        for (Permission p : Permission.getAllPermissions()) {
            s.save(p);
        }

        Group g = new Group("Administrators");
        g.addPermission(AdminPermission.INSTANCE);

        User u = new User();
        u.setUserName("admin");
        // Must match the name of the Authenticator created in initAuthenticators.
        u.setAuthenticator("SystemAuthenticator");
        // The group is both a member group and the primary group of the admin user.
        u.getGroups().add(g);
        u.setPrimaryGroup(g);

        s.save(u);
        s.save(g);

        Group ccGroup = Group.createClientComponentGroup();
        s.save(ccGroup);
    }

    private void initAuthenticators(Session s) {
        // Creates the built-in authenticator referenced by the admin user, with one SUFFICIENT
        // login module. User creation and group refresh are turned off for it.
        Authenticator auth = new Authenticator("SystemAuthenticator", 5, "scanserver.auth.ScanserverPrincipal", null);
        auth.getLoginModules().add(new AuthenticatorLoginModule("scanserver.auth.ScanserverLoginModule", AuthenticatorLoginModule.LoginModuleControlFlag.SUFFICIENT, null));
        auth.setCreateUsers(false);
        auth.setRefreshGroups(false);
        auth.setDescription(Brand.getInstance().getString(Brand.PRODUCT_NAME));
        s.save(auth);

        // Unlike SystemAuthenticator, this matcher has user creation and group refresh enabled.
        AuthenticatorMatcher extMatcher = new AuthenticatorMatcher("AuthenticationService", 6, null, UserPrincipal.class.getName(), null);
        extMatcher.setDescription("Identity Provider and Single Sign-On Authentication");
        extMatcher.setCreateUsers(true);
        extMatcher.setRefreshGroups(true);
        s.save(extMatcher);
    }

    private void initConfigurationParameters(Session s) {
        insertConfigurationParameters(s, ServerProperties.DEFAULT_PROPERTIES);
    }

    private void initBatchMenuDefinition(Session s) {
        CustomBatchMenuDefinition menuDef = new CustomBatchMenuDefinition();
        // Three default next-node definitions are stored in the order added; 'I' appears twice,
        // once with OPEN_NEXT and once with SHOW_LIST.
        menuDef.getNextNodesDefs().add(CustomGetNodesDefinition.createDefault('S', NodeSelectionType.SHOW_LIST));
        menuDef.getNextNodesDefs().add(CustomGetNodesDefinition.createDefault('I', NodeSelectionType.OPEN_NEXT));
        menuDef.getNextNodesDefs().add(CustomGetNodesDefinition.createDefault('I', NodeSelectionType.SHOW_LIST));

        s.save(menuDef);
    }

    /**
     * Writes each property with a raw SQL insert. Value and description are passed through
     * NullSafeString.writeDbString before binding. An update count other than 1 only prints an
     * error and the loop continues, so the transaction is not aborted by it.
     */
    public static void insertConfigurationParameters(Session s, ConfigurationProperties props) {
        for (ConfigurationProperty prop : props.values()) {
            String value = NullSafeString.writeDbString(prop.getValue());
            String description = NullSafeString.writeDbString(prop.getDescription());

            int rc = s.createSQLQuery("insert into ConfigurationParameters(name, value, description) values(:name, :value, :desc)")
                    .setParameter("name", prop.getName(), StringType.INSTANCE)
                    .setParameter("value", value, StringType.INSTANCE)
                    .setParameter("desc", description, StringType.INSTANCE)
                    .executeUpdate();
            if (rc != 1) {
                System.err.println("Failed to insert configuration parameter " + prop.getName());
            }
        }
    }

    private void initGlobalScript(Session s) {
        // The global script is stored in ClientStore under this fixed client ID; it is read
        // through ScriptEnvironmentFactory for DefaultScript.Global.
        String clientID = "global:conf:script";
        String script = ScriptEnvironmentFactory.getScript(DefaultScript.Global);
        int rc = s.createSQLQuery("insert into ClientStore(Storage, ClientID) values (:ST, :CID)").setParameter("ST", script, StringType.INSTANCE).setParameter("CID", clientID, StringType.INSTANCE).executeUpdate();
        // As with configuration parameters, a failed insert is only reported, not thrown.
        if (rc != 1) {
            System.err.println("Failed to insert default global script");
        }
    }

    private void initMobileNamedLicensing(Session s) {
        NamedLicenseEntrySet.createAndSaveInDB("mobile", s);
    }

    private void initSystemPageCounter(Session s) {
        PageCounter.createAndSaveInDB(s);
    }

    private void createStandalonePredefinedJobs(Session s) {
        // Builds a template job whose workflow and images release configuration export scanned
        // pages to a searchable PDF on the user's desktop.
        Job job = Job.createJobForStandalone();
        job.setName("Scan to s-PDF");
        job.setDescription("Scan to a searchable PDF on your desktop");
        job.setWorkflow(WorkflowUtils.createWorkflow_ScanExport());

        // Looks up the destination by handler class name. uniqueResult returns null when no row
        // matches and throws when several do.
        ReleaseDestination imgRelDest = (ReleaseDestination) s.createQuery("from ReleaseDestination where releaseHandlerClass = :imgRelClass")
                .setParameter("imgRelClass", "scanserver.released.dests.ImagesRelease", StringType.INSTANCE).uniqueResult();
        ReleaseConfiguration imgRelConf = new ReleaseConfiguration("Export to s-PDF", imgRelDest);
        imgRelConf.setDescription("Export images to a searchable PDF");

        List<ReleaseParam.Def> defs = ReleaseParam.getDefs(imgRelConf);
        // The capacity is sized so the default 0.75 load factor needs no rehash; for example, 12
        // defs give 12 / 0.75 + 1 = 17.
        Map<String, ReleaseParam.Def> defsByName = new HashMap<String, ReleaseParam.Def>((int) (defs.size() / 0.75) + 1);
        for (ReleaseParam.Def def : defs) {
            defsByName.put(def.getName(), def);
        }

        // Values are keyed by the Def objects looked up by name, not by the name itself.
        Map<ReleaseParam.Def, String> values = new HashMap<ReleaseParam.Def, String>((int) (defs.size() / 0.75) + 1);
        values.put(defsByName.get("ImageFormat"), ImageOutputUtils.ImageFormat.PDFplusTEXT_NUANCE.name());
        values.put(defsByName.get("BinaryCompression"), ImageOutputUtils.TifCompression.NUANCE_TIF_G4.name());
        values.put(defsByName.get("ColorCompression"), ImageOutputUtils.TifCompression.NUANCE_JPEG_GOOD.name());
        // Points at a Desktop folder under the JVM's user.home, joined with ConfigConst.SEP.
        values.put(defsByName.get("OutputDirectory"), System.getProperty("user.home") + ConfigConst.SEP + "Desktop");
        values.put(defsByName.get("OutputFilename"), "${CurrentDate:yyyy-MM-dd}-Batch${BatchID}/Document${DocumentIndex}");
        NuanceOcrConfig ocrConfig = new NuanceOcrConfig();
        ocrConfig.setEngine(NuanceOcrConfig.NuanceOcrEngine.DEFAULT);
        ocrConfig.setLanguages(Arrays.asList(NuanceOcrConfig.NuanceOcrLanguage.LANG_ENG));
        ocrConfig.setMode(NuanceOcrConfig.NuanceOcrLangMode.SINGLE_LANG);
        values.put(defsByName.get("OcrSettings"), ImagesReleaseCommon.encodeOcrConfig(ocrConfig));
        // Copies the collected values onto the configuration's own parameter objects.
        ReleaseParam.setParametersValuesFromDefs(imgRelConf.getParameters(), values);

        job.getBatchIndexClass().addReleaseConfiguration(imgRelConf);

        // Fetches the admin user saved by initUsersAndGroups so the job records its creator.
        User admin = s.createQuery("from User where userName = :userName", User.class).setParameter("userName", "admin", StringType.INSTANCE).uniqueResult();
        job.setCreatedBy(admin);

        // Saved under the entity name JobTpl; the save assigns the id, which is why instanceId can
        // only be set afterwards.
        s.save("JobTpl", job);

        job.setInstanceId(job.getId());

        // The published copy carries the template's id as its instanceId, linking the two rows.
        Job pubJob = HbHelpers.copyJobForPublishing(job, JobPublishEntities.jobPublisher());
        pubJob.setInstanceId(job.getId());
        pubJob.setPublished(true);

        s.save("JobTpl", pubJob);

        // These changes come after the template was saved; since job is persistent in this
        // session, they are written at flush or commit.
        Date now = new Date();
        job.setLastModified(now);
        job.setLastPublished(now);
        job.setPublished(true);

        // Stores a configuration property marking Nuance as available, alongside the job that
        // depends on it.
        ConfigurationProperties.saveOrUpdateToDb("scanapp.client.nuance_available", "true", null, s);
    }

}
