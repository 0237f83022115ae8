/*
 * Loads the database configuration file into static state and builds JDBC connections,
 * authentication settings and schema queries from it. loadDbConfigProperties resolves the file
 * through PropertiesResolver, stores the result in dbProps and clears the cached dbType, so it
 * must run before getDbProperties or the no-argument getDataBaseType. connectToDB takes its URL,
 * driver and credentials from a Properties object, and getAuthenticationProperties either supplies
 * them or collects them from prefixed keys. getDbSchemaInfo reads the version and uuid row over
 * such a connection. The nested Ant tasks let build scripts use the same helpers to encrypt
 * passwords, generate UUIDs, read schema info, run SQL scripts and preprocess script files.
 */
package scanserver.util;

import java.io.File;
import java.lang.reflect.Field;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.filters.LineContainsRegExp;
import org.apache.tools.ant.taskdefs.Property;
import org.apache.tools.ant.types.RegularExpression;

import scanclient.model.DataSourceDef;
import scanclient.model.UuidUtil;
import scanclient.util.EncryptUtils;
import scanclient.util.StringUtils;

import daltetec.util.PropertiesResolver;
import daltetec.util.SafeMethods;

import scanserver.ant.BaseDBTask;
import scanserver.ant.PreprocessorFilter;
import scanserver.util.hibernate.DbType;

public class PersistenceUtil
{
    /**
     * Default file name used by the overloads that take no custom configuration name.
     */
    public static final String DB_CONFIG_FILENAME = "database.properties";

    /**
     * When a cache directory is given, this key is also copied into a JVM system property, so it
     * must be present then.
     */
    public static final String PROP_DB_UUID = "scanapp.db.uuid";

    public static final String PROP_DB_TYPE = "scanapp.db.type";

    public static final String PROP_JDBC_DRIVER = "scanapp.jdbc.driver";

    public static final String PROP_JDBC_URL = "scanapp.jdbc.url.app";

    public static final String PROP_HOST = "scanapp.db.host";

    public static final String PROP_PORT = "scanapp.db.port";

    public static final String PROP_USER = "scanapp.db.username";

    public static final String PROP_PASSWORD = "scanapp.db.userpwd";

    public static final String PROP_DB_NAME = "scanapp.db.name";

    public static final String PROP_SCHEMA_NAME = "scanapp.db.schema";

    public static final String PROP_DEFAULT_CONFIG = "scanapp.db.default_config";

    /**
     * Followed by the authentication type's value and a dot, e.g.
     * "scanapp.db.auth.user.<type>.<name>"; getAuthenticationProperties turns each such entry into
     * a JDBC property called <name>.
     */
    public static final String PREFIX_AUTH_USER = "scanapp.db.auth.user.";

    public static final String PROP_AUTH_USER_TYPE = "scanapp.db.auth.user.type";
    
    public static final String PROP_ADMIN_JDBC_URL = "scanapp.jdbc.url.admin";
    
    public static final String PROP_ADMIN_USER = "scanapp.db.admin_user";

    public static final String PROP_ADMIN_PASSWORD = "scanapp.db.admin_pwd";

    /**
     * Same layout as PREFIX_AUTH_USER, used when admin is true.
     */
    public static final String PREFIX_AUTH_ADMIN_USER = "scanapp.db.auth.admin.user.";

    public static final String PROP_AUTH_ADMIN_USER_TYPE = "scanapp.db.auth.admin.user.type";
    
    public static final String PROP_MYSQL_PORT = "mysql.port";
    
    public static final String PROP_SQLSERVER_INSTANCE = "sqlserver.instance";
    
    public static final String PROP_SQLSERVER_PORT = "sqlserver.port";

    public static final String PROP_ORACLE_SRV_NAME = "oracle.service_name";

    public static final String PROP_ORACLE_SID = "oracle.sid";
    
    public static final String PROP_ORACLE_LISTENER_PORT = "oracle.listener_port";
    
    public static final String PROP_ORACLE_USE_CUSTOM_URL = "oracle.use_custom_url";
    
    public static final String PROP_POSTGRESQL_PORT = "postgresql.port";
    
    /**
     * Read under the authentication prefix for Kerberos on SQL Server, moved into the JAAS options
     * and removed from the JDBC properties.
     */
    public static final String PROP_TICKET_CACHE = "ticketCache";
    
    public static final String PROP_SQLSERVER_INTEGRATED_SECURITY = "integratedSecurity";
    
    public static final String PROP_SQLSERVER_AUTHENTICATION_SCHEME = "authenticationScheme";

    public static final String PROP_ORACLE_AUTHENTICATION_SERVICES = "oracle.net.authentication_services";

    public static final String PROP_ORACLE_AUTHENTICATION_KRB5_MUTUAL = "oracle.net.kerberos5_mutual_authentication";

    public static final String PROP_ORACLE_AUTHENTICATION_KRB5_CC_NAME = "oracle.net.kerberos5_cc_name";
    
    
    
    /**
     * Shared result of the last successful load; stays null until loadDbConfigProperties
     * completes, and is replaced by each later load.
     */
    private static Properties dbProps = null;

    /**
     * Cache for getDataBaseType(); cleared on every load so it is re-read from the new properties.
     */
    private static DbType dbType = null;

    
    
    
    /**
     * Loads Database configuration properties from the specified configuration directory.
     * 
     * @param dbConfDir - directory with Database configuration
     * @param cacheConfFile - directory with the 2nd level cache configuration (i.e. infinispan.xml). This parameter is optional. <br/>
     *                        If it is specified but configuration file cannot be read, RuntimeException is thrown.
     * 
     * @return Database configuration properties: it contains original values from database.properties plus entries
     *         for 2nd level cache
     */
    public static Properties loadDbConfigProperties(File dbConfDir, File cacheConfFile)
    {
        // Passes null initial properties, so the file is loaded into a new empty Properties.
        return loadDbConfigProperties(dbConfDir, cacheConfFile, null);
    }

    
    
    
    /**
     * Loads Database configuration properties from the specified configuration directory.
     * 
     * @param dbConfDir - directory with Database configuration
     * @param cacheConfDir - directory with infinispan 2nd level cache configuration (i.e. infinispan.xml). This parameter is optional. <br/>
     *                       If it is specified but configuration file cannot be read, RuntimeException is thrown.
     * @param initialProperties - if not null, 'database.properties' will be loaded on top of that properties.
     * 
     * @return Database configuration properties: it contains original values from database.properties plus entries
     *         for 2nd level cache
     */
    public static Properties loadDbConfigProperties(File dbConfDir, File cacheConfDir, Properties initialProperties)
    {
        // Uses the fixed name "database.properties" inside dbConfDir.
        return loadDbConfigProperties(dbConfDir, DB_CONFIG_FILENAME, cacheConfDir, initialProperties);
    }

    
    
    
    /**
     * Loads Database configuration properties from the specified configuration directory having the specified custom name
     *
     * @param dbConfDir - directory with Database configuration
     * @param confName - custom name of the database configuration file
     * @param cacheConfDir - directory with infinispan 2nd level cache configuration (i.e. infinispan.xml). This parameter is optional. <br/>
     *                       If it is specified but configuration file cannot be read, RuntimeException is thrown.
     * @param initialProperties - if not null, the configuration file will be loaded on top of that properties.
     * 
     * @return Database configuration properties: it contains original values from the configuration file plus entries
     *         for 2nd level cache
     */
    public static Properties loadDbConfigProperties(File dbConfDir, String confName, File cacheConfDir, Properties initialProperties)
    {
        try
        {
            // Every check below throws RuntimeException with the offending path, so callers get no
            // partially loaded result.
            if (!dbConfDir.exists() ||
                !dbConfDir.isDirectory() ||
                !dbConfDir.canRead())
            {
                throw new RuntimeException("Cannot access Database configuration directory: " + dbConfDir);
            }
            
            // With initialProperties given, the file's entries are loaded on top of the existing
            // ones.
            Properties properties = (initialProperties == null) ? new Properties() : initialProperties;
            PropertiesResolver propLoader = new PropertiesResolver(properties);
            
            File confFile = new File(dbConfDir, confName);
            if (!confFile.exists() ||
                !confFile.canRead())
            {
                throw new RuntimeException("Cannot read global Database configuration file: " + confFile.getAbsolutePath());
            }

            propLoader.loadFromFile(confFile);
            
            // Placeholders that stay unresolved abort the load; dbProps is only assigned after
            // this check, so a failed load leaves the earlier static state in place.
            if (!propLoader.resolve())
            {
                throw new RuntimeException("Configuration file " + confFile.getAbsolutePath() + " contains unresolvable properties: " + propLoader.getUnresolved());
            }
            
            dbProps = propLoader.getProperties();
            // Forces getDataBaseType() to re-parse the type from the new properties.
            dbType = null;
            
            // The cache directory is optional: given, it enables the Infinispan second-level cache
            // from infinispan.xml; null turns the second-level cache off.
            if (cacheConfDir != null)
            {
                if (!cacheConfDir.exists() ||
                    !cacheConfDir.isDirectory() ||
                    !cacheConfDir.canRead())
                {
                    throw new RuntimeException("Cannot access directory: " + cacheConfDir);
                }
                
                File cacheConfFile = new File(cacheConfDir, "infinispan.xml");
                if (!cacheConfFile.exists())
                {
                    throw new RuntimeException("2nd level cache configuration file does not exist: " + cacheConfFile.getAbsolutePath());
                }
                
                if (!cacheConfFile.canRead())
                {
                    throw new RuntimeException("Cannot read 2nd level cache configuration file: " + cacheConfFile.getAbsolutePath());
                }

                // Selects the Infinispan region factory for Hibernate.
                dbProps.setProperty("hibernate.cache.region.factory_class", "org.infinispan.hibernate.cache.v53.InfinispanRegionFactory");
                // The canonical path means a relative cacheConfDir still gives an absolute file
                // location.
                dbProps.setProperty("hibernate.cache.infinispan.cfg", cacheConfFile.getCanonicalFile().toString());
                // System.setProperty throws NullPointerException on a null value, so PROP_DB_UUID
                // is required whenever a cache directory is used.
                System.setProperty(PROP_DB_UUID, dbProps.getProperty(PROP_DB_UUID));
            }
            else
            {
                dbProps.setProperty("hibernate.cache.use_second_level_cache", "false");
            }
                        
            return dbProps;
        }
        catch (RuntimeException ex)
        {
            // RuntimeExceptions pass through unchanged; checked exceptions, e.g. an IOException
            // from reading the file or from getCanonicalFile, are wrapped.
            throw ex;
        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }
    }
    
    
    
    
    /**
     * Returns the properties from the last successful loadDbConfigProperties call, or null before
     * the first one.
     */
    public static Properties getDbProperties()
    {
        return dbProps;
    }
    
    
    
    public static String getDatabasePassword(Properties properties)
    {
        return getDatabasePassword(properties, PersistenceUtil.PROP_PASSWORD);
    }
    
    
    
    
    /**
     * A "<propName>.cleartext" entry wins and is returned as is; e.g. for scanapp.db.userpwd,
     * scanapp.db.userpwd.cleartext is checked first, and only otherwise is scanapp.db.userpwd
     * decrypted with EncryptUtils. If neither is set, a RuntimeException is thrown.
     */
    public static String getDatabasePassword(Properties properties, String propName)
    {
        String clearTextPwd = properties.getProperty(propName + ".cleartext");
        if (clearTextPwd != null)
        {
            return clearTextPwd;
        }
        
        String base64 = properties.getProperty(propName);
        
        if (base64 == null)
        {
            throw new RuntimeException("Property " + propName + " not specified");
        }
        
        return EncryptUtils.decryptString(base64);
    }

    
    
    
    public static DbAuthenticationType getAuthenticationType(Properties properties)
    {
        return getAuthenticationType(properties, PersistenceUtil.PROP_AUTH_USER_TYPE);
    }
    
    
    
    
    /**
     * A missing key means Native authentication; any present value is parsed by
     * DbAuthenticationType.parseString.
     */
    public static DbAuthenticationType getAuthenticationType(Properties properties, String propName)
    {
        String authTypeStr = properties.getProperty(propName);
        
        if (authTypeStr != null)
        {
            return DbAuthenticationType.parseString(authTypeStr);
        }
        else
        {
            return DbAuthenticationType.Native;
        }
    }
    
    

    
    public static DbType getDataBaseType()
    {
        // The type is computed once from the static properties and cached until the next
        // loadDbConfigProperties call.
        if (dbType == null)
        {
            // Throws until loadDbConfigProperties has run at least once.
            if (getDbProperties() == null)
            {
                throw new RuntimeException("Persistence system not initialized properly!");
            }
            
            dbType = getDataBaseType(getDbProperties());
        }
        
        return dbType;
    }
    
    
    
    
    /**
     * Reads scanapp.db.type and leaves its parsing to DbType.parseString; a missing key throws
     * instead of returning null.
     */
    public static DbType getDataBaseType(Properties properties)
    {
        String dbId = properties.getProperty(PersistenceUtil.PROP_DB_TYPE);
        
        if (dbId == null)
        {
            throw new RuntimeException("Persistence system not initialized properly! DB type is missing");
        }

        return DbType.parseString(dbId);
    }
    
    
    
    
    /**
     * Index 0 of the getDbSchemaInfo result is the version; this overload opens and closes its own
     * connection.
     */
    public static String getDbSchemaVersion(Properties properties) throws Exception
    {
        return getDbSchemaInfo(properties)[0];
    }
    
    
    
    
    public static String getDbSchemaVersion(Connection conn, Properties properties) throws Exception
    {
        return getDbSchemaInfo(conn, properties)[0];
    }
    
    
    
    
    /**
     * Index 1 of the getDbSchemaInfo result is the uuid, which may be null.
     */
    public static String getDbSchemaUuid(Properties properties) throws Exception
    {
        return getDbSchemaInfo(properties)[1];
    }
    
    
    
    
    public static String getDbSchemaUuid(Connection conn, Properties properties) throws Exception
    {
        return getDbSchemaInfo(conn, properties)[1];
    }
    
    
    
    
    /**
     * The connection is opened from the non-admin settings and closed by try-with-resources; the
     * overload taking a Connection leaves closing it to the caller.
     */
    public static String[] getDbSchemaInfo(Properties properties) throws Exception
    {
        try(Connection conn = connectToDB(properties))
        {
            return getDbSchemaInfo(conn, properties);
        }
    }
    
    
    
    
    /**
     * Builds the DatabaseInfo table name, qualified for the configured DB type, and returns the
     * first matching row as {version, uuid}; a missing row or null version throws.
     */
    public static String[] getDbSchemaInfo(Connection conn, Properties properties) throws Exception
    {
        Statement stmt = null;
        ResultSet rs = null;
        
        try
        {
            String schema = properties.getProperty(PersistenceUtil.PROP_SCHEMA_NAME);
            // JDBC returns a single space when identifier quoting is not supported, so that case
            // becomes an empty quote.
            String quote = conn.getMetaData().getIdentifierQuoteString();
            quote = (quote.equals(" ")) ? "" : quote;
            String dbType = properties.getProperty(PersistenceUtil.PROP_DB_TYPE);

            String table = "DatabaseInfo";
            // Schema qualification depends on the type: with schema "app" and quote '"', sqlserver
            // gives "app".DatabaseInfo, postgresql gives app.DatabaseInfo, oracle gives
            // "APP".DatabaseInfo, and other types use the bare table name.
            if (!StringUtils.nullOrEmpty(schema))
            {
                if (dbType.equals("sqlserver"))
                    table = quote + schema + quote + "." + table;
                else if (dbType.equals("postgresql"))
                    table = schema + "." + table;
                else if (dbType.equals("oracle"))
                    table = quote + schema.toUpperCase() + quote + "." + table;
            }
            
            // Only the first result row is read, even if several rows match.
            String query = "select version, uuid  from " + table + " where product = 'MiriRia'";
            stmt = conn.createStatement();
            rs = stmt.executeQuery(query);
            
            if (rs.next())
            {
                String version = rs.getString(1);
                String uuid = rs.getString(2);
                
                if( version == null)
                {
                    throw new RuntimeException("Invalid Schema version value: null");
                }
                
                return new String[] { version, uuid };
            }
            else
            {
                throw new RuntimeException("Cannot retrieve Schema version from Database");
            }
        }
        finally
        {
            // Only the result set and statement opened here are closed; the connection belongs to
            // the caller.
            SafeMethods.close(rs);
            SafeMethods.close(stmt);
        }
    }
    
    
    
    
    /**
     * The admin flag switches the URL, user and authentication type keys between the application
     * and admin settings.
     */
    private static Connection connectToDB(Properties dbProps, boolean admin) throws Exception
    {
        if (dbProps == null)
        {
            throw new Exception("Database properties missing");
        }
        
        String jdbcUrl = dbProps.getProperty(admin ? PROP_ADMIN_JDBC_URL : PROP_JDBC_URL);
        
        if(StringUtils.nullOrEmpty(jdbcUrl))
        {
            throw new Exception("JDBC URL is missing");
        }
        
        DbAuthenticationType authType = getAuthenticationType(dbProps, admin ? PROP_AUTH_ADMIN_USER_TYPE : PROP_AUTH_USER_TYPE);
        String dbUser = dbProps.getProperty(admin ? PROP_ADMIN_USER : PROP_USER);

        try
        {
            // The driver class is chosen from the URL, not from PROP_JDBC_DRIVER; loading it lets
            // the driver register itself with DriverManager.
            String jdbcDriver = DataSourceDef.getJdbcDriverForUrl(jdbcUrl);
            
            Class.forName(jdbcDriver);
        }
        catch(Exception ex)
        {
            throw new Exception("Error while loading JDBC Driver", ex);
        }

        // Credentials and any driver-specific options come from getAuthenticationProperties, which
        // may also change system and JAAS settings.
        Properties jdbcProps = getAuthenticationProperties(dbProps, admin);

        // The log line holds URL, type and user only; the password stays inside jdbcProps.
        DatabaseUtils.logger.debug("Connecting to DB with URL={}, authentication type={}, user={}",
                jdbcUrl, authType, dbUser);
        
        Connection con = DriverManager.getConnection(jdbcUrl, jdbcProps);

        DatabaseUtils.logger.trace("Connected to DB");
        return con;
    }
    
    
    
    
    public static Connection connectToDB(Properties dbProps) throws Exception
    {
        return connectToDB(dbProps, false);
    }

    
    
    
    public static Connection connectToDBasAdmin(Properties dbProps) throws Exception
    {
        return connectToDB(dbProps, true);
    }

    

    
    /**
     * Oracle and PostgreSQL scripts are split on ";;", every other type on ";"; ExecuteScriptTask
     * uses this for its delimiter.
     */
    public static String determineSqlScriptDelimiter(String dbTypeStr)
    {
        DbType dbType = DbType.parseString(dbTypeStr);

        switch(dbType)
        {
            case Oracle:
            case PostgreSQL:
                return ";;";
                
            default:
                return ";";
        }
    }
    
    
    
    
    /**
     * Loads the class by name at run time and reads its public static DBVERSION field, which is
     * why get is passed null; any value type is returned through toString.
     */
    public static String getRequiredDBVersion() throws ClassNotFoundException, NoSuchFieldException, IllegalArgumentException, IllegalAccessException
    {
        Class<?> appConfigClass = Class.forName("scanclient.comm.ConfigConst");
        
        Field dbversionField = appConfigClass.getField("DBVERSION");
        
        if (dbversionField == null)
        {
            throw new RuntimeException("Cannot access DBVERSION field");
        }

        Object versionObject = dbversionField.get(null);
        
        if (versionObject == null)
        {
            throw new RuntimeException("null DBVERSION");
        }
        
        return versionObject.toString();
    }


    
    /**
     * For Native authentication only "user" and "password" are set; for other types every entry
     * under the prefix is copied with the prefix removed. Kerberos on SQL Server then also
     * installs a JAAS configuration.
     */
    public static Properties getAuthenticationProperties(Properties dbProperties, boolean admin)
    {
        Properties authProps = new Properties();
        DbAuthenticationType at = getAuthenticationType(dbProperties, admin ? PersistenceUtil.PROP_AUTH_ADMIN_USER_TYPE :
                                                                              PersistenceUtil.PROP_AUTH_USER_TYPE);
        
        // E.g. admin false and a type value T give "scanapp.db.auth.user.T.", so
        // "scanapp.db.auth.user.T.foo=bar" becomes JDBC property foo=bar.
        String prefix = (admin ? PersistenceUtil.PREFIX_AUTH_ADMIN_USER : PersistenceUtil.PREFIX_AUTH_USER) + at.getValue() + ".";
        
        if (at == DbAuthenticationType.Native)
        {
            String username = dbProperties.getProperty(admin ? PersistenceUtil.PROP_ADMIN_USER : PersistenceUtil.PROP_USER);
            
            if (username == null)
            {
                throw new RuntimeException(String.format("Property %s not specified", admin ? PersistenceUtil.PROP_ADMIN_USER :
                                                                                              PersistenceUtil.PROP_USER));
            }
            
            // Uses the ".cleartext" variant if present, otherwise decrypts the stored value.
            String password = getDatabasePassword(dbProperties, admin ? PersistenceUtil.PROP_ADMIN_PASSWORD :
                                                                        PersistenceUtil.PROP_PASSWORD);
            if (password == null)
            {
                throw new RuntimeException(String.format("Property %s not specified", admin ? PersistenceUtil.PROP_ADMIN_PASSWORD :
                                                                                              PersistenceUtil.PROP_PASSWORD));
            }
            
            authProps.setProperty("user", username);
            authProps.setProperty("password", password);
        }
        else
        {
            // propertyNames also lists keys from the Properties defaults, so inherited entries are
            // copied too.
            Enumeration propNames = dbProperties.propertyNames();
            
            while (propNames.hasMoreElements())
            {
                String propName = (String)propNames.nextElement();
                
                if (propName.startsWith(prefix))
                {
                    String propNameWithoutPrefix = propName.substring(prefix.length());
                    
                    authProps.put(propNameWithoutPrefix, dbProperties.getProperty(propName));
                    
                    // java.* and sun.* entries are also set as system properties
                    if (propNameWithoutPrefix.startsWith("java") ||
                        propNameWithoutPrefix.startsWith("sun"))
                    {
                        System.setProperty(propNameWithoutPrefix, dbProperties.getProperty(propName));
                    }
                }
            }
        }
        
        String jdbcUrl = dbProperties.getProperty(admin ? PROP_ADMIN_JDBC_URL : PROP_JDBC_URL);
        DbType dbType = getDataBaseType(dbProperties);
        
        // Configuration.setConfiguration is JVM-wide: after this, JAAS lookups for any name other
        // than "sql-jdbc-jaas" get null from this configuration.
        if (at == DbAuthenticationType.Kerberos &&
            dbType == DbType.SqlServer)
        {
            String propTicketCache = prefix + PROP_TICKET_CACHE;
            String ticketCache = dbProperties.getProperty(propTicketCache);
            
            final Map<String, Object> jaasProps = new HashMap<>();
            
            // Krb5LoginModule uses the ticket cache; a path is passed only when ticketCache is set
            // and non-empty, else the module's default cache applies.
            jaasProps.put("useTicketCache", "true");
            
            if (ticketCache != null &&
                !ticketCache.isEmpty())
            {
                jaasProps.put("ticketCache", ticketCache);
            }
            
            final String jaasConfName = "sql-jdbc-jaas";
            final Configuration jaasConf = new Configuration() {

                @Override
                public AppConfigurationEntry[] getAppConfigurationEntry(String name)
                {
                    if (name.equals(jaasConfName))
                    {
                        return new AppConfigurationEntry[]
                            { 
                                new AppConfigurationEntry("com.sun.security.auth.module.Krb5LoginModule", AppConfigurationEntry.LoginModuleControlFlag.REQUIRED, jaasProps)
                            };
                    }
                    
                    return null;
                }
            };
            
            javax.security.auth.login.Configuration.setConfiguration(jaasConf);

            // The driver is told which JAAS entry to use through this connection property.
            authProps.setProperty("jaasConfigurationName", jaasConfName);
            // The ticket cache setting has moved into the JAAS options, so it is not also passed
            // to the driver.
            authProps.remove(PersistenceUtil.PROP_TICKET_CACHE);
        }
        
        return authProps;
    }
    




    public static final int MAX_SQL_LIST_PARAMETER_SIZE()
    {
        return 1000;
    }
    
    
    
    
    /**
     * Ant task that encrypts a project property with EncryptUtils and stores the result in another
     * property; both attribute names must be non-empty and the source property must be defined.
     */
    public static class EncryptPasswordTask extends org.apache.tools.ant.Task
    {
        private String toProperty = null;
        private String fromProperty = null;
        
        
        
        
        public void setToProperty(String toProperty)
        {
            this.toProperty = toProperty;
        }
        
        
        
        
        public void setFromProperty(String fromProperty)
        {
            this.fromProperty = fromProperty;
        }
        
        
        
        
        @Override
        public void execute() throws BuildException
        {
            if ( fromProperty == null || fromProperty.equals("") )
            {
                throw new BuildException("null or empty 'fromProperty' specified");
            }

            if ( toProperty == null || toProperty.equals("") )
            {
                throw new BuildException("null or empty 'toProperty' specified");
            }

            String plaintext = this.getProject().getProperty(fromProperty);
            if(plaintext == null)
            {
                throw new BuildException(String.format("source property '%s' is undefined", fromProperty));
            }
            
            getProject().setProperty(toProperty, EncryptUtils.encryptString(plaintext));
        }
    }

    /**
     * Ant task with fixed names: encrypts project property db.admin.password into
     * db.admin.password.encrypted.
     */
    public static class EncryptPasswordAdminTask extends org.apache.tools.ant.Task
    {
        @Override
        public void execute() throws BuildException
        {
            getProject().setProperty("db.admin.password.encrypted",
                                     EncryptUtils.encryptString(getProject().getProperty("db.admin.password")));
        }
    }

    

    
    /**
     * Ant task that stores a new UuidUtil UUID in the named project property; an empty or missing
     * name fails the build.
     */
    public static class GetUuidTask extends org.apache.tools.ant.Task
    {
        private String property = null;
        
        public void setProperty(String property)
        {
            this.property = property;
        }
        
        @Override
        public void execute() throws BuildException
        {
            if ( property == null || property.equals("") )
                throw new BuildException("null or empty property specified");

            getProject().setProperty(property, UuidUtil.generateUuid());
        }
    }
    
    
    
    
    /**
     * Ant task that connects with the project's properties as database settings and stores the
     * schema version and uuid into the two named properties; both names are required.
     */
    public static class GetDbInfoTask extends BaseDBTask
    {
        private String versionProperty;
        
        private String uuidProperty;
        
        
        
        
        public void setVersionProperty(String property)
        {
            versionProperty = property;
        }
        
        
        
        
        public void setUuidProperty(String property)
        {
            uuidProperty = property;
        }
        

        
        
        @Override
        public void execute() throws BuildException
        {
            if (versionProperty == null)
            {
                throw new BuildException("no version property specified");
            }
            
            if (uuidProperty == null)
            {
                throw new BuildException("no uuid property specified");
            }
            
            Properties props = new Properties();
            // Each value is converted to a String because Properties.getProperty returns null for
            // values that are not Strings.
            for (Object key : getProject().getProperties().keySet())
            {
                props.setProperty(key.toString(), getProject().getProperties().get(key).toString());
            }
            
            try
            {
                String[] dbInfo = PersistenceUtil.getDbSchemaInfo(props);
                getProject().setProperty(versionProperty, dbInfo[0]);
                getProject().setProperty(uuidProperty, dbInfo[1]);
            }
            catch(Exception ex)
            {
                // Every failure, including a missing row or missing settings, becomes a
                // BuildException that keeps the cause.
                throw new BuildException("Error while retrieving Database info: " + ex, ex);
            }
        }
    }
    

 

    /**
     * SQLExec variant whose password attribute holds an encrypted value and whose connection uses
     * the admin authentication settings from the project properties.
     */
    public static class ExecuteScriptTask extends org.apache.tools.ant.taskdefs.SQLExec
    {
        @Override
        public void setPassword(String password)
        {
            // Decrypts before handing over, so SQLExec only sees the plain password.
            super.setPassword(EncryptUtils.decryptString(password));
        }

        @Override
        public void execute()
        {
            Properties props = new Properties();
            props.putAll(this.getProject().getProperties());

            // Admin settings are used; for Native authentication this yields user and password,
            // otherwise the prefixed driver options.
            Properties authProps = PersistenceUtil.getAuthenticationProperties(props, true);
            
            if (authProps != null &&
                authProps.size() > 0)
            {
                // Each authentication entry becomes an SQLExec connection property passed to the
                // driver when it connects.
                Enumeration propNames = authProps.propertyNames();
                
                while (propNames.hasMoreElements())
                {
                    String propName = (String)propNames.nextElement();
                    Property prop = new Property();
                    prop.setName(propName);
                    prop.setValue(authProps.getProperty(propName));
                    addConnectionProperty(prop);
                }
            }
            
            // Sets the name Ant shows in its log prefix for this task.
            setTaskName("sql");
            // Same key as PROP_DB_TYPE; Oracle and PostgreSQL scripts are split on ";;".
            setDelimiter(PersistenceUtil.determineSqlScriptDelimiter(this.getProject().getProperty("scanapp.db.type")));

            super.execute();
        }
    }

    
    
    
    /**
     * Ant task that copies fromfile to tofile through a preprocessor filter and then a token
     * replacement built from nested tokenKeyVal elements.
     */
    public static class ParseScriptTask extends org.apache.tools.ant.Task
    {
        private String fromfile;
        private String tofile;
        private String overwrite;
    
        
        
        
        public void setFromfile(String fromfile)
        {
            this.fromfile = fromfile;
        }
        
        
        
        
        public void setTofile(String tofile)
        {
            this.tofile = tofile;
        }
        
        
        
        
        public void setOverwrite(String overwrite)
        {
            this.overwrite = overwrite;
        }
        
        
        
        
        // token initializers
        private java.util.ArrayList<scanserver.ant.ReplaceTokensFilter.TokenKeyVal> tokens = new java.util.ArrayList<>();
      
        
        
        
        /**
         * Ant calls this for each nested tokenKeyVal element and configures the returned object
         * afterwards, so key and value are only read in execute.
         */
        public Object createTokenKeyVal()
        {
            scanserver.ant.ReplaceTokensFilter.TokenKeyVal c = new scanserver.ant.ReplaceTokensFilter.TokenKeyVal();
            tokens.add(c);
            return c;
        }
        
        
        
        
        @Override
        public void execute() throws BuildException
        {            
            // The copy runs in a newly initialized Project of its own rather than the calling one,
            // so it does not see the caller's properties.
            final class CopyExecuter extends org.apache.tools.ant.taskdefs.Copy
            {
                public CopyExecuter()
                {
                    org.apache.tools.ant.Project projectExec = new org.apache.tools.ant.Project();
                    projectExec.init();
                    this.setProject(projectExec);

                    this.setTaskType("copy");
                    this.setTaskName("copy");
                }
            }

            CopyExecuter executer = new CopyExecuter();
            
            executer.setFile(new java.io.File(fromfile));
            if(tofile != null)
            {
                executer.setTofile(new java.io.File(tofile));
            }
            if(overwrite != null)
            {
                // Boolean.parseBoolean treats anything but "true", in any case, as false.
                executer.setOverwrite(Boolean.parseBoolean(overwrite));
            }
            
            org.apache.tools.ant.filters.ReplaceTokens replaceTokens = new org.apache.tools.ant.filters.ReplaceTokens(); 
            
            for (scanserver.ant.ReplaceTokensFilter.TokenKeyVal t : tokens)
            {
                final org.apache.tools.ant.filters.ReplaceTokens.Token token = new org.apache.tools.ant.filters.ReplaceTokens.Token();
                token.setKey(t.getKey());
                token.setValue(t.getValue());
                replaceTokens.addConfiguredToken(token);
            }

            org.apache.tools.ant.types.FilterChain fc = executer.createFilterChain();
            
            PreprocessorFilter preProcessor = new PreprocessorFilter();
            
            // define AZURE for the preprocessor on Azure-type Databases
            boolean isAzure = Boolean.parseBoolean(this.getProject().getProperty("scanapp.db.isAzure"));
            if (isAzure)
            {
                // Level 4 is Ant's debug level.
                this.log("Database is Azure sub-type", 4);
                preProcessor.addDefinition("AZURE");
            }
            
            // The preprocessor runs first and its output goes through token replacement.
            fc.add(preProcessor);
            fc.addReplaceTokens(replaceTokens);
            
            executer.execute();
        }

        
        
        
        /**
         * Builds a line filter that keeps the lines matching regex, or drops them when negate is
         * true.
         */
        private LineContainsRegExp getLCR(String regex, boolean negate)
        {
            LineContainsRegExp lcr = new LineContainsRegExp();
            RegularExpression r = new RegularExpression();
            r.setPattern(regex);
            lcr.addConfiguredRegexp(r);
            lcr.setNegate(negate);
            return lcr;
        }

    }
}
