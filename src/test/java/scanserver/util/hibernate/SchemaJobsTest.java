/*
 * Runs the schema tooling's create and drop jobs through HibernateJobExecutor against a PostgreSQL
 * database created for this run, and checks the result in information_schema. run builds an
 * executor with every mapping file and the database settings, then executes one job class. columns
 * lists each table.column of the public schema in lower case. The test creates the schema, checks
 * for the columns that native SQL relies on, drops the schema, and expects no columns left.
 * ModelMappingTest also uses dbProps and MAPPINGS.
 */
package scanserver.util.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanserver.TestDatabases;

/** SchemaCreateJob and SchemaDropJob, run as the Ant task runs them, build and remove the schema. */
class SchemaJobsTest {

    /**
     * The process id suffix keeps parallel builds from sharing a database.
     */
    static final String DB = "t_model_schemajobs_" + ProcessHandle.current().pid();
    /**
     * Mapping resources given to each executor; ModelMappingTest passes the same list to
     * HibernateUtil.
     */
    static final String[] MAPPINGS = {"event.hbm.xml", "release-released.hbm.xml", "stats.hbm.xml", "auth.hbm.xml",
            "auth-server.hbm.xml", "index.hbm.xml", "model.hbm.xml", "release.hbm.xml", "workflow.hbm.xml",
            "classification.hbm.xml"};

    @BeforeAll
    static void createDb() throws Exception {
        // Only the empty database is made here; the test itself creates and removes the schema.
        TestDatabases.create(DB);
    }

    @AfterAll
    static void dropDb() throws Exception {
        TestDatabases.drop(DB);
    }

    /** The database settings a db-conf/database.properties gives the tooling. */
    static Properties dbProps(String db) {
        // Connection settings come from TestDatabases; the dialect and default schema are added on
        // top.
        Properties p = TestDatabases.dbProps(db);
        p.setProperty("hibernate.dialect", PostgreSQLDialect.class.getName());
        p.setProperty("hibernate.default_schema", "public");
        return p;
    }

    static void run(String jobClass) throws Exception {
        // A new executor for each run, so the create and drop jobs do not share configuration.
        HibernateJobExecutor exec = new HibernateJobExecutor(SchemaJobsTest.class.getClassLoader());
        for (String m : MAPPINGS) {
            exec.addMapping(new HibernateJobExecutor.Mapping(m));
        }
        exec.configure(dbProps(DB));
        exec.addJob(new HibernateJobExecutor.Job(jobClass));
        exec.executeJobs();
    }

    static Set<String> columns() throws Exception {
        Set<String> cols = new HashSet<>();
        // Plain JDBC rather than Hibernate, so the check reads the database catalog directly.
        try (Connection c = DriverManager.getConnection(TestDatabases.SERVER_URL + DB, "postgres", "");
             ResultSet rs = c.createStatement().executeQuery(
                     "select table_name, column_name from information_schema.columns where table_schema = 'public'")) {
            while (rs.next()) {
                // Both names are lower-cased so the expected names match whatever case the tables
                // and columns were created with.
                cols.add(rs.getString(1).toLowerCase() + "." + rs.getString(2).toLowerCase());
            }
        }
        // Empty when the public schema has no tables.
        return cols;
    }

    @Test
    void createsTheTablesTheSqlUsesAndDropsThem() throws Exception {
        run(SchemaCreateJob.class.getName());
        Set<String> cols = columns();
        // tables and columns named in the native SQL of the engine, the release daemon and statistics
        for (String col : new String[] {"nodes.id", "nodes.pid", "nodes.ntype", "nodes.uuid", "nodes.sortorder",
                "nodes.pagecount", "nodes.doccount", "nodes.priority", "nodes.indexclassid", "nodes.formtypeid",
                "batches.id", "batches.jobid", "jobs.instanceid", "jobs.name", "jobs.workflowid",
                "jobs.releaseinstanceid", "nodemetadata.nodeid", "nodemetadata.type",
                "wfprocesses.createdate", "wfprocesses.version", "wfsteps.steptype",
                "batchreleaseruns.finished", "batchreleaseruns.attempts", "batchreleaseruns.releaseendtime",
                "itemreleaseruns.batchreleaserunid", "itemreleaserunremconfigs.itemreleaserunid",
                "itemreleaserunfinconfigs.itemreleaserun_id", "itemreleaserunstate.itemreleaserunid",
                "batchreleasefinisheditems.batchreleaserunid", "batchreleasefaileditems.batchreleaserunid",
                "statsbatch.queuemode", "statsbatch.queue", "statsbatch.enddate", "statsbatch.version",
                "statsclientsessions.sessionid", "statslicensedactions.statsbatchid",
                "statslicensedactions.processid", "statslicensedactions.processversion",
                "statsnodesessions.invalidfieldcount", "componentinstances.lastheartbeat",
                "componentinstances.comptype", "componentinstances.status", "authenticators.identifier"}) {
            // The column name is the failure message, so a failure names the missing column.
            assertTrue(cols.contains(col), col);
        }
        run(SchemaDropJob.class.getName());
        // An empty set means no table at all is left in the public schema, not only the ones
        // listed above.
        assertEquals(Set.of(), columns());
    }
}
