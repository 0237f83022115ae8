/*
 * Works out and runs the chain of steps that brings a database schema from its stored version up
 * to the version the application requires. A static table of registered job steps, keyed by the
 * version each one produces, is merged on every lookup with SQL scripts found in
 * db-scripts/upgrades. findUpgradePath then searches backwards from the required version to build
 * an ordered list of steps. upgradeSchema decides which credentials may alter the schema, and
 * doUpgradeSchema runs each step in order, either as a token-filled SQL script or as a job loaded
 * reflectively through a class loader chosen for that step's version. Two Ant tasks expose the
 * required version and a text form of the path to build scripts.
 */
package scanserver.util;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URI;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Task;

import scanclient.util.EncryptUtils;
import scanclient.util.StringUtils;

import daltetec.util.SafeMethods;

import scanserver.ant.ReplaceTokensFilter;
import scanserver.util.hibernate.DummyUpgradeJob;

public class DbUpgrades {

	/**
	 * Registered job steps. Each Upgrade names the version it produces, and each of its
	 * UpgradePath entries names the source version it starts from plus the job class to run.
	 * Several entries map version pairs to DummyUpgradeJob, e.g. 3.71.1, 3.71.2 and 3.71.3 each
	 * leading to 3.71. Order in the array has no effect, because entries are always looked up by
	 * version through HB_UPGRADES.
	 */
	private static final Upgrade[] HB_UPGRADES_ARRAY = new Upgrade[] {
			new Upgrade("1.5", new UpgradePath[] { new UpgradePath("1.4",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob1_4To1_5") }),
			new Upgrade("2.6.2", new UpgradePath[] { new UpgradePath("2.6.1",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_6_1To2_6_2") }),
			new Upgrade("2.11", new UpgradePath[] { new UpgradePath("2.10.1",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_10_1To2_11") }),
			new Upgrade("2.12", new UpgradePath[] { new UpgradePath("2.11",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_11To2_12") }),
			new Upgrade("2.19", new UpgradePath[] { new UpgradePath("2.18.1",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_18_1To2_19") }),
			new Upgrade("2.31", new UpgradePath[] { new UpgradePath("2.30",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_30To2_31") }),
			new Upgrade("2.33", new UpgradePath[] { new UpgradePath("2.32",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_32To2_33") }),
			new Upgrade("2.51", new UpgradePath[] { new UpgradePath("2.50",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_50To2_51") }),
			new Upgrade("2.58", new UpgradePath[] { new UpgradePath("2.57",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_57To2_58") }),
			new Upgrade("2.69", new UpgradePath[] { new UpgradePath("2.68",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_68To2_69") }),
			new Upgrade("2.74", new UpgradePath[] { new UpgradePath("2.73",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_73To2_74") }),
			new Upgrade("2.79", new UpgradePath[] { new UpgradePath("2.78.1",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_78_1To2_79") }),
			new Upgrade("2.81", new UpgradePath[] { new UpgradePath("2.80",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_80To2_81") }),
			new Upgrade("2.86", new UpgradePath[] { new UpgradePath("2.85",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_85To2_86") }),
			new Upgrade("2.87", new UpgradePath[] { new UpgradePath("2.86",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_86To2_87") }),
			new Upgrade("2.89", new UpgradePath[] { new UpgradePath("2.88",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_88To2_89") }),
			new Upgrade(
					"2.95",
					new UpgradePath[] {
							new UpgradePath("2.96",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("2.96.1",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("2.96.2",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("2.96.3",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("2.96.4",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("2.96.5",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("2.96.6",
									null,
									scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME) }),

			new Upgrade("3.0", new UpgradePath[] { new UpgradePath("2.99",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob2_99To3_0") }),
			new Upgrade("3.3", new UpgradePath[] { new UpgradePath("3.2",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_2To3_3") }),
			new Upgrade("3.14",
					new UpgradePath[] { new UpgradePath("3.13",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_13To3_14") }),
			new Upgrade("3.16",
					new UpgradePath[] { new UpgradePath("3.15",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_15To3_16") }),
			new Upgrade("3.18",
					new UpgradePath[] { new UpgradePath("3.17",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_17To3_18") }),
			new Upgrade("3.19",
					new UpgradePath[] { new UpgradePath("3.18",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_18To3_19") }),
			new Upgrade("3.26",
					new UpgradePath[] { new UpgradePath("3.25",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_25To3_26") }),
			new Upgrade("3.27",
					new UpgradePath[] { new UpgradePath("3.26",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_26To3_27") }),
			new Upgrade("3.31",
					new UpgradePath[] { new UpgradePath("3.30",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_30To3_31") }),
			new Upgrade("3.37",
					new UpgradePath[] { new UpgradePath("3.36",
															null,
															"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_36To3_37") }),
			new Upgrade("3.28",
					new UpgradePath[] {
							new UpgradePath("3.28.1",
									null,
									DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("3.28.2",
									null,
									DummyUpgradeJob.CLASS_NAME) }),
			new Upgrade("3.41", new UpgradePath[] { new UpgradePath("3.40",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob3_40To3_41") }),

			new Upgrade("3.40",
					new UpgradePath[] { new UpgradePath("3.40.1",
							null,
							DummyUpgradeJob.CLASS_NAME) }),

			new Upgrade("3.71",
					new UpgradePath[] {
							new UpgradePath("3.71.1", null,
									DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("3.71.2", null,
									DummyUpgradeJob.CLASS_NAME),
							new UpgradePath("3.71.3", null, DummyUpgradeJob.CLASS_NAME) }),

			new Upgrade("3.96",
					new UpgradePath[] { new UpgradePath("3.96.1",
							null,
							DummyUpgradeJob.CLASS_NAME) }),

			new Upgrade("4.9",
					new UpgradePath[] { new UpgradePath("4.9.1",
							null,
							DummyUpgradeJob.CLASS_NAME) }),

			new Upgrade("4.24",
					new UpgradePath[] { new UpgradePath("4.23",
							null,
							DummyUpgradeJob.CLASS_NAME) }),
			new Upgrade("4.31", new UpgradePath[]
			{ new UpgradePath("4.30",
					null,
					"scanserver.util.hibernate.dbupgradejobs.UpgradeJob4_30To4_31") }),

	}; // HB_UPGRADES_ARRAY

	/**
	 * Sized as ceil(length / 0.75) so all entries fit under HashMap's default 0.75 load factor
	 * without a resize. The Upgrade objects in it are shared and are extended in place by
	 * findUpgrade, so script paths found once stay registered for later lookups.
	 */
	private static final Map<String, Upgrade> HB_UPGRADES = new HashMap<String, Upgrade>(
			(int) Math.ceil(HB_UPGRADES_ARRAY.length / 0.75));

	/**
	 * Created lazily by getLogger on first use.
	 */
	private static Logger logger = null;

	static {
		// A version listed twice in the array would leave only the later Upgrade in the map.
		for (Upgrade upgrade : HB_UPGRADES_ARRAY) {
			HB_UPGRADES.put(upgrade.version, upgrade);
		}
	}

	private static Logger getLogger() {
		if (logger == null) {
			logger = LogManager.getLogger(DbUpgrades.class);
		}
		return logger;
	}

	private DbUpgrades() {
		//
	}

	/**
	 * Builds the set of ways to reach version: the registered Upgrade for it, if any, plus one
	 * script path per file in baseDir/db-scripts/upgrades whose name has the form
	 * <dbType>-<from>-<version>.sql. For dbType "mydb" and version "3.41", a file
	 * mydb-3.40-3.41.sql adds a script step from 3.40. Never returns null; a version with neither
	 * a job nor a script yields an Upgrade with no paths.
	 */
	private static Upgrade findUpgrade(String version,
			final String dbType,
			File baseDir) {
		Upgrade upgrade = HB_UPGRADES.get(version);
		// The version is inserted into the pattern as given, and the source version is captured as
		// group 1.
		final Matcher fm = Pattern.compile(
				dbType + "-([0-9.]+)-" + version + ".sql").matcher("");
		final List<UpgradePath> upPaths = new ArrayList<UpgradePath>();
		new File(baseDir, "db-scripts/upgrades").listFiles(new FileFilter() {
			// The FileFilter is only used to traverse the directory contents

			@Override
			public boolean accept(File file) {
				// matches() needs the whole file name to fit the pattern, so names with extra
				// prefixes or suffixes are ignored.
				if (fm.reset(file.getName()).matches()) {
					String fromVersion = fm.group(1);
					// A script whose source equals the destination is skipped, so no step ever
					// leads from a version to itself.
					if (!fromVersion.equals(version)) {
						upPaths.add(new UpgradePath(fm.group(1),
								file.getName(),
								null));
					}
				}
				// Returning false keeps the filtered array empty; the matches are collected in
				// upPaths instead.
				return false;
			}
		});
		UpgradePath[] paths = upPaths
				.toArray(new UpgradePath[upPaths.size()]);
		// Adding to a registered Upgrade mutates the shared static entry. Because paths are keyed
		// by source version, a script starting from the same version as a registered job replaces
		// that job path.
		if (upgrade != null) {
			upgrade.addUpgradePaths(paths);
		} else {
			upgrade = new Upgrade(version, paths);
		}
		return upgrade;
	}

	/**
	 * Returns the steps that lead from target to toVersion, oldest first, or null when no chain
	 * exists. It tries a direct step into toVersion, then recursively tries each other source of
	 * toVersion in ascending version order, appending the step from that source. For example, from
	 * 3.39 to 3.41: the only registered source of 3.41 is 3.40, and if mydb-3.39-3.40.sql exists
	 * the result is [3.39 --> 3.40 (script), 3.40 --> 3.41 (job)].
	 */
	static DbUpgrades.UpgradePath[] findUpgradePath(
			String dbType, String toVersion, String target, File baseDir) {
		Upgrade upgrade = findUpgrade(toVersion, dbType, baseDir);
		if (upgrade == null) {
			return null;
		}

		// A direct step from the starting version wins over any longer chain.
		UpgradePath path = upgrade.paths.get(target);
		if (path != null) {
			return new UpgradePath[] { path };
		}

		List<UpgradePath> otherPaths =
				new ArrayList<DbUpgrades.UpgradePath>(upgrade.paths.values());
		// Sorting by numeric version elements makes the search try lower source versions first,
		// and the first chain found is returned, not necessarily the shortest.
		if (otherPaths.size() > 1) {
			Collections.sort(otherPaths);
		}

		for (UpgradePath otherPath : otherPaths) {
			UpgradePath[] subPaths =
					findUpgradePath(dbType, otherPath.target, target, baseDir);
			if (subPaths != null) {
				UpgradePath[] allPaths =
						new UpgradePath[subPaths.length + 1];
				System.arraycopy(subPaths, 0, allPaths, 0, subPaths.length);
				// The step into toVersion goes last, after the steps that reach its source.
				allPaths[allPaths.length - 1] = otherPath;
				return allPaths;
			}
		}

		try {
			int[] targetVersions = StringUtils.parseVersion(target);
			int[] toVersions = StringUtils.parseVersion(toVersion);
			if (targetVersions.length == toVersions.length + 1) {
				boolean versionsMatch = true;
				for (int i = 0; i < toVersions.length; i++) {
					if (targetVersions[i] != toVersions[i]) {
						versionsMatch = false;
						break;
					}
				}
				if (versionsMatch) {
					getLogger().debug(
							"Returning dummy upgrade job for upgrade from {} to {}",
							target, toVersion);
					UpgradePath dummy = new UpgradePath(target,
							null,
							scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME);
					// The dummy belongs to no Upgrade, so its destination must be set here;
					// toString and the job arguments read it.
					dummy.version = toVersion;
					return new UpgradePath[] { dummy };
				} else {
					return null;
				}
			} else {
				return null;
			}
		} catch (Exception s) {
			getLogger()
					.warn(
							"Error while trying to determine whether dummy upgrade job can be used from {} to {}: {}",
							target, toVersion, s);
			return null;
		}

	}

	/**
	 * Upgrades the schema of the database referenced by the given dbProps so
	 * that it matches the schema version that the application expects.<br>
	 * If the application user is not allowed to upgrade the schema, the admin
	 * connection properties (scanapp.jdbc.url.admin, scanapp.db.admin_user,
	 * scanapp.db.admin_pwd) are used instead.
	 * 
	 * @param dbProps
	 *            The database properties
	 * @param persistenceDir
	 *            A File referring to the persistence directory
	 * @throws Exception
	 *             If the upgrade failed
	 */
	public static void upgradeSchema(Properties dbProps, File persistenceDir)
			throws Exception {
		// Any difference between the two version strings counts as needing an upgrade; no ordering
		// check is made here, so the decision rests on the path search.
		String currentDbVersion = PersistenceUtil.getDbSchemaVersion(dbProps);
		String requiredDbVersion = PersistenceUtil.getRequiredDBVersion();
		boolean upgradeNeeded = !requiredDbVersion.equals(currentDbVersion);
		getLogger().info("Current schema version: {}", currentDbVersion);
		getLogger().info("Required version: {}", requiredDbVersion);
		getLogger().info("Upgrade needed: {}", upgradeNeeded);

		if (!upgradeNeeded) {
			return;
		}

		// The permission map must hold a canUpgrade entry, since a missing one ends in a
		// NullPointerException; any value other than "true" counts as not allowed.
		boolean userCanUpgrade = DatabaseUtils
				.getDBUserPermissions(dbProps,
						null,
						null,
						null,
						"canUpgrade",
						null)
				.get("canUpgrade")
				.equals("true");

		Properties conProps = dbProps;
		if (!userCanUpgrade) {
			getLogger().info(
					"The given application user does not have the required "
							+ "permissions to upgrade the database schema");

			// The admin settings come from the same Properties. The URL, user and password must
			// all be non-empty before the admin route is tried.
			String adminUrl = dbProps
					.getProperty("scanapp.jdbc.url.admin");
			String adminUser = dbProps
					.getProperty("scanapp.db.admin_user");
			String adminPwd = dbProps
					.getProperty("scanapp.db.admin_pwd");

			if (StringUtils.nullOrEmpty(adminUrl)) {
				throw new Exception("Parameter "
						+ "scanapp.jdbc.url.admin"
						+ " not specified");
			}
			if (StringUtils.nullOrEmpty(adminUser)
					|| StringUtils.nullOrEmpty(adminPwd)) {
				throw new Exception("Parameters "
						+ "scanapp.db.admin_user" + " and / or "
						+ "scanapp.db.admin_pwd"
						+ " not specified");
			}

			// The admin values are written over the application keys of a clone, so code that
			// reads the usual URL, user and password keys connects as admin while dbProps stays
			// unchanged.
			Properties adminProps = (Properties) dbProps.clone();
			adminProps.setProperty("scanapp.jdbc.url.app",
					adminUrl);
			adminProps
					.setProperty("scanapp.db.username", adminUser);
			adminProps
					.setProperty("scanapp.db.userpwd", adminPwd);
			// Removing this key leaves the clone with only the admin password under
			// scanapp.db.userpwd and no application password under the cleartext key.
			adminProps.remove("scanapp.db.userpwd.cleartext");

			// The admin account is checked with the same query, so the upgrade stops here, before
			// any step runs, if those credentials lack the permission too.
			boolean adminCanUpgrade = DatabaseUtils
					.getDBUserPermissions(adminProps,
							null,
							null,
							null,
							"canUpgrade",
							null)
					.get("canUpgrade")
					.equals("true");

			if (!adminCanUpgrade) {
				throw new Exception(
						"The credentials supplied are not sufficient in order to "
								+ "upgrade the database. The credentials used must allow for "
								+ "schema alteration.");
			}
			conProps = adminProps;
		}

		// This loader becomes the parent of any per-version loader built in doUpgradeSchema.
		ClassLoader cl = DbUpgrades.class.getClassLoader();
		// The SQL scripts and both Hibernate job variants connect with conProps (the admin
		// credentials when the application user may not upgrade); script preparation reads dbProps.
		doUpgradeSchema(dbProps,
				conProps,
				currentDbVersion,
				requiredDbVersion,
				persistenceDir,
				cl);
	}

	/**
	 * Does the actual db schema upgrade
	 */
	static void doUpgradeSchema(Properties dbProps,
			Properties conProps, String currentDbVersion,
			String requiredDbVersion, File persistenceDir,
			ClassLoader parentLoader)
			throws Exception {

		// dbType selects which script files match during the path search.
		String dbType = dbProps
				.getProperty("scanapp.db.type");
		// The required version is passed as the destination and the current version as the start.
		UpgradePath[] path = findUpgradePath(dbType,
				requiredDbVersion,
				currentDbVersion,
				persistenceDir);
		// Nothing has been changed yet when this is thrown.
		if (path == null) {
			throw new BuildException("No path exists to upgrade version "
					+ currentDbVersion + " to " + requiredDbVersion
					+ ". Please contact customer support.");
		}

		if (getLogger().isInfoEnabled()) {
			getLogger().info("Upgrade path:");
			for (UpgradePath p : path) {
				getLogger().info(p.toString());
			}
		}

		File scriptsDir = new File(persistenceDir,
				"db-scripts/upgrades");
        // Steps run in path order, each finishing before the next. An exception from any step
        // stops the loop, and earlier steps stay applied.
        for (UpgradePath pelem : path) {
			getLogger().info("Upgrading " + pelem);

			// Run SQL script as required
			if (pelem.script != null) {
				// Each script step opens its own connection, which the finally block closes even
				// when the script fails.
				Connection con = PersistenceUtil.connectToDB(conProps);
				try {
					File origScriptFile = new File(scriptsDir, pelem.script);
					List<ReplaceTokensFilter.TokenKeyVal> tokens = new ArrayList<ReplaceTokensFilter.TokenKeyVal>();
					// The tokens pass this step's source and destination versions into the script
					// text, e.g. 3.40 and 3.41 for mydb-3.40-3.41.sql.
					tokens.add(new ReplaceTokensFilter.TokenKeyVal("dbupgradefromversion",
							pelem.target));
					tokens.add(new ReplaceTokensFilter.TokenKeyVal("dbupgradetoversion",
							pelem.version));

					// We will abort DB Upgrade if any errors
					// (statement or version) occur during script execution.
					// Do not change this setting or
					// we will be unable to identify upgrade script errors !
					boolean abortOnError = true;

					DatabaseUtils.prepareAndExecuteSqlScript(origScriptFile,
							con,
							dbProps,
							null,
							tokens,
							abortOnError);
				} finally {
					SafeMethods.close(con);
				}
			}

			// Run HibernateJobExecutor script as required
			if (pelem.hbjob != null) {
				getLogger().info("Executing HB job " + pelem.hbjob);
				// The thread context class loader is saved so the finally block can restore it
				// however the job ends.
				ClassLoader oldTccl = Thread.currentThread()
						.getContextClassLoader();
				try {
					ClassLoader cl = parentLoader;
					// Jars for the step's destination version live in
					// persistenceDir/db-classes/<version>. When that directory is missing, the
					// parent loader and the non-Hibernate3 executor are used.
					File dbVersionJarsDir = new File(
							persistenceDir,
							"db-classes/" + pelem.version);

					boolean useHibernate3 = false;
					if (dbVersionJarsDir.exists()) {
						DbUpgradeClassLoader upgradeCL = new DbUpgradeClassLoader(
								pelem.version, dbVersionJarsDir, cl);
						getLogger()
								.info("Created classloader that uses directory {}",
										dbVersionJarsDir.getAbsolutePath());

						// Versions up to and including 3.72 add the jars from the sibling
						// hibernate3 directory and switch to the Hibernate3 executor, but only if
						// that directory exists.
						if (StringUtils.compareVersions(pelem.version,
								"3.72") <= 0) {

							File hibernate3Dir = new File(
									dbVersionJarsDir.getParentFile(),
									"hibernate3");
							if (hibernate3Dir.exists()
									&& hibernate3Dir.isDirectory()) {
								File[] jarFiles = hibernate3Dir
										.listFiles((FileFilter) file -> file.isFile()
												&& file.getName().endsWith(
														".jar"));
								for (File jarFile : jarFiles) {
									upgradeCL.addFile(jarFile);
								}
								useHibernate3 = true;
							}
						}

						// Up to and including 4.3, the compatibility jar in db-classes is added
						// when present.
						if (StringUtils.compareVersions(pelem.version,
								"4.3") <= 0) {
							File jaiFile = new File(persistenceDir,
									"db-classes/jai_imageio_miriria_compat.jar");
							if (jaiFile.exists()) {
								upgradeCL.addFile(jaiFile);
							}
						}

						// Up to and including 3.41, the jars from the sibling xstream-lib
						// directory are added as well, so a 3.40 step can receive all three
						// additions.
						if (StringUtils.compareVersions(pelem.version,
								"3.41") <= 0) {
							File xstream1_4_7Dir = new File(
									dbVersionJarsDir.getParentFile(),
									"xstream-lib");
							if (xstream1_4_7Dir.exists()
									&& xstream1_4_7Dir.isDirectory()) {
								File[] jarFiles = xstream1_4_7Dir
										.listFiles((FileFilter) file -> file.isFile()
												&& file.getName().endsWith(
														".jar"));
								for (File jarFile : jarFiles) {
									upgradeCL.addFile(jarFile);
								}
							}
						}

						cl = upgradeCL;
					}
					// The executor, and any code that loads through the context loader, then
					// resolves classes against the chosen loader.
					Thread.currentThread().setContextClassLoader(cl);

					if (useHibernate3) {
						executeUpgradeJobHB3(conProps, pelem, cl);
					} else {
						executeUpgradeJob(conProps, pelem, cl);
					}

				} finally {
					Thread.currentThread().setContextClassLoader(oldTccl);
				}
			}
			getLogger().info("Upgrade {} finished ", pelem);
		}
	}

	/**
	 * Drives HibernateJobExecutor entirely through reflection, loading it from cl so the executor
	 * and its mappings come from whatever jar set doUpgradeSchema chose. It sets stop-on-error and
	 * auto-close, registers ten mapping resources, configures the executor from the properties and
	 * runs a single job built from the step's hbjob class name.
	 */
	@SuppressWarnings("rawtypes")
	private static void executeUpgradeJob(Properties dbProps,
			UpgradePath path, ClassLoader cl)
			throws IOException, ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		Class executorClass = cl
				.loadClass("scanserver.util.hibernate.HibernateJobExecutor");
		Class executorMappingClass = cl
				.loadClass("scanserver.util.hibernate.HibernateJobExecutor$Mapping");
		Class executorJobClass = cl
				.loadClass("scanserver.util.hibernate.HibernateJobExecutor$Job");

		Object jobExec = executorClass.getConstructor(ClassLoader.class)
				.newInstance(cl);
		executorClass.getMethod("setStopOnError", boolean.class).invoke(
				jobExec,
				true);
		executorClass.getMethod("setAutoClose", boolean.class)
				.invoke(jobExec, true);

		String[] resources = new String[] { "event.hbm.xml",
				"release-released.hbm.xml", "stats.hbm.xml",
				"auth.hbm.xml", "auth-server.hbm.xml", "index.hbm.xml",
				"model.hbm.xml", "release.hbm.xml", "workflow.hbm.xml",
				"classification.hbm.xml" };

		Method addMappingMethod = executorClass.getMethod("addMapping",
				executorMappingClass);
		Constructor mappingConstructor = executorMappingClass
				.getConstructor(String.class);
		for (String resource : resources) {
			addMappingMethod.invoke(jobExec,
					mappingConstructor.newInstance(resource));
		}

		// These changes are made on the caller's Properties object, so they remain in conProps for
		// later steps.
		dbProps.put("hibernate.cache.use_second_level_cache", "false");
		dbProps.remove("hibernate.cache.region.factory_class");

		executorClass.getMethod("configure", Map.class).invoke(jobExec,
				dbProps);

		List jobs = new ArrayList();
		Object executorJob = executorJobClass.getConstructor(String.class)
				.newInstance(path.hbjob);
		// Only DummyUpgradeJob receives arguments: the source and destination versions, wrapped in
		// an extra Object[] so invoke passes them as the single varargs array.
		if (scanserver.util.hibernate.DummyUpgradeJob.CLASS_NAME
				.equals(path.hbjob)) {
			executorJobClass.getMethod("setJobArguments", Object[].class)
					.invoke(executorJob,
							new Object[] { new Object[] { path.target,
									path.version } });
		}
		jobs.add(executorJob);

		executorClass.getMethod("setJobs", List.class).invoke(jobExec,
				jobs);
		// Exceptions thrown inside the call arrive wrapped in InvocationTargetException, which
		// propagates to doUpgradeSchema and stops the remaining steps.
		executorClass.getMethod("executeJobs").invoke(jobExec);
	}

	/**
	 * Reflective version that supports Hibernate3
	 */
	@SuppressWarnings("rawtypes")
	private static void executeUpgradeJobHB3(Properties dbProps,
			UpgradePath path,
			ClassLoader cl)
			throws IOException, ClassNotFoundException, NoSuchMethodException,
			InstantiationException, IllegalAccessException, IllegalArgumentException,
			InvocationTargetException {

		// Differs from executeUpgradeJob in three ways: the classification mapping is not
		// registered, the JDBC URL, user and password are passed through explicit setters, and the
		// log4j configuration is saved and restored around the job.
		Class executorClass = cl
				.loadClass("scanserver.util.hibernate.HibernateJobExecutor");
		Class executorMappingClass = cl
				.loadClass("scanserver.util.hibernate.HibernateJobExecutor$Mapping");
		Class executorJobClass = cl
				.loadClass("scanserver.util.hibernate.HibernateJobExecutor$Job");

		Object jobExec = executorClass.getConstructor(ClassLoader.class)
				.newInstance(cl);
		executorClass.getMethod("setStopOnError", boolean.class).invoke(
				jobExec,
				true);
		executorClass.getMethod("setAutoClose", boolean.class)
				.invoke(jobExec, true);

		String[] resources = new String[] { "event.hbm.xml",
				"release-released.hbm.xml", "stats.hbm.xml",
				"auth.hbm.xml", "auth-server.hbm.xml", "index.hbm.xml",
				"model.hbm.xml", "release.hbm.xml", "workflow.hbm.xml" };

		Method addMappingMethod = executorClass.getMethod("addMapping",
				executorMappingClass);
		Constructor mappingConstructor = executorMappingClass
				.getConstructor(String.class);
		for (String resource : resources) {
			addMappingMethod.invoke(jobExec,
					mappingConstructor.newInstance(resource));
		}

		dbProps.put("hibernate.cache.use_second_level_cache", "false");
		dbProps.remove("hibernate.cache.region.factory_class");

		executorClass.getMethod("setJdbcUrl", String.class).invoke(jobExec,
				dbProps.get("scanapp.jdbc.url.app"));
		executorClass.getMethod("setDbUser", String.class).invoke(jobExec,
				dbProps.get("scanapp.db.username"));
		String pwd = (String) dbProps
				.get("scanapp.db.userpwd");
		// For destination versions below 3.14 the password is decrypted first; from 3.14 on the
		// stored value is passed unchanged.
		if (StringUtils.compareVersions(path.version, "3.14") < 0) {
			pwd = EncryptUtils.decryptString(pwd);
		}

		executorClass.getMethod("setDbUserPwd", String.class).invoke(jobExec,
				pwd);

		// The cast requires the log4j core implementation to back LogManager. The configuration
		// location and root level are captured before the job runs.
		org.apache.logging.log4j.core.Logger root = (org.apache.logging.log4j.core.Logger) LogManager.getRootLogger();
		LoggerContext rootCtx = root.getContext();
		URI log4jURI = rootCtx.getConfigLocation();
		Level log4jLevel = root.getLevel();
		try {

			executorClass.getMethod("configure", Map.class).invoke(jobExec,
					dbProps);

			List jobs = new ArrayList();
			Object executorJob = executorJobClass.getConstructor(String.class)
					.newInstance(
							path.hbjob);
			if (DummyUpgradeJob.CLASS_NAME.equals(
					path.hbjob)) {
				executorJobClass.getMethod("setJobArguments", Object[].class)
						.invoke(
								executorJob,
								new Object[] { new Object[] { path.target,
										path.version } });
			}
			jobs.add(executorJob);

			executorClass.getMethod("setJobs", List.class).invoke(jobExec,
					jobs);
			executorClass.getMethod("executeJobs").invoke(jobExec);
		} finally {
			// Restoring is attempted even when the job fails. A failure to restore is only logged,
			// so it cannot mask the job's own exception.
			try {
				getLogger().trace(
						"Restoring log4j URI={}, level={}",
						log4jURI, log4jLevel);
				Configurator.reconfigure(log4jURI);
				Configurator.setRootLevel(log4jLevel);
			} catch (Exception ex) {
				getLogger().warn(
						"Failed to restore log4j configuration with URI "
								+ log4jURI);
			}
		}
	}

	/**
	 * Groups the known steps into one destination version. Because paths is keyed by source
	 * version, at most one step per source is kept.
	 */
	public static class Upgrade {

		public final String version;

		public final Map<String, UpgradePath> paths;

		/**
		 * Each path's version is set to this Upgrade's version, which is how an UpgradePath learns
		 * its destination.
		 */
		private Upgrade(String version, UpgradePath paths[]) {
			this.version = version;
			this.paths = new HashMap<String, UpgradePath>(
					(int) Math.ceil(paths.length / 0.75));
			for (UpgradePath path: paths) {
				this.paths.put(path.target , path);
				path.version = version;
			}
		}

		/**
		 * Applies the same stamping as the constructor; a path whose source key already exists
		 * replaces the earlier one.
		 */
		private void addUpgradePaths(UpgradePath[] paths) {
			for (UpgradePath path: paths) {
				this.paths.put(path.target , path);
				path.version = version;
			}
		}
	}

	/**
	 * One step from target (the source version) to version (the destination), carried out by a SQL
	 * script file name or a job class name.
	 */
	public static class UpgradePath implements Comparable<UpgradePath> {

		public final String target;
		/**
		 * Numeric parts of target, used by compareTo; 3.28.1 gives [3, 28, 1].
		 */
		public final int[] targetElements;
		public final String script;
		public final String hbjob;
		/**
		 * Left null by the constructor and filled in by Upgrade or, for a dummy step, by
		 * findUpgradePath.
		 */
		public String version;

		private UpgradePath(String target, String script, String hbjob) {
			this.target = target;
			this.script = script;
			this.hbjob = hbjob;
			List<Integer> tgtElems = new ArrayList<Integer>();
			// Splits on dots, and each part must parse as an int, so a target such as 3.x throws
			// NumberFormatException. An empty target gives no elements.
			for (int start = 0, end = 0; start < target.length(); start = end + 1) {
				end = target.indexOf('.', start);
				if (end == -1) {
					end = target.length();
				}
				tgtElems.add(Integer.parseInt(target.substring(start, end)));
			}

			this.targetElements = new int[tgtElems.size()];
			for (int i = 0; i < targetElements.length; i++) {
				targetElements[i] = tgtElems.get(i);
			}
		}

		@Override
		public int compareTo(DbUpgrades.UpgradePath that) {
			// Compares element by element as numbers, so 3.9 sorts before 3.10. When one is a
			// prefix of the other the shorter comes first: 3.28 before 3.28.1.
			int elemCount = Math.min(
					this.targetElements.length,
					that.targetElements.length);
			for (int i = 0; i < elemCount; i++) {
				if (this.targetElements[i] != that.targetElements[i]) {
					return this.targetElements[i] - that.targetElements[i];
				}
			}
			return this.targetElements.length - that.targetElements.length;
		}

		@Override
		public String toString() {
			// Shows the script name when present, otherwise the job class, e.g. 3.40 --> 3.41
			// (mydb-3.40-3.41.sql).
			return target + " --> " + version + " ("
					+ (script != null ? script : hbjob) + ")";
		}

	}

	/**
	 * Ant task that stores the required database version in the given property.
	 */
	public static class GetRequiredDbVersionTask extends Task {
		private String property;

		public void setProperty(String property) {
			this.property = property;
		}

		@Override
		public void execute() throws BuildException {
			// The property attribute is required; without it the task fails before reading
			// anything.
			if (property == null) {
				throw new BuildException("no property specified");
			}

			// Any failure, including errors that are not exceptions, is wrapped in BuildException
			// so Ant reports it as a build failure.
			try {
				String version = PersistenceUtil
						.getRequiredDBVersion();
				getProject().setProperty(property, version);
			} catch (Throwable t) {
				throw new BuildException(
						"Error while retrieving required Database version",
						t);
			}
		}
	}

	/**
	 * Ant task that stores a description of the upgrade path between the
	 * current and the required database version in the given property.
	 */
	public static class GetDbUpgradePathDescTask extends Task {
		private String property;
		private String currentDbVersion;
		private String requiredDbVersion;

		public void setProperty(String property) {
			this.property = property;
		}

		public void setCurrentDbVersion(String currentDbVersion) {
			this.currentDbVersion = currentDbVersion;
		}

		public void setRequiredDbVersion(String requiredDbVersion) {
			this.requiredDbVersion = requiredDbVersion;
		}

		@Override
		public void execute() throws BuildException {
			if (property == null) {
				throw new BuildException("no property specified");
			}
			// Empty strings are rejected here as well as null, unlike the property check above.
			if (currentDbVersion == null || currentDbVersion.equals("")) {
				throw new BuildException("Invalid currentDbVersion: "
						+ currentDbVersion);
			}
			if (requiredDbVersion == null || requiredDbVersion.equals("")) {
				throw new BuildException("Invalid requiredDbVersion: "
						+ requiredDbVersion);
			}

			// Script files are looked up under the project base directory's db-scripts/upgrades,
			// matched with the project's scanapp.db.type.
			String dbType = getProject().getProperty(
					"scanapp.db.type");

			UpgradePath[] path = findUpgradePath(dbType,
					requiredDbVersion,
					currentDbVersion,
					getProject().getBaseDir());
			if (path == null) {
				throw new BuildException("No path exists to upgrade version "
						+ currentDbVersion
						+ " to " + requiredDbVersion);
			}

			StringBuilder sb = new StringBuilder();
			String lineSep = System.getProperty("line.separator");
			for (UpgradePath p : path) {
				sb.append(p.toString()).append(lineSep);
			}
			// findUpgradePath returns at least one step whenever it is not null, so there is
			// always a trailing separator to drop here.
			sb.delete(sb.length() - lineSep.length(), sb.length());

			getProject().setProperty(property, sb.toString());
		}
	}
}
