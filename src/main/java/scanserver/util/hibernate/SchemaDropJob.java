package scanserver.util.hibernate;

import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.tool.hbm2ddl.SchemaExport;
import org.hibernate.tool.schema.TargetType;

import scanclient.util.StringUtils;

/**
 * Encapsulates the functionality to drop the database schema.
 */
public class SchemaDropJob extends HibernateJob {

    private static Logger logger = LogManager.getLogger(SchemaDropJob.class);

    public SchemaDropJob() {}

    /**
     * Creates a Schema Dropping Job with the given admin credentials flag.
     * @param admin The value for the admin credentials flag, if parameter is not null, else it will leave the
     * default value.
     */
    public SchemaDropJob(Boolean admin) {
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
        DbType dbType = DbType.parseString(dbcp.getProperty("scanapp.db.type"));
        // Unlike the create job, the catalog is derived whenever it is unset, because this job has
        // no script-only mode. SQL Server names get brackets and PostgreSQL names get double
        // quotes.
        if (StringUtils.nullOrEmpty(dbcp.getProperty("hibernate.default_catalog"))) {
            if (dbType == DbType.SqlServer) {
                dbcp.setProperty("hibernate.default_catalog", StringUtils.quote(dbcp.getProperty("scanapp.db.name"), "[", "]"));
            } else if (dbType == DbType.PostgreSQL) {
                dbcp.setProperty("hibernate.default_catalog", StringUtils.quote(dbcp.getProperty("scanapp.db.name"), "\"", "\""));
            }
        }
        SchemaExport export = new SchemaExport();
        // Drops only in the database, using the same mappings the create job uses; no script is
        // written.
        export.drop(EnumSet.of(TargetType.DATABASE), getMetadata());
        // Failures are logged, not rethrown, so a caller cannot tell a partial drop from success.
        List errors = export.getExceptions();
        if (!errors.isEmpty()) {
            logger.error("Errors occurred while exporting schema!");
            for (Object ex : errors) {
                logger.error("{}", ex.toString(), ex);
            }
        }
    }
}
