package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import daltetec.model.release.DestinationHelper;
import scanserver.released.dests.File360Release;
import scanserver.util.hibernate.HibernateUtil;

/**
 * The installer as the README runs it (-root at the install folder) on a database made by the DB
 * tooling (create_everything, initialize): it adds the registered helpers' destinations once, and again only when forced.
 */
class ReleaseDestinationInstallerTest {

    // the build's process id keeps builds of several worktrees apart
    private static final String DB = "t_release_installer_" + ProcessHandle.current().pid();
    private static final String DB_URL = "jdbc:postgresql://127.0.0.1:5432/";
    private static File base;

    @Test
    void addsTheDestinationsOnceAndSkipsThemTheSecondTime() throws Exception {
        base = Files.createTempDirectory(DB).toFile();
        FileUtils.copyDirectory(new File("persistence"), new File(base, "persistence"));
        File dbConf = new File(base, "persistence/db-conf/database.properties");
        Files.writeString(dbConf.toPath(), Files.readString(dbConf.toPath())
                .replace("scanapp.db.name=scanapp", "scanapp.db.name=" + DB).replace("scanapp.db.username=scanapp", "scanapp.db.username=" + DB));
        dropDatabase();
        ant("create_everything", "initialize");
        // every helper of META-INF/services adds one destination
        long seeded = count("select count(*) from ReleaseDestinations"), helpers = ServiceLoader.load(DestinationHelper.class).stream().count();
        String sql = "select count(*) from ReleaseDestinations where releaseHandlerClass = '" + File360Release.class.getName() + "'";
        assertEquals(0, count(sql));

        install();
        assertEquals(1, count(sql));
        assertEquals(seeded + helpers, count("select count(*) from ReleaseDestinations"));
        assertEquals(6, count("select count(*) from ReleaseParams p join ReleaseDestinations d on d.id = p.destinationId where d.releaseHandlerClass = '"
                + File360Release.class.getName() + "'"));

        install();
        assertEquals(seeded + helpers, count("select count(*) from ReleaseDestinations"));

        // forced, it is added again under a dated name
        install("-forceInstall", "true");
        assertEquals(2, count(sql));
        assertEquals(1, count(sql + " and name like 'Opentext File360 (Global360) Export - %'"));
    }

    /** One run of the command, which leaves its Hibernate set up as the JVM ends. */
    private static void install(String... more) throws Exception {
        try {
            List<String> args = new ArrayList<>(List.of("-root", base.getPath()));
            args.addAll(List.of(more));
            ReleaseDestinationInstaller.main(args.toArray(new String[0]));
        } finally {
            HibernateUtil.shutdown();
        }
    }

    private static void ant(String... targets) {
        File buildFile = new File(base, "persistence/db-config.xml");
        Project p = new Project();
        p.setUserProperty("ant.file", buildFile.getAbsolutePath());
        p.init();
        p.setBaseDir(buildFile.getParentFile());
        ProjectHelper.configureProject(p, buildFile);
        for (String target : targets) {
            p.executeTarget(target);
        }
    }

    private static long count(String sql) throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL + DB + "?currentSchema=scanapp", "postgres", "");
             PreparedStatement ps = c.prepareStatement(sql); ResultSet rs = ps.executeQuery()) {
            rs.next();
            return rs.getLong(1);
        }
    }

    @AfterAll
    static void cleanUp() throws Exception {
        dropDatabase();
        FileUtils.deleteQuietly(base);
    }

    private static void dropDatabase() throws Exception {
        try (Connection c = DriverManager.getConnection(DB_URL + "postgres", "postgres", "");
             Statement st = c.createStatement()) {
            st.execute("drop database if exists " + DB + " with (force)");
            st.execute("drop role if exists " + DB);
        }
    }
}
