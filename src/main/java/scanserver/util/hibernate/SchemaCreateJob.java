package scanserver.util.hibernate;

import java.io.File;
import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.boot.Metadata;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

import scanclient.util.StringUtils;

/**
 * Encapsulates the functionality for creating the database schema according to hibernate mappings.
 * <p>
 * Contains programmatic creation of data structure.
 * <p>
 * This job will export the schema as a DDL script (schema_create_ddl.sql) instead of creating it in the
 * database if the configuration variable "export_schema_ddl" is set to true.
 */
public class SchemaCreateJob extends HibernateJob {

    private static Logger logger = LogManager.getLogger(SchemaCreateJob.class);

    public SchemaCreateJob() {}

    /**
     * Creates a Schema Creation Job with the given admin credentials flag.
     * @param admin The value for the admin credentials flag, if parameter is not null, else it will leave the
     * default value.
     */
    public SchemaCreateJob(Boolean admin) {
        super();
        if (admin != null) {
            this.useAdminCreds = admin;
        }
    }

    @Override
    protected void execute() {
        /*
         * When using SQL-Server or PostgreSQL the default catalog is set from the database name in case the user
         * did not set a manual default catalog configuration
         */
        Properties dbcp = getDbConfigProperties();
        // parseBoolean yields false for a missing value or anything but "true" (ignoring case), so
        // the job writes to the database unless the flag is explicitly set.
        boolean exportDdlOnly = Boolean.parseBoolean(dbcp.getProperty("export_schema_ddl"));
        DbType dbType = DbType.parseString(dbcp.getProperty("scanapp.db.type"));
        // The catalog is only derived when writing to the database; a DDL script keeps whatever
        // catalog was configured, possibly none. A database named scan becomes [scan] on SQL
        // Server and "scan" on PostgreSQL. Other database types leave the catalog unset.
        if (!exportDdlOnly && StringUtils.nullOrEmpty(dbcp.getProperty("hibernate.default_catalog"))) {
            if (dbType == DbType.SqlServer) {
                dbcp.setProperty("hibernate.default_catalog", StringUtils.quote(dbcp.getProperty("scanapp.db.name"), "[", "]"));
            } else if (dbType == DbType.PostgreSQL) {
                dbcp.setProperty("hibernate.default_catalog", StringUtils.quote(dbcp.getProperty("scanapp.db.name"), "\"", "\""));
            }
        }
        logger.debug("hibernate.default_catalog={}, hibernate.default_schema={}", dbcp.getProperty("hibernate.default_catalog"), dbcp.getProperty("hibernate.default_schema"));

        Metadata metadata = getMetadata();
        SchemaExport export = new SchemaExport();
        if (exportDdlOnly) {
            // Removing an existing file keeps output from earlier runs out of the new script.
            File f = new File("schema_create_ddl.sql");
            if (f.exists()) {
                f.delete();
            }
            // Only the bare name is passed, so the script is written relative to the working
            // directory.
            export.setOutputFile(f.getName());
            export.setFormat(true);
            // Each statement ends with a newline as its delimiter.
            export.setDelimiter("\n");
            export.createOnly(EnumSet.of(TargetType.SCRIPT, TargetType.STDOUT), metadata);
        } else {
            // In database mode, the first failing statement stops the export instead of skipping
            // on to the rest.
            export.setHaltOnError(true);
            export.createOnly(EnumSet.of(TargetType.DATABASE), metadata);
        }
        // Collected errors are only logged; execute neither throws nor reports them to the caller.
        List errors = export.getExceptions();
        if (!errors.isEmpty()) {
            logger.error("Errors occurred while exporting schema!");
            for (Object ex : errors) {
                logger.error("{}", ex.toString(), ex);
            }
        }
    }

    private boolean propIs(Properties props, String propName, String propVal) {
        String prop = props.getProperty(propName);
        return prop != null && prop.equals(propVal);
    }
}
