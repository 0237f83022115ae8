package scanserver;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;

import com.miriria.workflow.InvokingActor;
import com.miriria.workflow.WorkflowEngine;

import scanserver.util.DatabaseUtils;
import scanserver.util.PersistenceUtil;
import scanserver.util.hibernate.HibernateJobExecutor;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.util.hibernate.SchemaCreateJob;

/**
 * The tests' own databases on the PostgreSQL server at 127.0.0.1:5432 (trust auth, user postgres),
 * made and dropped as the tests need them. A database is named by its test class and the build's
 * process id, so that builds of several worktrees can run at once.
 */
public final class TestDatabases {

    public static final String SERVER_URL = "jdbc:postgresql://127.0.0.1:5432/";
    /** The mappings the server and the release daemon give Hibernate. */
    public static final String[] MAPPINGS = {"auth.hbm.xml", "index.hbm.xml", "model.hbm.xml", "release.hbm.xml",
            "release-released.hbm.xml", "stats.hbm.xml", "workflow.hbm.xml", "classification.hbm.xml"};

    private TestDatabases() {
    }

    /** Runs the statements as postgres on the database db (URL parameters may follow its name; "postgres" for the server). */
    public static void execute(String db, String... sqls) throws Exception {
        try (Connection c = DriverManager.getConnection(SERVER_URL + db, "postgres", "");
             Statement st = c.createStatement()) {
            for (String sql : sqls) {
                st.execute(sql);
            }
        }
    }

    /** The first row of the query with these parameters on the database db, null when it has none. */
    public static List<Object> row(String db, String sql, Object... params) {
        try (Connection c = DriverManager.getConnection(SERVER_URL + db, "postgres", "");
             PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                List<Object> row = new ArrayList<>();
                for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                    row.add(rs.getObject(i));
                }
                return row;
            }
        } catch (Exception ex) {
            throw new IllegalStateException(sql, ex);
        }
    }

    /** The first value of the query's first row, null when it has none. */
    public static Object value(String db, String sql) {
        List<Object> row = row(db, sql);
        return row == null ? null : row.get(0);
    }

    /** Creates the database db anew. */
    public static void create(String db) throws Exception {
        drop(db);
        execute("postgres", "create database " + db);
    }

    /** Drops the database and the user the DB tooling names after it. */
    public static void drop(String db) throws Exception {
        execute("postgres", "drop database if exists " + db + " with (force)", "drop role if exists " + db);
    }

    /** The connection settings of a db-conf/database.properties for the database db. */
    public static Properties dbProps(String db) {
        Properties p = new Properties();
        p.setProperty("scanapp.db.type", "postgresql");
        p.setProperty("scanapp.db.name", db);
        p.setProperty("scanapp.jdbc.driver", "org.postgresql.Driver");
        p.setProperty("scanapp.jdbc.url.app", SERVER_URL + db);
        p.setProperty("scanapp.db.username", "postgres");
        p.setProperty("scanapp.db.userpwd.cleartext", "");
        return p;
    }

    /**
     * Creates the database db anew with the schema of the mappings (SchemaCreateJob, run from the
     * settings read back from confDir as the tooling reads them) and sets Hibernate up on it.
     */
    public static void createWithSchema(String db, Path confDir) throws Exception {
        create(db);
        Properties props = dbProps(db);
        props.setProperty("hibernate.dialect", "org.hibernate.dialect.PostgreSQL10Dialect");
        props.setProperty("hibernate.connection.url", SERVER_URL + db);
        props.setProperty("hibernate.connection.driver_class", "org.postgresql.Driver");
        try (FileWriter w = new FileWriter(confDir.resolve("database.properties").toFile())) {
            props.store(w, null);
        }
        props = PersistenceUtil.loadDbConfigProperties(confDir.toFile(), null);
        HibernateJobExecutor exec = DatabaseUtils.newHbJobExecutor((Properties) props.clone(),
                TestDatabases.class.getClassLoader());
        exec.addJob(new HibernateJobExecutor.Job(SchemaCreateJob.class.getName()));
        exec.executeJobs();
        HibernateUtil.initialize(props, MAPPINGS);
    }

    /**
     * Copies persistence/ and the other install folders named into base, points its
     * db-conf/database.properties at the database and user db, and makes the database with the DB
     * tooling's Ant targets as the README runs them (create_everything, initialize).
     */
    public static void install(File base, String db, String... folders) throws Exception {
        for (String folder : folders) {
            FileUtils.copyDirectory(new File(folder), new File(base, folder));
        }
        FileUtils.copyDirectory(new File("persistence"), new File(base, "persistence"));
        File dbConf = new File(base, "persistence/db-conf/database.properties");
        Files.writeString(dbConf.toPath(), Files.readString(dbConf.toPath())
                .replace("scanapp.db.name=scanapp", "scanapp.db.name=" + db).replace("scanapp.db.username=scanapp", "scanapp.db.username=" + db));
        drop(db);
        File buildFile = new File(base, "persistence/db-config.xml");
        Project p = new Project();
        p.setUserProperty("ant.file", buildFile.getAbsolutePath());
        p.init();
        p.setBaseDir(buildFile.getParentFile());
        ProjectHelper.configureProject(p, buildFile);
        p.executeTarget("create_everything");
        p.executeTarget("initialize");
    }

    /** Sets Hibernate up on the database of base's persistence/db-conf, as the release daemon does; returns its settings. */
    public static Properties initHibernate(File base) throws Exception {
        Properties dbProps = PersistenceUtil.loadDbConfigProperties(new File(base, "persistence/db-conf"), null);
        dbProps.setProperty("hibernate.connection.driver_class", dbProps.getProperty("scanapp.jdbc.driver"));
        dbProps.setProperty("hibernate.connection.url", dbProps.getProperty("scanapp.jdbc.url.app"));
        HibernateUtil.initialize(dbProps, MAPPINGS);
        return dbProps;
    }

    /** An actor of the workflow engine that only names the activities it starts processes at. */
    public static InvokingActor actor(String... activities) {
        return new InvokingActor() {
            @Override
            public void register(WorkflowEngine engine, String actorId) {
            }

            @Override
            public boolean isNotifiable() {
                return false;
            }

            @Override
            public void processesAvailable(int count) {
            }

            @Override
            public Set<String> getActivities() {
                return Set.of(activities);
            }

            @Override
            public void shutdown() {
            }
        };
    }
}
