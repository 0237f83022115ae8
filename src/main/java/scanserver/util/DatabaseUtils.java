/*
 * Prepares and runs the SQL scripts and Hibernate schema jobs that create or drop the
 * application's database, user/login and schema. Each of these steps first checks that the
 * connecting account has the rights it needs. The do*Action methods validate the action with
 * createOrDrop, find a per-database-type script under the persistence directory's db-scripts
 * folder and check permissions through getDBUserPermissions. They then pass the script to
 * prepareAndExecuteSqlScript, which preprocesses and token-replaces it into a temp file and runs
 * it statement by statement on the caller's connection. Schema actions also run a Hibernate job
 * between optional before and after scripts, and create runs stop on the first failing statement
 * while drop runs carry on.
 */
package scanserver.util;

import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.util.FileUtils;
import scanclient.util.StringUtils;

import daltetec.util.SafeMethods;

import scanserver.ant.PreprocessorFilter;
import scanserver.ant.ReplaceTokensFilter;
import scanserver.util.hibernate.DbType;
import scanserver.util.hibernate.HibernateJobExecutor;
import scanserver.util.hibernate.SchemaCreateJob;
import scanserver.util.hibernate.SchemaDropJob;

public class DatabaseUtils
{
    public final static Logger logger = LogManager.getLogger(DatabaseUtils.class);
    
    /**
     * Get the DB user permissions for the DB user described by the given connection properties.
     * @param dbProps Database connection properties.
     * @param createDBProp Output prop name for whether user can create a database.
     * @param createUserProp Output prop name for whether the user can create/drop a user.
     * @param createSchemaProp Output prop name for whether the user can create a schema.
     * @param alterSchemaProp Output prop name for whether the user can alter a schema.
     * @param accessSchemaProp Output prop name for whether the user can access the schema.
     */
    public static Map getDBUserPermissions(Properties dbProps, String createDBProp, String createUserProp, String createSchemaProp, String alterSchemaProp, String accessSchemaProp)
        throws Exception
    {
        // Try-with-resources closes the connection opened here once the overload below has
        // returned its result or thrown.
        try (Connection con = PersistenceUtil.connectToDB(dbProps)) {
            return getDBUserPermissions(con, dbProps, createDBProp, createUserProp, createSchemaProp, alterSchemaProp, accessSchemaProp);
        }
    }
    
    /**
     * Checks only the permissions whose output property name is non-null and non-empty, and stores
     * each result under that name as the string "true" or "false". A name passed as null leaves no
     * entry at all, so callers must read only the keys they asked for. Each check dispatches on
     * scanapp.db.type to the SQL Server or PostgreSQL helper, and a type with no branch for that
     * check yields "false". Example: passing only createDBProp "canCreateDB" returns a map holding
     * that single key.
     */
    public static Map getDBUserPermissions(Connection con, Properties dbProps, String createDBProp, String createUserProp, String createSchemaProp, String alterSchemaProp, String accessSchemaProp)
        throws Exception
    {
        Properties outputProps = new Properties();

        DbType databaseType = DbType.parseString(dbProps.getProperty("scanapp.db.type"));
        // Database name and schema are read with get rather than getProperty, so values held only
        // as Properties defaults are not seen here.
        String dbName = (String)dbProps.get("scanapp.db.name");
        String dbSchema = (String)dbProps.get("scanapp.db.schema");

        logger.debug("Getting DB permissions for databaseType={}, database={}, schema={}", databaseType, dbName, dbSchema);
        
        if (!StringUtils.nullOrEmpty(createDBProp)) {
            boolean canCreateDB = false;
            if (databaseType == DbType.SqlServer) {
                canCreateDB = SQLServerUtils.checkUserHasDbCreate(con);
            }
            else if (databaseType == DbType.PostgreSQL) {
                canCreateDB = PostgreSQLUtils.checkUserCanCreateDB(con);
            }
            outputProps.setProperty(createDBProp, Boolean.toString(canCreateDB));
            logger.debug("canCreateDB={}", canCreateDB);
        }
        
        if (!StringUtils.nullOrEmpty(createUserProp)) {
            boolean canCreateUser = false;
            if (databaseType == DbType.SqlServer) {
                canCreateUser = SQLServerUtils.checkUserHasLoginControl(con);
            }
            else if (databaseType == DbType.PostgreSQL) {
                canCreateUser = PostgreSQLUtils.checkUserCanCreateRole(con);
            }
            outputProps.setProperty(createUserProp, Boolean.toString(canCreateUser));
            logger.debug("canCreateUser={}", canCreateUser);
        }
        
        if (!StringUtils.nullOrEmpty(createSchemaProp)) {
            boolean canCreateSchema = false;
            if (databaseType == DbType.SqlServer) {
                // Only the SQL Server schema-creation check takes the isAzure flag; a missing
                // value or any value other than "true" parses to false.
                boolean isAzure = Boolean.parseBoolean(dbProps.getProperty("scanapp.db.isAzure"));
                canCreateSchema = SQLServerUtils.checkUserCanCreateSchema(con, dbName, dbSchema, isAzure);
            }
            else if (databaseType == DbType.PostgreSQL) {
                canCreateSchema = PostgreSQLUtils.checkUserCanCreateSchema(con, dbName);
            } else if (databaseType == DbType.Oracle) {
                canCreateSchema = true; // TODO - Add the Oracle specific check. For now, nothing...
            }
            outputProps.setProperty(createSchemaProp, Boolean.toString(canCreateSchema));
            logger.debug("canCreateSchema={}", canCreateSchema);
        }

        if (!StringUtils.nullOrEmpty(alterSchemaProp)) {
            boolean canAlterSchema = false;
            if (databaseType == DbType.SqlServer) {
                canAlterSchema = SQLServerUtils.checkUserCanAlterSchema(con, dbName, dbSchema);
            }
            else if (databaseType == DbType.PostgreSQL) {
                canAlterSchema = PostgreSQLUtils.checkUserCanAlterSchema(con, dbSchema);
            } else if (databaseType == DbType.Oracle) {
                canAlterSchema = true; // TODO - Add the Oracle specific check. For now, nothing...
            }
            outputProps.setProperty(alterSchemaProp, Boolean.toString(canAlterSchema));
            logger.debug("canAlterSchema={}", canAlterSchema);
        }
        
        if (!StringUtils.nullOrEmpty(accessSchemaProp)) {
            boolean canAccessSchema = false;
            if (databaseType == DbType.SqlServer) {
                canAccessSchema = SQLServerUtils.checkUserHasSchemaAccess(con, dbSchema);
            }
            else if (databaseType == DbType.PostgreSQL) {
                canAccessSchema = PostgreSQLUtils.checkUserCanUseSchema(con, dbSchema);
            } else if (databaseType == DbType.Oracle) {
                canAccessSchema = true; // TODO - Add the Oracle specific check. For now, nothing...
            }
            outputProps.setProperty(accessSchemaProp, Boolean.toString(canAccessSchema));
            logger.debug("canAccessSchema={}", canAccessSchema);
        }

        // Returned as a raw Map whose keys and values are Strings, which is why callers compare
        // the result with equals("true").
        return outputProps;
    }
    

    
    /**
     * Each input line first goes through the preprocessor, which returns null for lines excluded
     * by the active definitions. Lines whose trimmed text starts with "--" are then dropped, and
     * only the surviving lines get token replacement before the whole list is written to out. The
     * caller's tokens are joined by database, user, password, schema, dbuuid and dbversion values
     * taken from dbProps and from the required DB version. Because the comment check runs before
     * replacement, a replaced value is never tested for the comment marker.
     */
    public static void prepareSqlScript(Properties dbProps, File in, File out, List<String> definitions, List<ReplaceTokensFilter.TokenKeyVal> tokens)
            throws IOException, ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        List<String> linesIn = FileUtils.readFile(in);
        List<String> linesOut = new ArrayList();

        PreprocessorFilter preProcessor = new PreprocessorFilter(definitions);
        boolean isAzure = Boolean.parseBoolean(dbProps.getProperty("scanapp.db.isAzure"));
        // The AZURE definition is added only when scanapp.db.isAzure parses to true, so script
        // sections guarded by it are kept only in that case.
        if (isAzure) {
            preProcessor.addDefinition("AZURE");
        }
        
        ReplaceTokensFilter replacer = new ReplaceTokensFilter(tokens);
        replacer.addToken(new ReplaceTokensFilter.TokenKeyVal("database", dbProps.getProperty("scanapp.db.name")));
        replacer.addToken(new ReplaceTokensFilter.TokenKeyVal("user", dbProps.getProperty("scanapp.db.username")));
        replacer.addToken(new ReplaceTokensFilter.TokenKeyVal("password", dbProps.getProperty("scanapp.db.userpwd"), true, false));
        replacer.addToken(new ReplaceTokensFilter.TokenKeyVal("schema", dbProps.getProperty("scanapp.db.schema")));
        replacer.addToken(new ReplaceTokensFilter.TokenKeyVal("dbuuid", dbProps.getProperty("scanapp.db.uuid")));
        String dbVersion = PersistenceUtil.getRequiredDBVersion();
        replacer.addToken(new ReplaceTokensFilter.TokenKeyVal("dbversion", dbVersion));

        for (String line : linesIn) {
            line = preProcessor.filter(line);
            if (line == null || line.trim().startsWith("--")) {
                continue; // remove filtered-out lines and comment lines
            }
            line = replacer.filter(line);
            linesOut.add(line);
        }
        
        FileUtils.writeFile(out, linesOut);
    }
    
    /**
     * Execute a SQL script using the delimiter determined for the configured database type.
     * @param conProps Current DB connection properties.
     * @param in The file containing the SQL.
     * @param autoCommit Whether to autocommit after each statement.
     * @param abortOnError Whether to end on the first error, or continue to execute statements.
     */
    public static void executeSqlScript(Properties conProps, File in, boolean autoCommit, boolean abortOnError)
        throws Exception
    {
        Connection con = null;
        
        try {
            // This overload opens its own connection, so the script does not run inside any caller
            // transaction. With autoCommit false, all statements are committed together only after
            // the whole script finishes. An exception skips the commit and goes straight to the
            // close in finally.
            con = PersistenceUtil.connectToDB(conProps);
            con.setAutoCommit(autoCommit);
            
            String delimiter = PersistenceUtil.determineSqlScriptDelimiter(conProps.getProperty("scanapp.db.type"));
            executeSqlScript(con, in, abortOnError, delimiter);
            if (!autoCommit) {
                con.commit();
            }
        }
        finally {
            SafeMethods.close(con);
        }
    }
    
    /**
     * Executes the SQL statements in the file with the given delimiter.
     * @param con DB Connection
     * @param in File to parse
     * @param abortOnError Whether to end execution on the first error encountered.
     * @param delimiter Statement delimiter.
     */
    public static void executeSqlScript(Connection con, File in, boolean abortOnError, String delimiter)
        throws Exception
    {
        // i counts the non-blank statements attempted and successCount those that ran without
        // throwing; together they give the summary logged at the end.
        int i = 0, successCount = 0;
        Scanner scan = null;
        
        try {
            // Scanner(File) decodes the file with the platform default charset because no charset
            // is passed.
            scan = new Scanner(in);
            // Statements end with the delimiter at the end of a line, optionally followed by white space
            Pattern delimPattern = Pattern.compile(Matcher.quoteReplacement(delimiter) + "\\s*$", Pattern.MULTILINE);
            
            // MULTILINE makes $ match at every line end, so a delimiter splits statements only
            // where it ends a line. With ";" the text "INSERT INTO t VALUES (1);\nSELECT 1;"
            // yields two statements, while "SELECT 1; SELECT 2;" on one line stays a single
            // statement. Text after the last delimiter is still returned as a final token and runs
            // if it is not blank.
            scan.useDelimiter(delimPattern);

            while (scan.hasNext()) {
                // Trimming removes the line breaks and indentation left around each token, so
                // blank tokens between delimiters can be detected and skipped.
                String sqlLine = scan.next().trim();
                if (sqlLine.isEmpty()) {
                    continue; // White space only
                }
                String sqlLower = sqlLine.toLowerCase();
                // Statements that may carry a password are not logged
                boolean hideLine = sqlLower.contains("password") && sqlLower.contains("with");

                // The counter still increments and is logged for hidden statements, so statement
                // numbers in the debug log stay continuous.
                i++;
                logger.debug("SQL #{}:", i);
                if (!hideLine) {
                    logger.debug(sqlLine);
                }

                Statement st = con.createStatement();
                try {
                    // A false result means an update count or no result; result sets are never
                    // read.
                    boolean res = st.execute(sqlLine);
                    // Negative update counts are reported as 0
                    if (!res) {
                        int upd = st.getUpdateCount();
                        logger.debug("{} rows affected", (upd > 0) ? upd : 0);
                    }
                }
                catch (Exception ex) {
                    logger.error("Failed to execute:");
                    if (!hideLine) {
                        logger.error(sqlLine);
                    }
                    logger.error(ex);
                    // With abortOnError false the failure is only logged and the loop moves on.
                    // The finally still closes the statement, and continue skips the successCount
                    // increment.
                    if (abortOnError) {
                        throw ex;
                    }
                    continue;
                }
                finally {
                    SafeMethods.close(st);
                }
                successCount++;
            }

            logger.debug("{} of {} SQL statements executed successfully", successCount, i);
        }
        finally {
            // Closing the scanner releases the file handle, including when a failed statement is
            // rethrown.
            SafeMethods.close(scan);
        }
    }
    
    
    /**
     * Fails fast when the source script is missing; otherwise it writes the prepared script to a
     * temp file in the default temp directory, named from the script name plus random digits and
     * ".tmp". It then runs that file on the given connection with the delimiter for
     * scanapp.db.type. This method neither commits nor closes the connection, so transactions
     * follow the caller's auto-commit setting.
     */
    public static void prepareAndExecuteSqlScript(File origScriptFile, Connection con, Properties dbProps, List<String> definitions, List<ReplaceTokensFilter.TokenKeyVal> tokens, boolean abortOnError)
        throws Exception
    {
        if (!origScriptFile.exists()) {
            throw new Exception("Cannot locate script " + origScriptFile.getAbsolutePath());
        }

        File parsedScriptFile = File.createTempFile(origScriptFile.getName(), ".tmp");
        try {
            logger.info("Executing script " + origScriptFile.getName());
            prepareSqlScript(dbProps, origScriptFile, parsedScriptFile, definitions, tokens);
            String delimiter = PersistenceUtil.determineSqlScriptDelimiter(dbProps.getProperty("scanapp.db.type"));
            executeSqlScript(con, parsedScriptFile, abortOnError, delimiter);
        } finally {
            // The prepared copy is deleted whether or not preparation or execution succeeded, and
            // a failed delete is ignored.
            parsedScriptFile.delete();
        }
    }
    
    /**
     * Runs the database_create or database_drop script for the configured type, for example
     * persistenceDir/db-scripts/database_drop-<type value in lower case>.sql. If that file is
     * absent it returns without connecting. Create and drop both require the admin connection to
     * pass the create-database check.
     */
    public static void doDatabaseAction(Properties dbProps, File persistenceDir, String action)
        throws Exception
    {
        boolean create = createOrDrop(action);
        
        DbType dbType = PersistenceUtil.getDataBaseType(dbProps);
        File sqlFile = getScriptFile(persistenceDir, dbType.getValue(), create ? "database_create" : "database_drop");
        if (!sqlFile.exists()) {
            logger.info("Script file {} does not exist. Nothing to do.", sqlFile.getName());
            return;
        }
        
        // The one admin connection serves both the permission check and the script run, and is
        // closed in finally even if the check throws.
        Connection adminCon = PersistenceUtil.connectToDBasAdmin(dbProps);
        try {
            // The key is always present because a non-empty property name was passed, so get
            // cannot return null here.
            boolean canCreateDB = (getDBUserPermissions(adminCon, dbProps, "canCreateDB", null, null, null, null).get("canCreateDB").equals("true"));
            if (!canCreateDB) {
                throw new Exception("The credentials supplied are not sufficient to complete this operation. The credentials used must allow for database creation.");
            }
            
            // Only create stops at the first failing statement; a drop runs every statement even
            // if some fail, for example when an object it drops is already gone.
            boolean abortOnError = create;
            
            prepareAndExecuteSqlScript(sqlFile, adminCon, dbProps, null, null, abortOnError);
        }
        finally {
            SafeMethods.close(adminCon);
        }
    }
    
    /**
     * Same flow as doDatabaseAction, using the user_create or user_drop script and the create-user
     * check on the admin connection.
     */
    public static void doUserAction(Properties dbProps, File persistenceDir, String action)
        throws Exception
    {
        boolean create = createOrDrop(action);

        DbType dbType = PersistenceUtil.getDataBaseType(dbProps);
        File sqlFile = getScriptFile(persistenceDir, dbType.getValue(), create ? "user_create" : "user_drop");
        if (!sqlFile.exists()) {
            logger.info("Script file {} does not exist. Nothing to do.", sqlFile.getName());
            return;
        }
        
        Connection adminCon = PersistenceUtil.connectToDBasAdmin(dbProps);
        
        try {
            boolean canCreateUser = (getDBUserPermissions(adminCon, dbProps, null, "canCreateUser", null, null, null).get("canCreateUser").equals("true"));
            if (!canCreateUser)
                throw new Exception("The credentials supplied are not sufficient to complete this operation. The credentials used must allow for user/login creation.");
            
            boolean abortOnError = create;
            
            List<String> definitions = new ArrayList();
            List<ReplaceTokensFilter.TokenKeyVal> tokens = new ArrayList();
            // For SQL Server, native authentication sets AUTH_TYPE_NATIVE for the preprocessor.
            // Any other authentication type instead adds a "user" token holding the login name
            // read from the server.
            if (dbType == DbType.SqlServer) {
                DbAuthenticationType authType = PersistenceUtil.getAuthenticationType(dbProps);
                if (authType == DbAuthenticationType.Native) {
                    definitions.add("AUTH_TYPE_NATIVE");
                }
                else {
                    tokens.add(new ReplaceTokensFilter.TokenKeyVal("user", getSQLServerLoginName(dbProps)));
                }
            }
            
            prepareAndExecuteSqlScript(sqlFile, adminCon, dbProps, definitions, tokens, abortOnError);
        }
        finally {
            SafeMethods.close(adminCon);
        }
    }
    
    /**
     * Tries the application credentials first and falls back to admin credentials only if they
     * cannot create schemas; the same create-schema check gates drop too. On the chosen connection
     * it runs the optional schema_*_before script, then the Hibernate create or drop job, then the
     * optional schema_*_after script, in that order. Any failure during a drop is logged as a
     * warning and swallowed, while a create failure propagates; the connection is closed in every
     * case.
     */
    public static void doSchemaAction(Properties dbProps, File persistenceDir, String action)
        throws Exception
    {
        // Validation sits outside the try, so an invalid action is thrown even though drop
        // failures are otherwise swallowed.
        boolean create = createOrDrop(action);
        Connection con = null;
        
        try {
            boolean useAdminCreds = false;
            
            con = PersistenceUtil.connectToDB(dbProps);
            
            boolean canCreateSchema = (getDBUserPermissions(con, dbProps, null, null, "canCreateSchema", null, null).get("canCreateSchema").equals("true"));
            if (!canCreateSchema) {
                // the default user doesn't have the rights – let's try the admin credentials
                
                logger.info("The given application user does not have the required permissions to {} the database schema", action);
                
                // The application connection is closed before the admin one replaces it, so only
                // one stays open and the finally closes whichever is current.
                SafeMethods.close(con);
                
                con = PersistenceUtil.connectToDBasAdmin(dbProps);
                canCreateSchema = (getDBUserPermissions(con, dbProps, null, null, "canCreateSchema", null, null).get("canCreateSchema").equals("true"));
                if (!canCreateSchema) {
                    throw new Exception(String.format("The credentials supplied are not sufficient in order to %s the schema. The credentials used must allow for schema creation.", action));
                }

                // This flag reaches the Hibernate job as its only argument and tells it which
                // credentials passed the check.
                useAdminCreds = true;
            }
            
            DbType dbType = PersistenceUtil.getDataBaseType(dbProps);
            
            File beforeFile = getScriptFile(persistenceDir, dbType.getValue(), create ? "schema_create_before" : "schema_drop_before");
            if (beforeFile.exists()) {
                boolean abortOnError = create;
                List<ReplaceTokensFilter.TokenKeyVal> tokens = new ArrayList();
                if (dbType == DbType.SqlServer) {
                    DbAuthenticationType authType = PersistenceUtil.getAuthenticationType(dbProps);
                    // Non-native SQL Server authentication gets an extra "user" token holding the
                    // server-side login name. Native authentication keeps only the user token that
                    // prepareSqlScript adds from scanapp.db.username.
                    if (authType != DbAuthenticationType.Native) {
                        tokens.add(new ReplaceTokensFilter.TokenKeyVal("user", getSQLServerLoginName(dbProps)));
                    }
                }
                prepareAndExecuteSqlScript(beforeFile, con, dbProps, null, tokens, abortOnError);
            }
            
            logger.debug("{} schema...", create ? "Building" : "Dropping");
            
            // Invoke either the create or drop schema job.
            HibernateJobExecutor jobExec = newHbJobExecutor(dbProps, DatabaseUtils.class.getClassLoader());
            HibernateJobExecutor.Job job;
            if (create) {
                job = new HibernateJobExecutor.Job(SchemaCreateJob.class.getName());
            }
            else {
                job = new HibernateJobExecutor.Job(SchemaDropJob.class.getName());
            }
            job.setJobArguments(new Object[] { useAdminCreds });

            jobExec.addJob(job);
            // The job is not given con; it works from the executor's configuration built from
            // dbProps plus the useAdminCreds argument.
            jobExec.executeJobs();

            logger.debug("Schema {} successfully", create ? "built" : "dropped");
            
            // The after script gets no extra definitions or tokens beyond those prepareSqlScript
            // adds from dbProps.
            File afterFile = getScriptFile(persistenceDir, dbType.getValue(), create ? "schema_create_after" : "schema_drop_after");
            if (afterFile.exists()) {
                boolean abortOnError = create;
                prepareAndExecuteSqlScript(afterFile, con, dbProps, null, null, abortOnError);
            }
        } catch (Exception ex) {
            // Do not fail a drop schema call because of this. Log this only.
            if (create) {
                throw ex;
            }
            
            // The exception is both a format argument and the trailing throwable, so Log4j prints
            // its message and its stack trace.
            logger.warn("Failure in doSchemaAction, but will continue: {}", ex, ex);
        }
        finally {
            SafeMethods.close(con);
        }
    }
    
    /**
     * Builds persistenceDir/db-scripts/<scriptName>-<dbType in lower case>.sql without checking
     * that the file exists. For example, scriptName "schema_create_after" with dbType "PostgreSQL"
     * gives db-scripts/schema_create_after-postgresql.sql. A missing persistence directory throws
     * an unchecked exception before any caller reaches its own file-exists check.
     */
    private static File getScriptFile(File persistenceDir, String dbType, String scriptName)
    {
        if (!persistenceDir.exists()) {
            throw new RuntimeException("The given persistence directory does not exist: " + persistenceDir.getAbsolutePath());
        }
        
        File scriptsDir = new File(persistenceDir, "db-scripts");
        String fileName = scriptName + "-" + dbType.toLowerCase() + ".sql";
        File sqlFile = new File(scriptsDir, fileName);
        return sqlFile;
    }
    
    /**
     * Accepts create or drop in any letter case, so "DROP" returns false and "Create" returns
     * true. Null or any other value throws, with the value shown in brackets in the message.
     */
    private static boolean createOrDrop(String action)
        throws Exception
    {
        if (!("create".equalsIgnoreCase(action) || "drop".equalsIgnoreCase(action))) {
            throw new Exception(String.format("Invalid action [%s]", action));
        }
        
        boolean create = "create".equalsIgnoreCase(action);
        return create;
    }
    
    /**
     * Set up a Hibernate job executor with the given config props and cl to load persistence resources from.
     */
    public static HibernateJobExecutor newHbJobExecutor(Properties dbProps, ClassLoader cl)
        throws IOException
    {
        // Every executor built here carries the same ten mapping resources, loaded through the
        // given class loader, so the create, drop and init jobs all work from the same mappings.
        HibernateJobExecutor jobExec = new HibernateJobExecutor(cl);

        jobExec.setStopOnError(true);

        jobExec.addMapping(new HibernateJobExecutor.Mapping("event.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("release-released.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("stats.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("auth.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("auth-server.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("index.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("model.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("release.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("workflow.hbm.xml"));
        jobExec.addMapping(new HibernateJobExecutor.Mapping("classification.hbm.xml"));

        // Disable the second level cache for the schema jobs
        dbProps.put("hibernate.cache.use_second_level_cache", "false");
        // These edits are made to the caller's own dbProps, so they remain after this method
        // returns and affect any later use of that object. One such later use is the after-schema
        // script run in doSchemaAction.
        dbProps.remove("hibernate.cache.region.factory_class");
        // configure runs after the property edits so the executor is set up with the second-level
        // cache turned off.
        jobExec.configure(dbProps);

        jobExec.setAutoClose(true);

        return jobExec;
    }
    
    /**
     * Run the database init job to initialize the database.
     */
    public static void initializeSchema(Properties dbProps)
        throws Exception
    {
        // Uses the same executor setup as the schema jobs and names the init job by a class name
        // string, with no job arguments.
        HibernateJobExecutor jobExec = newHbJobExecutor(dbProps, DatabaseUtils.class.getClassLoader());
        HibernateJobExecutor.Job job = new HibernateJobExecutor.Job();
        job.setJobClass("scanserver.util.hibernate.DatabaseInitJob");
        jobExec.addJob(job);
        jobExec.executeJobs();
    }
    
    /**
     * Get the login name for the user in the given config properties, connecting via the admin URL.
     */
    public static String getSQLServerLoginName(Properties dbProps)
        throws Exception
    {
        // The new Properties uses dbProps only as defaults, so the override below leaves the
        // caller's object unchanged; defaults are visible through getProperty but not through get.
        Properties dbPropsUser = new Properties(dbProps);
        // The app URL key is set to the admin URL value so that the connection opened below goes
        // through the admin URL, while every other setting falls back to dbProps.
        dbPropsUser.setProperty("scanapp.jdbc.url.app", dbProps.getProperty("scanapp.jdbc.url.admin"));
        Connection userCon = PersistenceUtil.connectToDB(dbPropsUser);
        try {
            // The login name comes from this connection's session, and the connection is closed in
            // finally before the value is returned.
            String loginName = SQLServerUtils.getCurrentLoginName(userCon);
            logger.debug("loginName={}", loginName);
            return loginName;
        } finally {
            SafeMethods.close(userCon);
        }
    }
}
