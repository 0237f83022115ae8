/*
 * Creates a dedicated database with the schema, saves three component instances, backdates their
 * heartbeats by SQL on the database clock, runs one heartbeat on behalf of the instance own, and
 * reads the resulting statuses straight from the database. HibernateUtil is shut down after the
 * test, before the database is dropped.
 */
package scanserver.cluster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.TestDatabases;
import scanserver.model.ComponentInstance;
import scanserver.util.hibernate.ComponentInstanceUtil;
import scanserver.util.hibernate.ConfigurationProperties;
import scanserver.util.hibernate.HibernateUtil;

/**
 * The heartbeat keeps its own instance UP on the database clock and flags the instances that
 * stopped beating DOWN.
 */
class ClusterHeartbeatTest {

    /** The process id keeps builds of this test in several worktrees apart. */
    private static final String DB = "t_workflow_clusterheartbeat_" + ProcessHandle.current().pid();

    @TempDir
    static Path confDir;

    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabases.createWithSchema(DB, confDir);
        // The database clock is read through the system authenticator that every database holds.
        TestDatabases.execute(DB, "insert into Authenticators (id, atype, identifier) values (1, 'A', 'SystemAuthenticator')");
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        HibernateUtil.shutdown();
        TestDatabases.drop(DB);
    }

    @Test
    void ownInstanceBeatsAndSilentOnesGoDown() throws Exception {
        // Saved through Hibernate so each instance has an id that the SQL updates below can
        // target.
        ComponentInstance own = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance("own", "own", "h1"));
        ComponentInstance silent = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance("silent", "silent", "h2"));
        ComponentInstance beating = ComponentInstanceUtil.saveOrUpdateComponentInstance(new ComponentInstance("beating", "beating", "h3"));
        // Default: DOWN after 6 heartbeats of 10 s without a beat.
        TestDatabases.execute(DB,
                "update ComponentInstances set lastHeartbeat = current_timestamp - interval '2 hours', status = 'DOWN' where id = " + own.getId(),
                "update ComponentInstances set lastHeartbeat = current_timestamp - interval '61 seconds' where id = " + silent.getId(),
                "update ComponentInstances set lastHeartbeat = current_timestamp - interval '50 seconds' where id = " + beating.getId());

        // With the 60-second limit, silent at 61 seconds crosses it and beating at 50 seconds does
        // not; own, set DOWN two hours back, is put UP again by its own beat.
        new ClusterHeartbeat(new ConfigurationProperties(), own).performHeartbeat();

        assertEquals("UP", status(own));
        assertEquals("DOWN", status(silent));
        assertEquals("UP", status(beating));
        // Loaded through Hibernate to check that an instance flagged DOWN still reports its type
        // and uuid.
        ComponentInstance loaded = HibernateUtil.execHbAction(s -> s.get(ComponentInstance.class, silent.getId()));
        assertTrue(loaded.detailsString().startsWith("type=SVC-CORE, uuid=silent,"), loaded.detailsString());
        // The age of own's heartbeat is measured on the database clock; under 10 seconds shows the
        // beat wrote a current timestamp.
        assertTrue(((Number) TestDatabases.value(DB, "select extract(epoch from current_timestamp - lastHeartbeat) from ComponentInstances where id = "
                + own.getId())).doubleValue() < 10);
    }

    private static Object status(ComponentInstance inst) {
        return TestDatabases.value(DB, "select status from ComponentInstances where id = " + inst.getId());
    }
}
