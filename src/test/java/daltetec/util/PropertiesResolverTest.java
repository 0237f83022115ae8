/*
 * Writes a properties file into a temporary folder, loads it into a PropertiesResolver over empty
 * Properties, and checks ${name} expansion. Chained references resolve whatever their line order.
 * Cyclic or undefined references make resolve return false and are listed by getUnresolved.
 */
package daltetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * ${name} expansion of the database settings file (PersistenceUtil.loadDbConfigProperties).
 */
class PropertiesResolverTest {

    @TempDir
    Path dir;

    /**
     * Each call overwrites the same database.properties in the test's folder.
     */
    private PropertiesResolver load(String... lines) throws Exception {
        File f = dir.resolve("database.properties").toFile();
        Files.write(f.toPath(), Arrays.asList(lines));
        PropertiesResolver r = new PropertiesResolver(new Properties());
        r.loadFromFile(f);
        return r;
    }

    @Test
    void nestedReferencesAreExpanded() throws Exception {
        // url needs port, which itself refers to pg.port on a later line: two levels of reference,
        // not in file order.
        PropertiesResolver r = load("port=${pg.port}", "pg.port=5432", "host=127.0.0.1",
                "url=jdbc:postgresql://${host}:${port}/db");
        assertTrue(r.resolve());
        assertEquals("jdbc:postgresql://127.0.0.1:5432/db", r.getProperties().getProperty("url"));
    }

    @Test
    void undefinedAndCyclicReferencesAreReported() throws Exception {
        PropertiesResolver r = load("a=${b}", "b=${a}", "c=${nowhere.defined}", "d=plain");
        assertFalse(r.resolve());
        assertEquals(Set.of("a", "b", "c"), r.getUnresolved());
        // A property without references keeps its value even when others fail.
        assertEquals("plain", r.getProperties().getProperty("d"));
    }
}
