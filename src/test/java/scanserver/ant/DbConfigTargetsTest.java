/*
 * Drives the Ant targets of persistence/db-config.xml against a PostgreSQL server, with a fresh
 * in-process Ant Project for each call, and checks what they leave behind through the properties
 * they set and through direct queries. The class setup drops any leftover database and role, then
 * runs create_everything and initialize once. The ordered tests then read, recheck, alter and
 * upgrade that one database, and the last test drops and recreates it, so each @Order value
 * supplies the state the next test needs. dropLeftovers runs again after all tests, so a failed
 * run leaves nothing behind for the next build.
 */
package scanserver.ant;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import scanclient.comm.ConfigConst;

import scanserver.TestDatabases;
import scanserver.model.ServerProperties;

/**
 * The jobs of persistence/db-config.xml, run through its Ant targets as the README runs them, on the
 * PostgreSQL server of db-conf/database.properties, with a database, user and schema of this class.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class DbConfigTargetsTest {

	// the build's process id keeps builds in several worktrees apart (users are server-wide too)
	private static final String DB = "t_dbtool_dbconfigtargets_" + ProcessHandle.current().pid();
	private static final String USER = "t_dbtool_dbconfigtargets_u" + ProcessHandle.current().pid();
	/**
	 * The schema name carries no process id because a schema lives inside the per-process database
	 * DB, so it cannot clash with another build.
	 */
	private static final String SCHEMA = "t_dbtool_s";
	/**
	 * The UUID is random for each run and is passed as scanapp.db.uuid, so db_info can be checked
	 * to report exactly this value.
	 */
	private static final String UUID_VALUE = UUID.randomUUID().toString();

	/** Runs the targets with this class's names; further name=value pairs override settings. */
	private static Project ant(Map<String, String> extra, String... targets) {
		// A new Project for each call keeps properties set by one run out of the next; user
		// properties cannot be overridden by property tasks in the build file, so these names win
		// over its defaults.
		Project p = new Project();
		p.setUserProperty("scanapp.db.name", DB);
		p.setUserProperty("scanapp.db.username", USER);
		p.setUserProperty("scanapp.db.schema", SCHEMA);
		p.setUserProperty("scanapp.db.uuid", UUID_VALUE);
		// Applied after the fixed names, so a caller's map can also replace them, since
		// setUserProperty overwrites.
		extra.forEach(p::setUserProperty);
		File buildFile = new File("persistence/db-config.xml").getAbsoluteFile();
		p.setUserProperty("ant.file", buildFile.getPath()); // as org.apache.tools.ant.Main does
		p.setUserProperty("basedir", buildFile.getParent()); // not Surefire's "basedir" system property
		// init loads the default task definitions before the build file is parsed, and all
		// properties are set before configureProject so the file's top-level property tasks
		// already see them.
		p.init();
		ProjectHelper.configureProject(p, buildFile);
		// The targets run one after another in the same Project, so a property set by an earlier
		// target is visible to the later ones.
		for (String target : targets) {
			p.executeTarget(target);
		}
		// Returned so tests can read properties the targets set, such as db.version or
		// perm.create.user.
		return p;
	}

	private static Project ant(String... targets) {
		return ant(Map.of(), targets);
	}

	private static boolean exists(String query) {
		// Runs the query on the maintenance database postgres; any returned row counts as
		// existing.
		return TestDatabases.row("postgres", query) != null;
	}

	private static void dropLeftovers() throws Exception {
		// WITH (FORCE) ends sessions still open on the database so the drop does not fail on them.
		// The database goes before the role because PostgreSQL refuses to drop a role that still
		// owns objects.
		TestDatabases.execute("postgres", "DROP DATABASE IF EXISTS " + DB + " WITH (FORCE)");
		// Checked through pg_roles first, so a missing role does not make DROP ROLE fail.
		if (exists("select 1 from pg_roles where rolname = '" + USER + "'")) {
			TestDatabases.execute("postgres", "DROP ROLE " + USER);
		}
	}

	@BeforeAll
	static void createEverythingAndInitialize() throws Exception {
		dropLeftovers();
		// Both targets run in one Project: the first creates the database, user and schema, and
		// the second fills them.
		ant("create_everything", "initialize");
	}

	@AfterAll
	static void cleanUp() throws Exception {
		dropLeftovers();
	}

	@Test
	@Order(1)
	void newDatabaseHasTheRequiredVersionTheUuidAndTheSeededRecords() throws Exception {
		// db_info reports the stored version and UUID as the properties db.version and db.uuid.
		Project p = ant("db_info");
		assertEquals(ConfigConst.DBVERSION, p.getProperty("db.version"));
		assertEquals(UUID_VALUE, p.getProperty("db.uuid"));
		// Connects as postgres straight to the test database, bypassing Ant. The scalar subqueries
		// put all eight counts and lists into one row.
		try (Connection con = DriverManager.getConnection(TestDatabases.SERVER_URL + DB, "postgres", "");
				Statement st = con.createStatement();
				ResultSet rs = st.executeQuery("select"
						+ " (select count(*) from " + SCHEMA + ".ConfigurationParameters),"
						+ " (select count(*) from " + SCHEMA + ".ClientStore where ClientID = 'global:conf:script'),"
						+ " (select string_agg(userName, ',') from " + SCHEMA + ".Users),"
						+ " (select string_agg(identifier, ',' order by identifier) from " + SCHEMA + ".Authenticators),"
						+ " (select string_agg(releaseHandlerClass, ',' order by releaseHandlerClass) from " + SCHEMA + ".ReleaseDestinations),"
						+ " (select count(*) from " + SCHEMA + ".NamedLicenseEntrySets where domain = 'mobile'),"
						+ " (select count(*) from " + SCHEMA + ".PageCounters),"
						+ " (select count(*) from " + SCHEMA + ".CustomBatchMenuDefinitions)")) {
			rs.next();
			// One ConfigurationParameters row is expected for each entry of the server's default
			// properties.
			assertEquals(ServerProperties.DEFAULT_PROPERTIES.size(), rs.getInt(1));
			assertEquals(1, rs.getInt(2));
			// string_agg without order by is enough here only because exactly one user, admin, is
			// expected.
			assertEquals("admin", rs.getString(3));
			// The order by inside string_agg makes the joined lists comparable as fixed strings.
			assertEquals("AuthenticationService,SystemAuthenticator", rs.getString(4));
			assertEquals("scanserver.released.dests.DiskRelease,scanserver.released.dests.FileMoveRelease,"
					+ "scanserver.released.dests.ImagesRelease,scanserver.released.dests.ScriptingRelease", rs.getString(5));
			assertEquals(1, rs.getInt(6));
			assertEquals(1, rs.getInt(7));
			assertEquals(1, rs.getInt(8));
		}
	}

	@Test
	@Order(2)
	void aSecondCreateReportsThatTheDatabaseExists() {
		// Creating a database that already exists fails the build; String.valueOf turns a null
		// message into "null", so the assertion fails instead of throwing.
		BuildException ex = assertThrows(BuildException.class, () -> ant("create_database"));
		assertTrue(String.valueOf(ex.getMessage()).contains("already exists"), ex.getMessage());
	}

	@Test
	@Order(2)
	void credentialsWithoutTheRightFailWithTheTasksError() {
		// Passes the schema user as admin user; check_permissions shows that this role may not
		// create databases.
		BuildException ex = assertThrows(BuildException.class,
				() -> ant(Map.of("scanapp.db.admin_user", USER), "create_database"));
		assertTrue(String.valueOf(ex.getMessage()).contains("credentials supplied are not sufficient"), ex.getMessage());
	}

	@Test
	@Order(3)
	void permissionChecksTellTheUserFromTheAdmin() {
		// check_permissions runs with the schema user's credentials and check_permissions_admin
		// with the admin's, so only the admin run may report create rights.
		Project user = ant("check_permissions");
		assertEquals("false", user.getProperty("perm.create.database"));
		assertEquals("false", user.getProperty("perm.create.user"));
		assertEquals("true", user.getProperty("perm.create.schema"));
		assertEquals("true", user.getProperty("perm.alter.schema"));
		assertEquals("true", user.getProperty("perm.access.schema"));
		Project admin = ant("check_permissions_admin");
		assertEquals("true", admin.getProperty("perm.create.database"));
		assertEquals("true", admin.getProperty("perm.create.user"));
	}

	@Test
	@Order(4)
	void configParameterIsSetReadAndDeleted() {
		// A HashMap copy because Map.of is immutable and param_value is replaced for the second
		// set, which checks that set overwrites an existing value.
		Map<String, String> set = new HashMap<>(Map.of("config_param_op", "set", "param_name", "t.dbtool.param",
				"param_value", "first"));
		ant(set, "config_param");
		set.put("param_value", "second");
		ant(set, "config_param");
		Map<String, String> get = Map.of("config_param_op", "get", "param_name", "t.dbtool.param");
		// The output property holds the task's text including its trailing newline.
		assertEquals("Value for parameter 't.dbtool.param' is 'second'\n",
				ant(get, "config_param").getProperty("config_param.output"));
		Map<String, String> delete = Map.of("config_param_op", "delete", "param_name", "t.dbtool.param");
		ant(delete, "config_param");
		assertEquals("Parameter 't.dbtool.param' does not exist\n",
				ant(get, "config_param").getProperty("config_param.output"));
		// Deleting a parameter that no longer exists fails the build.
		assertThrows(BuildException.class, () -> ant(delete, "config_param"));
	}

	@Test
	@Order(5)
	void databaseOfThePreviousVersionIsUpgraded() throws Exception {
		// a schema of the previous version has no node properties
		TestDatabases.execute(DB, "update " + SCHEMA + ".DatabaseInfo set version = '" + PREVIOUS_VERSION + "'",
				"drop table " + SCHEMA + ".NodeProperties");
		// upgrade_schema starts from the stored version, so the update above makes it take the
		// path from PREVIOUS_VERSION; the recreated NodeProperties table shows the step ran.
		Project p = ant("upgrade_schema");
		assertTrue(p.getProperty("db.upgrade.path").startsWith(PREVIOUS_VERSION + " --> " + ConfigConst.DBVERSION),
				p.getProperty("db.upgrade.path"));
		assertEquals(ConfigConst.DBVERSION, ant("db_info").getProperty("db.version"));
		// pg_tables stores unquoted identifiers in lower case, hence 'nodeproperties'.
		assertTrue(TestDatabases.row(DB, "select 1 from pg_tables where schemaname = '" + SCHEMA + "' and tablename = 'nodeproperties'") != null);
	}

	/**
	 * A user that may not alter the schema nor write the version: the Hibernate upgrade job (here the
	 * dummy step from a patch version) runs with the admin credentials.
	 */
	@Test
	@Order(6)
	void upgradeJobsFallBackToTheAdminCredentials() throws Exception {
		String patch = ConfigConst.DBVERSION + ".1";
		// Without create on the schema and update on DatabaseInfo, any upgrade job run as the user
		// would fail, so reaching the current version shows the admin credentials were used.
		TestDatabases.execute(DB, "update " + SCHEMA + ".DatabaseInfo set version = '" + patch + "'",
				"revoke create on schema " + SCHEMA + " from " + USER,
				"revoke update on " + SCHEMA + ".DatabaseInfo from " + USER);
		try {
			ant("upgrade_schema");
			assertEquals(ConfigConst.DBVERSION, ant("db_info").getProperty("db.version"));
		} finally {
			TestDatabases.execute(DB, "grant create on schema " + SCHEMA + " to " + USER,
					"grant update on " + SCHEMA + ".DatabaseInfo to " + USER);
		}
	}

	@Test
	@Order(7)
	void dropEverythingRemovesDatabaseAndUserThoughTheSchemaHoldsMoreThanItsScriptsName() throws Exception {
		// A table no script created; drop_everything must still remove the database and the user.
		TestDatabases.execute(DB, "create table " + SCHEMA + ".t_added (id int)");
		ant("drop_everything");
		assertFalse(exists("select 1 from pg_database where datname = '" + DB + "'"));
		assertFalse(exists("select 1 from pg_roles where rolname = '" + USER + "'"));
		// Recreated to show create_everything works again after a full drop, including the schema.
		ant("create_everything");
		assertTrue(TestDatabases.row(DB, "select 1 from pg_namespace where nspname = '" + SCHEMA + "'") != null);
	}

	/**
	 * The previous version that the upgrade test writes into DatabaseInfo; upgrade_schema must
	 * know a path from it to ConfigConst.DBVERSION.
	 */
	private static final String PREVIOUS_VERSION = "4.30";
}
