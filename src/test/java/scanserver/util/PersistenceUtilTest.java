/*
 * Checks that PersistenceUtil reports the database type of the configuration folder loaded most
 * recently. Two folders with different scanapp.db.type settings are loaded in turn, and the type
 * is read back after each load.
 */
package scanserver.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanserver.util.hibernate.DbType;

class PersistenceUtilTest {

	/** The database type follows the configuration loaded last, not the first one asked about. */
	@Test
	void databaseTypeFollowsTheLoadedConfiguration(@TempDir Path dir) throws Exception {
		File pg = Files.createDirectory(dir.resolve("pg")).toFile();
		Files.writeString(new File(pg, "database.properties").toPath(), "scanapp.db.type=postgresql\n");
		File h2 = Files.createDirectory(dir.resolve("h2")).toFile();
		Files.writeString(new File(h2, "database.properties").toPath(), "scanapp.db.type=h2\n");

		// H2 is loaded first and PostgreSQL second, so a type kept from the first load would fail
		// the second assertion.
		PersistenceUtil.loadDbConfigProperties(h2, null);
		assertEquals(DbType.H2, PersistenceUtil.getDataBaseType());
		PersistenceUtil.loadDbConfigProperties(pg, null);
		assertEquals(DbType.PostgreSQL, PersistenceUtil.getDataBaseType());
	}
}
