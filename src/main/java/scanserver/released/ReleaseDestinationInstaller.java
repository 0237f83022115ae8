/*
 * Command-line tool that finds DestinationHelper implementations on the classpath through
 * ServiceLoader and stores each one's ReleaseDestination in the database through Hibernate.
 * Arguments are positional: args[0] ending in -root with args[1] as root directory, and args[2]
 * ending in -forceInstall with args[3] equal to true to force. Each destination is saved in its
 * own transaction. One already present for the same handler class is skipped unless forcing, in
 * which case it is saved under a name with a date and time appended. Any failure rolls back the
 * current transaction and ends the run.
 */
package scanserver.released;

import java.io.File;
import java.text.DateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Properties;
import java.util.ServiceLoader;

import org.apache.logging.log4j.Level;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.core.config.builder.impl.DefaultConfigurationBuilder;
import org.hibernate.Session;
import org.hibernate.type.StringType;

import daltetec.model.release.DestinationHelper;
import daltetec.model.release.ReleaseDestination;
import daltetec.util.SafeMethods;

import scanserver.util.PersistenceUtil;
import scanserver.util.hibernate.HibernateUtil;

/**
 * Utility class for installing export destinations.
 */
public class ReleaseDestinationInstaller {
	public static void main(final String[] args) throws Exception {
		// Default root is the parent of the working directory; database settings are read from
		// persistence/db-conf under it.
		File rootDir = new File("..");
		if (args.length > 1 && args[0].endsWith("-root")) {
			rootDir = new File(args[1]);
			System.out.println("Root: " + rootDir.getCanonicalPath());
		}

		// Forcing needs all four arguments, so the root must be given too: "-root /opt/app
		// -forceInstall TRUE" forces, "-forceInstall true" alone does not.
		final boolean forceInstall = args.length > 3 && args[2].endsWith("-forceInstall") && args[3].equalsIgnoreCase("true");
		System.out.println("Force install: " + forceInstall);

		final Iterator<DestinationHelper> helpers = ServiceLoader.load(DestinationHelper.class).iterator();
		// Returns before logging and Hibernate are set up when no helper is found.
		if (!helpers.hasNext()) {
			System.out.println("No DestinationHelpers found in the classpath");
			return;
		}

		// Limits log4j2 output to WARN for the root logger and for org.hibernate.
		final DefaultConfigurationBuilder defLog4j2 = new DefaultConfigurationBuilder();
		Configurator.initialize(defLog4j2.build());
		Configurator.setLevel(LogManager.getRootLogger().getName(), Level.WARN);
		Configurator.setLevel("org.hibernate", Level.WARN);
		setupHibernate(rootDir);
		while (helpers.hasNext()) {
			final DestinationHelper dh = helpers.next();
			final ReleaseDestination rd = dh.getDefinition();

			System.out.println("Processing export destination " + rd.getName());
			final Session session = HibernateUtil.getSession();
			try {
				session.beginTransaction();

				// look for existing destination with given class name
				final int rows = ((Number)session.createQuery("select count(*) from ReleaseDestination where releaseHandlerClass = :rdClass")
					.setParameter("rdClass", rd.getReleaseHandlerClass(), StringType.INSTANCE)
					.uniqueResult()).intValue();
				if (rows > 0) { // found?
					if (!forceInstall) { // if not forcing install then skip handler
						System.out.println("Export destination already installed");
						SafeMethods.rollback(session.getTransaction());
						continue;
					}
					// force install, generate unique name
					rd.setName(rd.getName() + " - " + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date()));
					System.out.println("Export destination already exists, saving as " + rd.getName());
				}

				System.out.println("Installing export destination " + rd.getName());

				session.save(rd);
				session.getTransaction().commit();
			} catch (final Exception ex) {
				SafeMethods.rollback(session.getTransaction());
				// Rethrowing stops processing of any remaining helpers.
				throw ex;
			} finally {
				HibernateUtil.closeSession(session);
			}
		}
	}

	private static void setupHibernate(final File rootDir) throws Exception {
		// Copies the application's JDBC driver and URL into the Hibernate connection properties,
		// with a pool of two connections, and maps only release.hbm.xml.
		final Properties dbProps = PersistenceUtil.loadDbConfigProperties(new File(rootDir, "persistence/db-conf"), null);
		dbProps.setProperty("hibernate.connection.driver_class", dbProps.getProperty("scanapp.jdbc.driver"));
		dbProps.setProperty("hibernate.connection.url", dbProps.getProperty("scanapp.jdbc.url.app"));
		dbProps.setProperty("hibernate.connection.pool_size", "2");
		dbProps.setProperty("hibernate.show_sql", "false");
		dbProps.setProperty("hibernate.format_sql", "false");

		HibernateUtil.initialize(dbProps, new String[] {"release.hbm.xml"});
	}
}
