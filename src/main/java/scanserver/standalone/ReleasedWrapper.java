/*
 * Sets up and starts the embedded release daemon for the standalone server. initialize builds the
 * per-database images directory and extends the JNA library path in the system properties. It then
 * calls initializeNuance, registers a license-limited ResourceSemaphore when the license sets one,
 * and configures and starts ReleaseDaemon. The daemon's release events are forwarded to the
 * caller's Listener, and shutdown stops the daemon again.
 */
package scanserver.standalone;

import java.io.File;
import java.util.Properties;

import org.apache.log4j.Logger;

import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.ResourceSemaphore;
import daltetec.model.release.ImageOutputUtilsPdf;

import scanserver.licensing.Licensing;
import scanserver.licensing.ResourceSemaphoreImpl;
import scanserver.model.ReleaseInstance;
import scanserver.released.Main;
import scanserver.released.ReleaseDaemon;

/**
 * This class is responsible for initializing the releasing services in server. 
 */
public class ReleasedWrapper {
    private static final Logger         LOG = Logger.getLogger(ReleasedWrapper.class);

    /**
     * Callbacks the daemon's release events are forwarded to; it has no error callback of its own.
     */
    public interface Listener {
        void startRelease(long batchId);
        void endRelease(long batchId);
    }

    public static void initialize(String imagesDir, Properties dbProps, final Listener lsnr) {
        String dbUuid = dbProps.getProperty("scanapp.db.uuid");
        // No separator is added before the UUID, so imagesDir must already end with one:
        // "/data/images/" with UUID "abc" becomes "/data/images/abc/".
        if (dbUuid != null)
            imagesDir = imagesDir + dbUuid + "/";

        File        imagesDirFile = new File(imagesDir);

        Properties  props = new Properties();
        props.setProperty("released.page.image.directory", imagesDir);
        props.setProperty("released.batch.release.max.attempts", "2");
        props.setProperty("released.batch.polling.interval", "2");
        props.setProperty("released.batch.max.count", "10");

        // Obtain the JNA library path from the system properties. If not found, then start from ""
        String devFlag = System.getProperty("netbeans");
        boolean inDevEnv = devFlag != null && devFlag.equals("true");
        final String JNA_LIB_PATH = "jna.library.path";
        String jnaLibPath = System.getProperty(JNA_LIB_PATH);
        // Entries are joined with File.pathSeparator; on Unix an existing "/opt/lib" becomes
        // "/opt/lib:nativelib:../add-ons/nuance-ocr". The relative entries resolve against the
        // working directory.
        if (jnaLibPath == null)
            jnaLibPath = "";
        else
            jnaLibPath += File.pathSeparator;
        // Add local dir (for any library that we ship with application)
        jnaLibPath += "nativelib" + File.pathSeparator;
        // The base dir may vary based on whether we are running in the IDE or not in the IDE
        if (inDevEnv)
            jnaLibPath += "../../../test/add-ons/nuance-ocr";
        else
            jnaLibPath += "../add-ons/nuance-ocr";

        // This is a global system property, and it is set before the initializeNuance call below.
        System.setProperty(JNA_LIB_PATH, jnaLibPath);
        LOG.info(String.format("JNA Library Path: %s", jnaLibPath));

        // Initialize Nuance with the correct resources
        ImageOutputUtilsPdf.initializeNuance(ImageOutputUtilsPdf.NuanceEnvironment.Server, null);

        // Restrict the number of users for Nuance:
        Integer nuanceMaxUsers = (Integer)Licensing.getLicense().
                getAttribute(LicenseAttribute.NUANCE_MAX_USERS);
        // Without this attribute no semaphore is registered here, so this code sets no user limit.
        if (nuanceMaxUsers != null) {
            LOG.info(String.format("Registering ResourceSemaphore for %s with max %d",
                    LicenseAttribute.NUANCE_MAX_USERS.getId(), nuanceMaxUsers));
            ResourceSemaphore.registerForAttribute(LicenseAttribute.NUANCE_MAX_USERS, new 
                    ResourceSemaphoreImpl(LicenseAttribute.NUANCE_MAX_USERS, nuanceMaxUsers));
        }

        try {
            // released.home is set before Main.initConfig runs. The relative path "../released" is
            // resolved against the working directory.
            System.setProperty("released.home", new File("../released").getCanonicalPath());
            Main.initConfig();
            ReleaseDaemon.initialize(imagesDirFile);
            ReleaseDaemon.instance().setReleaseInstanceInfo(
                    new ReleaseInstance("StandaloneReleasedInstance",
                    "Embedded Export",
                    "localhost", "", ""));
            // The listener is set before any release can start, so it hears of every batch.
            ReleaseDaemon.instance().setReleaseListener(new ReleaseDaemon.ReleaseListener() {
                @Override
                public void startRelease(long batchId) {
                    lsnr.startRelease(batchId);
                }

                @Override
                public void endRelease(long batchId) {
                    lsnr.endRelease(batchId);
                }

                @Override
                public void errorReleasing(long batchId) {
                    // A failed release is reported through endRelease, so the caller hears of the
                    // batch ending either way.
                    lsnr.endRelease(batchId);
                }
            });
            // Batches left locked are resumed before polling for new batches starts.
            ReleaseDaemon.instance().resumeLockedBatches();
            ReleaseDaemon.instance().startPollingForBatches();
        } catch (Exception ex) {
            // Any checked or unchecked failure during daemon setup is rethrown unchecked, with its
            // cause kept.
            throw new RuntimeException("Error while initializing ReleaseDaemon", ex);
        }
    }

    /**
     * Calls shutdown and then stopPolling on the daemon. Errors here are only logged, so a failed
     * shutdown does not propagate to the caller.
     */
    public static void shutdown() {
        try {
            ReleaseDaemon.instance().shutdown();
            ReleaseDaemon.instance().stopPolling();
        } catch (Exception ex) {
            LOG.error("Error while shutting down ReleaseDaemon", ex);
        }
    }
}
