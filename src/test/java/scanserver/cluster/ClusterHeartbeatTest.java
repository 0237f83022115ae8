package scanserver.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.FileWriter;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Properties;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.model.ComponentInstance;
import scanserver.util.DatabaseUtils;
import scanserver.util.PersistenceUtil;
import scanserver.util.hibernate.ComponentInstanceUtil;
import scanserver.util.hibernate.ConfigurationProperties;
import scanserver.util.hibernate.HibernateJobExecutor;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.util.hibernate.SchemaCreateJob;

/**
 * The heartbeat keeps its own instance UP on the database clock and flags the instances that
 * stopped beating DOWN.
 */
class ClusterHeartbeatTest {

    /** The process id keeps builds of this test in several worktrees apart. */
    private static final String DB = "t_workflow_clusterheartbeat_" + ProcessHandle.current().pid();
    private static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/";

    @TempDir
    static Path confDir;

    @BeforeAll
    static void createDatabase() throws Exception {
        sql(SERVER_URL + "postgres", "drop database if exists " + DB, "create database " + DB);
        Properties props = new Properties();
        props.setProperty("scanapp.db.type", "postgresql");
        props.setProperty("scanapp.db.name", DB);
        props.setProperty("scanapp.jdbc.driver", "org.postgresql.Driver");
        props.setProperty("scanapp.jdbc.url.app", SERVER_URL + DB);
        props.setProperty("scanapp.db.username", "postgres");
        props.setProperty("scanapp.db.userpwd.cleartext", "");
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        props.setProperty("hibernate.connection.url", SERVER_URL + DB);
        props.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
        try (FileWriter w = new FileWriter(confDir.resolve("database.properties").toFile())) {
            props.store(w, null);
        }
        props = PersistenceUtil.loadDbConfigProperties(confDir.toFile(), null);
        HibernateJobExecutor exec = DatabaseUtils.newHbJobExecutor((Properties) props.clone(),
                ClusterHeartbeatTest.class.getClassLoader());
        exec.addJob(new HibernateJobExecutor.Job(SchemaCreateJob.class.getName()));
        exec.executeJobs();
        // The database clock is read through the system authenticator that every database holds.
        sql(SERVER_URL + DB, "insert into Authenticators (id, atype, identifier) values (1, 'A', 'SystemAuthenticator')");
        HibernateUtil.initialize(props, new String[] {"auth.hbm.xml", "index.hbm.xml", "model.hbm.xml",
                "release.hbm.xml", "release-released.hbm.xml", "stats.hbm.xml", "workflow.hbm.xml", "classification.hbm.xml"});
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        HibernateUtil.shutdown();
        sql(SERVER_URL + "postgres", "drop database if exists " + DB + " with (force)");
    }

    @Test
    void ownInstanceBeatsAndSilentOnesGoDown() throws Exception {
        ComponentInstance own = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance("own", "own", "h1"));
        ComponentInstance silent = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance("silent", "silent", "h2"));
        ComponentInstance beating = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance("beating", "beating", "h3"));
        // Default: DOWN after 6 heartbeats of 10 s without a beat.
        sql(SERVER_URL + DB,
                "update ComponentInstances set lastHeartbeat = current_timestamp - interval '2 hours', status = 'DOWN' where id = " + own.getId(),
                "update ComponentInstances set lastHeartbeat = current_timestamp - interval '61 seconds' where id = " + silent.getId(),
                "update ComponentInstances set lastHeartbeat = current_timestamp - interval '50 seconds' where id = " + beating.getId());

        new ClusterHeartbeat(new ConfigurationProperties(), own).performHeartbeat();

        assertEquals("UP", status(own));
        assertEquals("DOWN", status(silent));
        assertEquals("UP", status(beating));
        assertTrue(query("select extract(epoch from current_timestamp - lastHeartbeat) from ComponentInstances where id = "
                + own.getId()).doubleValue() < 10);
    }

    private static String status(ComponentInstance inst) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER_URL + DB, "postgres", "");
             ResultSet rs = c.createStatement().executeQuery("select status from ComponentInstances where id = " + inst.getId())) {
            rs.next();
            return rs.getString(1);
        }
    }

    private static Number query(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER_URL + DB, "postgres", "");
             ResultSet rs = c.createStatement().executeQuery(sql)) {
            rs.next();
            return (Number) rs.getObject(1);
        }
    }

    private static void sql(String url, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(url, "postgres", "");
             Statement st = c.createStatement()) {
            for (String s : sqls) {
                st.execute(s);
            }
        }
    }
}
