package scanserver.released;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import daltetec.model.release.DestinationHelper;
import scanserver.TestDatabases;
import scanserver.released.dests.File360Release;
import scanserver.util.hibernate.HibernateUtil;

/**
 * The installer as the README runs it (-root at the install folder) on a database made by the DB
 * tooling (create_everything, initialize): it adds the registered helpers' destinations once, and again only when forced.
 */
class ReleaseDestinationInstallerTest {

    // the build's process id keeps builds of several worktrees apart
    private static final String DB = "t_release_installer_" + ProcessHandle.current().pid();
    private static File base;

    @Test
    void addsTheDestinationsOnceAndSkipsThemTheSecondTime() throws Exception {
        base = Files.createTempDirectory(DB).toFile();
        TestDatabases.install(base, DB);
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

    private static long count(String sql) {
        return (Long) TestDatabases.value(DB + "?currentSchema=scanapp", sql);
    }

    @AfterAll
    static void cleanUp() throws Exception {
        TestDatabases.drop(DB);
        FileUtils.deleteQuietly(base);
    }
}
