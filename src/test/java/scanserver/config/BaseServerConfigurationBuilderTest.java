/*
 * Builds a BaseServerConfigurationBuilder from four sources and reads the result through a
 * DynamicConfigImplementation proxy of TestConfig or through KeyMapperConfigurationWrapper. The
 * sources are a bundled classpath file, a home file in a temporary folder, the system properties
 * and the environment. Each test writes its own home file and makes its own builder. tearDown
 * clears the two system properties the tests set, shuts the builder down and stops the
 * single-thread executor that runs the reload trigger. Later sources win over earlier ones, as the
 * first test checks level by level.
 */
package scanserver.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.miriria.config.MiriRiaConfiguration;

import scanserver.config.BaseServerConfigurationBuilder.Source;

/**
 * A program's configuration as the release daemon builds it: bundled file, home file, system
 * properties and environment, read through DynamicConfigImplementation.
 */
class BaseServerConfigurationBuilderTest {

    /**
     * Each getter reads the key of its name: the first test shows getConftestLevel3 reading
     * conftest.level3 and getPath reading path.
     */
    public interface TestConfig {
        String getLevel1();
        String getLevel2();
        String getConftestLevel3();
        String getPath();
        String getServerAddress();
        List getNames();
        int getPort();
        String getReloaded();
        String getMissing();
    }

    @TempDir
    Path home;

    /**
     * One thread, handed to the builder to run the home file's reload checks.
     */
    private final ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
    private BaseServerConfigurationBuilder builder;

    @AfterEach
    void tearDown() {
        // The properties are cleared so they cannot leak into other tests in the same JVM.
        System.clearProperty("conftest.level3");
        System.clearProperty("path");
        if (builder != null) {
            builder.shutdown();
        }
        exec.shutdownNow();
    }

    /** The sources in the order the release daemon lists them (Main.getConfigBuilder). */
    private BaseServerConfigurationBuilder newBuilder(File homeFile) throws Exception {
        URL bundled = getClass().getResource("/config-test-bundled.properties");
        List<Source> sources = new ArrayList<>();
        // The bundled file keeps the default list handling; the other three split lists at ';'.
        sources.add(Source.URI(Source.Format.NVL, bundled.toURI()));
        sources.add(Source.URI(Source.Format.NVL, homeFile.toURI()).withListDelimiter(';'));
        sources.add(Source.SYS.withListDelimiter(';'));
        sources.add(Source.ENV.withListDelimiter(';'));
        BaseServerConfigurationBuilder b = new BaseServerConfigurationBuilder();
        b.init(exec, sources.toArray(new Source[0]));
        return b;
    }

    private File writeHome(String... lines) throws Exception {
        File f = home.resolve("released.properties").toFile();
        Files.write(f.toPath(), Arrays.asList(lines));
        return f;
    }

    @Test
    void sourcesOverrideInOrderAndValuesAreTyped() throws Exception {
        // The test expects the environment's PATH to win for the key path, so it is skipped where
        // PATH is unset.
        assumeTrue(System.getenv("PATH") != null);
        // names=a;b;c should come back as a three-element list and port as an int.
        File homeFile = writeHome("level2=home", "conftest.level3=home", "path=home", "names=a;b;c", "port=8123");
        System.setProperty("conftest.level3", "sys");
        System.setProperty("path", "sys");
        builder = newBuilder(homeFile);

        TestConfig config = new DynamicConfigImplementation<>(builder, TestConfig.class)
                .withDefaultStringValue("").getConfigImpl();

        assertEquals("bundled", config.getLevel1());
        assertEquals("home", config.getLevel2());
        assertEquals("sys", config.getConftestLevel3());
        assertEquals(System.getenv("PATH"), config.getPath());
        assertEquals(InetAddress.getLocalHost().getHostAddress(), config.getServerAddress());
        assertEquals(Arrays.asList("a", "b", "c"), config.getNames());
        assertEquals(8123, config.getPort());
        assertEquals("", config.getMissing());
    }

    @Test
    void changedHomeFileIsReloadedOnTheGivenExecutor() throws Exception {
        File homeFile = writeHome("reloaded=home");
        builder = newBuilder(homeFile);
        // the file's reload trigger runs on the executor the caller gave
        assertFalse(exec.getQueue().isEmpty());
        TestConfig config = new DynamicConfigImplementation<>(builder, TestConfig.class).getConfigImpl();
        assertEquals("home", config.getReloaded());

        writeHome("reloaded=changed");
        // The file's time is moved 10 seconds ahead so the rewrite counts as changed even when it
        // falls within the file system's timestamp resolution.
        assertTrue(homeFile.setLastModified(System.currentTimeMillis() + 10_000));
        // The reload happens on the executor thread, so the value is polled every 200 ms for up to
        // 20 seconds.
        long deadline = System.currentTimeMillis() + 20_000;
        while (!"changed".equals(config.getReloaded()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        assertEquals("changed", config.getReloaded());
    }

    @Test
    void keyMapperWrapperMapsEveryKeyItIsGiven() throws Exception {
        builder = newBuilder(writeHome("released.port=9000", "released.flag=true", "released.name=x"));
        // The wrapper turns PORT into Released_PORT, and the assertions require that to find
        // released.port, so the lookups ignore case and treat '_' like '.'.
        MiriRiaConfiguration released = new KeyMapperConfigurationWrapper(builder.getConfiguration(),
                k -> "Released_" + k);

        assertEquals(Optional.of(9000), released.getInteger("PORT"));
        assertEquals(Optional.of(true), released.getBoolean("Flag"));
        assertTrue(released.containsKey("name"));
        // level1 exists only without the prefix, so the mapped key Released_level1 finds nothing.
        assertFalse(released.containsKey("level1"));
        List<String> keys = new ArrayList<>();
        // The prefix query runs on the unwrapped configuration; the keys are sorted because their
        // order is not part of the check.
        for (Iterator<String> it = builder.getConfiguration().getKeys("released."); it.hasNext(); ) {
            keys.add(it.next());
        }
        keys.sort(null);
        assertEquals(Arrays.asList("released.flag", "released.name", "released.port"), keys);
    }
}
