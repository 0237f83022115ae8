/*
 * Start-up runs in two stages. contextInitialized reads the database settings, builds the
 * connection pool inside an OfflineDataSource, and registers initialize as its init job.
 * initialize fills engine, heartbeat and healthChecker. contextDestroyed checks each of these for
 * null, so stopping also works after a start that failed part way or never reached the database.
 * Cluster tasks and the engine stop before Hibernate and the data source are closed.
 */
package scanserver;

import com.jolbox.bonecp.BoneCPDataSource;

import java.io.File;
import java.io.StringReader;
import java.net.InetAddress;
import java.util.Properties;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.comm.ConfigConst;
import scanclient.model.UuidUtil;

import daltetec.licensing.LicenseAttribute;

import scanserver.clientapi.ClientApi;
import scanserver.clientapi.RestServlet;
import scanserver.cluster.ClusterHeartbeat;
import scanserver.cluster.HealthChecker;
import scanserver.jndi.JndiHelper;
import scanserver.licensing.Licensing;
import scanserver.model.ComponentInstance;
import scanserver.model.ServerProperties;
import scanserver.stats.StatsDelegate;
import scanserver.util.BoneCPDelegatingDataSource;
import scanserver.util.OfflineDataSource;
import scanserver.util.PersistenceUtil;
import scanserver.util.hibernate.ComponentInstanceUtil;
import scanserver.util.hibernate.ConfigurationProperties;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.workflow.WorkflowEngineImpl;

/**
 * Start and stop of the scan server web app. At start: the database configuration
 * (../persistence/db-conf), the connection pool, and, once the database is online, Hibernate, the
 * statistics settings, the workflow engine (bound in JNDI under {@link JndiNames}), the licence,
 * this node's instance record with the cluster heartbeat and health checker, and the client REST
 * API. At stop the same in reverse.
 */
public class WebAppLifecycleListener implements ServletContextListener {

    private static final Logger LOG = LogManager.getLogger(WebAppLifecycleListener.class);

    /**
     * The Hibernate mapping resources passed to HibernateUtil.initialize once the database comes
     * online.
     */
    static final String[] HB_RESOURCES = {
        "auth.hbm.xml", "auth-server.hbm.xml", "event.hbm.xml", "index.hbm.xml", "model.hbm.xml", "release.hbm.xml",
        "release-released.hbm.xml", "stats.hbm.xml", "workflow.hbm.xml", "classification.hbm.xml"
    };

    /**
     * Set in contextInitialized; the three fields below stay null until initialize has run that
     * far.
     */
    private OfflineDataSource dataSource;
    private WorkflowEngineImpl engine;
    private ClusterHeartbeat heartbeat;
    private HealthChecker healthChecker;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        try {
            ServletContext sc = event.getServletContext();
            File webappDir = new File(sc.getRealPath("/"));
            File webInfDir = new File(webappDir, "WEB-INF");
            // An optional context attribute; when it is absent, null is passed in place of the
            // custom config directory.
            String configDir = (String) sc.getAttribute("customConfigDirAbsolutePath");
            Properties dbProps = PersistenceUtil.loadDbConfigProperties(new File(webappDir, "../persistence/db-conf"),
                    configDir != null ? new File(configDir) : null);
            // Loading the driver class here makes a misconfigured driver fail start-up at once
            // with ClassNotFoundException.
            Class.forName(dbProps.getProperty(PersistenceUtil.PROP_JDBC_DRIVER));

            BoneCPDataSource pool = new BoneCPDataSource();
            pool.setDriverClass(dbProps.getProperty(PersistenceUtil.PROP_JDBC_DRIVER));
            pool.setJdbcUrl(dbProps.getProperty(PersistenceUtil.PROP_JDBC_URL));
            pool.setDriverProperties(PersistenceUtil.getAuthenticationProperties(dbProps, false));
            // An optional init parameter in properties syntax, with one key=value per line,
            // applied to the pool after the JDBC settings.
            String poolParams = sc.getInitParameter("datasource.params");
            if (poolParams != null) {
                Properties bcpProps = new Properties();
                bcpProps.load(new StringReader(poolParams));
                pool.setProperties(bcpProps);
            }
            dataSource = new OfflineDataSource(new BoneCPDelegatingDataSource(pool, true));
            dataSource.addInitJob(new OfflineDataSource.InitJob(() -> initialize(webappDir, webInfDir, dbProps), "Scan server start"));
            // goOnline gets true unless async.startup is "true" in any case; for example,
            // async.startup=true passes false.
            dataSource.goOnline(!Boolean.parseBoolean(sc.getInitParameter("async.startup")));
        } catch (Exception ex) {
            LOG.error("Scan server start failed", ex);
            // A checked exception is wrapped because contextInitialized cannot declare it; a
            // RuntimeException is rethrown as it is.
            throw ex instanceof RuntimeException ? (RuntimeException) ex : new RuntimeException("Scan server start failed", ex);
        }
    }

    private void initialize(File webappDir, File webInfDir, Properties dbProps) {
        try {
            String schemaVersion = PersistenceUtil.getDbSchemaVersion(dbProps);
            // The schema version must match exactly. Any other value, null included, stops
            // start-up before Hibernate is set up.
            if (!ConfigConst.DBVERSION.equals(schemaVersion)) {
                throw new IllegalStateException(String.format("Incompatible schema version '%s', expected '%s'", schemaVersion, ConfigConst.DBVERSION));
            }
            HibernateUtil.initialize(dbProps, HB_RESOURCES, dataSource);

            ConfigurationProperties params = ConfigurationProperties.loadFromDb(ServerProperties.DEFAULT_PROPERTIES, null);
            // Audit is on only for "true", while document statistics are on unless the value is
            // "false" in any case, so a null value gives audit off and statistics on.
            StatsDelegate.initialize(Boolean.parseBoolean(params.getPropertyValue(ServerProperties.PARAM_CLIENT_BATCH_AUDIT)),
                    !"false".equalsIgnoreCase(params.getPropertyValue(ServerProperties.PARAM_STATS_DOCUMENTS_ENABLED)));

            // The UUID kept in WEB-INF/uuid.properties names this node to the engine, its instance
            // record and the client API.
            String instUuid = UuidUtil.readOrCreateAndSaveUuid(new File(webInfDir, "uuid.properties"), "scanserver.instance.uuid");
            // The store is images.dir from JNDI, with a relative path taken from the webapp dir,
            // plus a sub-directory named by the database UUID. For example, "../images" with UUID
            // u gives webappDir/../images/u.
            File storeDir = new File(resolve(webappDir, (String) InitialContext.doLookup("java:comp/env/images.dir")),
                    dbProps.getProperty(PersistenceUtil.PROP_DB_UUID));
            // isDirectory is tested first because mkdirs returns false for a directory that
            // already exists.
            if (!storeDir.isDirectory() && !storeDir.mkdirs()) {
                throw new IllegalStateException("Cannot create the image store " + storeDir);
            }
            LOG.info("Image store: {}", storeDir.getCanonicalPath());
            engine = new WorkflowEngineImpl(storeDir, 0);
            engine.setInstanceName(instUuid);
            JndiHelper.initializeJndiSubcontext(JndiNames.SUBCONTEXT);
            JndiHelper.bindObject(JndiNames.WFLOW_ENGINE, engine);

            // Licensing starts only when the licence properties file is in WEB-INF; otherwise the
            // server keeps running and logs a warning.
            if (new File(webInfDir, Licensing.PROPERTIES_FILE).exists()) {
                Licensing.initialize(LicenseAttribute.LicenseType.MIRIRIA_WEB_SERVER, webInfDir, null, (validator, macs, type) -> {
                    validator.validateMacAddress(macs);
                    validator.checkExpiration();
                });
            } else {
                LOG.warn("No {} in {}: running without a licence", Licensing.PROPERTIES_FILE, webInfDir);
            }

            // The canonical host name fills both name arguments of this node's ComponentInstance,
            // which is saved or updated together with the instance UUID.
            String host = InetAddress.getLocalHost().getCanonicalHostName();
            ComponentInstance instance = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance(instUuid, host, host));
            LOG.info("Server instance: {}", instance.detailsString());
            // The database properties with the "scanapp.cluster." prefix and no defaults, shared
            // by the heartbeat and the health checker.
            ConfigurationProperties clusterProps = ConfigurationProperties.loadFromDb(null, "scanapp.cluster.");
            heartbeat = new ClusterHeartbeat(clusterProps, instance);
            heartbeat.start();
            healthChecker = new HealthChecker(clusterProps, instance.getId());
            healthChecker.start();

            RestServlet.addRestApi(new ClientApi(engine, instUuid));
            LOG.info("Scan server started");
        } catch (Exception ex) {
            // Any failure here, the schema check included, leaves the later fields null, which
            // contextDestroyed tolerates.
            throw new RuntimeException("Error while starting the scan server", ex);
        }
    }

    private static File resolve(File base, String path) {
        File f = new File(path);
        // An absolute path is used as given; for example, "images" under base /srv/app becomes
        // /srv/app/images.
        return f.isAbsolute() ? f : new File(base, path);
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        LOG.info("Scan server stopping");
        // Stops in reverse order of start: cluster tasks, then the engine and its JNDI binding,
        // then JNDI, Hibernate and the pool.
        if (healthChecker != null) {
            healthChecker.shutdown();
        }
        if (heartbeat != null) {
            heartbeat.shutdown();
        }
        if (engine != null) {
            engine.shutdown();
            try {
                JndiHelper.unbindObject(JndiNames.WFLOW_ENGINE);
            } catch (NamingException ex) {
                // An unbind failure is only logged, so the rest of shutdown still runs.
                LOG.warn("Error while unbinding the workflow engine", ex);
            }
        }
        JndiHelper.destroy();
        HibernateUtil.shutdown();
        if (dataSource != null) {
            // Closed last, after everything that may still use its connections.
            dataSource.close();
        }
        LOG.info("Scan server stopped");
    }
}
