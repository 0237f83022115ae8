package scanserver.standalone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

import scanclient.comm.ConfigConst;
import scanclient.model.UuidUtil;

import daltetec.util.AntScriptRunner;
import daltetec.util.SafeMethods;

import scanserver.util.PersistenceUtil;

/**
 * This class is responsible for setting up the H2 database properties like the location of the db.
 */
public class DatabaseWrapper {
    private static final Logger      logger = Logger.getLogger(DatabaseWrapper.class);
    private static       boolean     inDevEnv;

    /**
     * Procedure to initialize the database and return the properties containing the db config. The procedure
     * uses the directory specified as the only parameter.
     * This method checks if the db exists. If not it creates a default setup with H2.
     * 
     * @param   appDir      An absolute path where the application is executed from and where the config db
     *                              is located.
     * @return  The database configuration properties.
     */
    public static Properties initialize(String appDir) {
        String devFlag = System.getProperty("netbeans");
        inDevEnv = devFlag != null && devFlag.equals("true");

        File dbConfFile = new File(appDir, "database.properties");
        if (!dbConfFile.exists()) {
            logger.info("No database configuration found, creating default with H2.");
            createDefaultConfiguration(dbConfFile, new File(appDir));
        }

        // Load the database configuration properties:
        File        cacheConfDir;
        if (inDevEnv)
            cacheConfDir = new File("../server/src/conf");
        else
            cacheConfDir = new File("../persistence");

        logger.debug(String.format("Loading database configuration from %s, %s.", dbConfFile.getAbsolutePath(),
                cacheConfDir.getAbsolutePath()));
        Properties  dbProps = PersistenceUtil.loadDbConfigProperties(dbConfFile.getParentFile(),
                cacheConfDir);

        checkDbSchemaVersion(dbProps);

        return dbProps;
    }

    /**
     * Creates a default H2 database configuration using default properties specified in h2.properties. The
     * configuration file containing the properties is stored in dbConfFile.
     * 
     * @param dbConfFile        File to store the properties.
     * @param appDir            The directory where the file is supposed to be stored.
     */
    private static void createDefaultConfiguration(File dbConfFile, File appDir) {
        Properties              props = new Properties();
        InputStream             in = null;

        try {
            in = DatabaseWrapper.class.getResourceAsStream("/h2.properties");
            props.load(in);
        } catch (IOException ex) {
            throw new RuntimeException("Error while loading default H2 configuration", ex);
        } finally {
            SafeMethods.close(in);
        }

        try {
            props.setProperty("scanapp.db.name", new File(appDir, "standalone-db/h2db").getCanonicalPath());
        } catch (IOException ex) {
            throw new RuntimeException("Error while acquiring canonical path", ex);
        }
        props.setProperty("scanapp.db.username", "ScanAppUser");
        props.setProperty("scanapp.db.userpwd", "9s2aLBB0dIfImW7sh+9Rkw==");
        props.setProperty("scanapp.db.uuid", UuidUtil.generateUuid());

        OutputStream    out = null;
        try {
            if (!dbConfFile.createNewFile())
                throw new RuntimeException("Failed to create database configuration file");

            out = new FileOutputStream(dbConfFile);
            props.store(out, "Database configuration file - DO NOT EDIT");
        } catch (IOException ex) {
            throw new RuntimeException("Error while creating database configuration file", ex);
        } finally {
            SafeMethods.close(out);
        }
    }

    /**
     * Checks the db schema version.
     * 
     * @param   dbProps         The database configuration properties to connect to the db.
     */
    private static void checkDbSchemaVersion(Properties dbProps) {
        boolean         doUpgrade = false;
        try {
            String schemaVersion = PersistenceUtil.getDbSchemaVersion(dbProps);
            logger.info("DB schema version is " + schemaVersion);
            if (schemaVersion.equals(ConfigConst.DBVERSION))
                return;

            logger.info("Incompatible Schema version: '" + schemaVersion + "', expected: '" + 
                    ConfigConst.DBVERSION + "'");
            doUpgrade = true;
        } catch (Exception ex) {
            logger.error("Could not get DB schema version: " + ex);
            createDb(dbProps);
        }
        // [NOTE] leave this outside the catch block
        if (doUpgrade)
            upgradeDb(dbProps);
    }

    /**
     * Creates a new empty database.
     * 
     * @param dbProps       The database configuration properties to connect to the db.
     */
    private static void createDb(Properties dbProps) {
        try {
            logger.info("Creating new Database");
            runAntDbScript(dbProps, "create_everything", "initialize");
            logger.info("DB schema created and initialized");
        } catch (Exception ex) {
            logger.error("Database creation failed", ex);
            throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
        }
    }

    /**
     * Upgrade process invoked when the db schema version is not up-to-date.
     * 
     * @param dbProps       The database configuration properties to connect to the db.
     */
    private static void upgradeDb(Properties dbProps) {
        try {
            logger.info("Upgrading Database");
            runAntDbScript(dbProps, "upgrade_schema");
            logger.info("DB upgraded successfully");
        } catch (Exception ex) {
            logger.error("Database upgrade failed", ex);
            throw ex instanceof RuntimeException ? (RuntimeException)ex : new RuntimeException(ex);
        }
    }

    /**
     * Calls the SQL administration tool using the ant build script with the passed in properties
     * to perform a routine on the SQL database determined by the properties. The ant target thus
     * called are specified in the <code>targets</code> parameter.
     * 
     * @param dbProps       The database properties specifying what database to operated on.
     * @param targets       One or multiple ant targets to be called on the ant build script. The 
     *                              targets are called synchronously in the order they are specified.
     */
    private static void runAntDbScript(Properties dbProps, String... targets) {
        try {
            File scriptFile = new File("../persistence/db-config.xml");
            AntScriptRunner ant = new AntScriptRunner(scriptFile, null, 0);
            ant.setProperties(dbProps);

            // Now execute all the targets specified
            for (String target : targets) {
                ant.runTarget(target);
                logger.debug("Ant target [" + target + "] successfully executed");
            }
        } catch (AntScriptRunner.AntException antex) {
            logger.error("Failed to execute ant script: ", antex);
            throw new RuntimeException(antex);
        }
    }
}
