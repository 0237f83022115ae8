package com.miriria.importd.persist;

import com.miriria.importd.box.skill.db.BoxSkillDAO;
import com.miriria.importd.box.skill.db.InfoDAO;
import com.miriria.importd.infuse.persist.InfuseDocument;
import com.jolbox.bonecp.BoneCPDataSource;

import java.util.Properties;
import java.util.function.Function;

import org.apache.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

/**
 * Hibernate ORM utility class that allows us to control behavior of database connection persistence layer.
 */
public class HibernateUtil {

	private static final Logger LOG = Logger.getLogger(HibernateUtil.class);

	private static StandardServiceRegistry registry;
	
	private static SessionFactory sessionFactory;

	private static BoneCPDataSource dataSource;

	/** The started sources that use the session factory. */
	private static int users;

	private static Properties getH2Properties() {
		Properties settings = new Properties();
		//Set the h2 dialect (e.g. SQL for Hibernate).
		settings.put("hibernate.dialect", "org.hibernate.dialect.H2Dialect");
		//Do not show SQL on the System.out.
		settings.put("hibernate.show_sql", "false");
		//Sessions will be local to the current thread.
		settings.put("hibernate.current_session_context_class", "thread");
		//Create or update the schema as needed.
		settings.put("hibernate.hbm2ddl.auto", "update");
		return settings;
	}

	/**
	 * The data source points at ./work/sources under the working directory (the file
	 * ./work/sources.mv.db), one store for all the sources of the daemon. The first call builds the
	 * factory; each call counts a user of it until its shutdown().
	 */
	public static synchronized void initialize() throws Exception {
		if (users > 0) {
			users++;
			return;
		}
		//Create bone cp config.
		BoneCPDataSource bds = new BoneCPDataSource();
		//Set h2 database drivers.
		bds.setDriverClass("org.h2.Driver");
		//Set the database location relative to the working directory (or in the folder that
		//the system property importd.h2.dir names).
		bds.setJdbcUrl(String.format("jdbc:h2:%s/sources", System.getProperty("importd.h2.dir", "./work")));
		bds.setUsername("root");
		bds.setPassword("root");

		//Set the properties
		bds.setProperties(getH2Properties());

		// getH2Properties() returns a fresh Properties object, so the pool and Hibernate each get
		// their own copy of the same H2 settings.
		Configuration config = new Configuration().addProperties(getH2Properties())
				.addAnnotatedClass(InfoDAO.class)
				.addAnnotatedClass(BoxSkillDAO.class)
				.addAnnotatedClass(InfuseDocument.class);
		// Hibernate uses the BoneCP pool passed in as the datasource rather than opening its own
		// JDBC connections.
		sessionFactory = config.buildSessionFactory(new StandardServiceRegistryBuilder()
				.applySettings(config.getProperties())
				.applySetting("hibernate.connection.datasource", bds)
				.build());
		dataSource = bds;
		users = 1;
	}

	/**
	 * Get the hibernate session factory.
	 * @return the session factory.
	 */
	public static SessionFactory getSessionFactory() {
		if (sessionFactory == null) {
			throw new RuntimeException("You are trying to retrieve session factory before initializing it" +
					"with HibernateUtil::initialize().");
		}
		return sessionFactory;
	}

	/**
	 * Ends a user's use of the session factory; the last one's shutdown closes the factory and
	 * releases all the natively held resources.
	 */
	public static synchronized void shutdown() {
		if (users > 0 && --users == 0) {
			sessionFactory.close();
			dataSource.close();
		}
	}

	private static void closeSession(Session session, String workMsg) {
		try {
			session.close();
		}
		catch (Exception e) {
			LOG.error(String.format("{%s} Hibernate session cannot be closed.", workMsg), e);
		}
	}

	/**
	 * Get the session from the current session factory.
	 * @return the session from the current session factory.
	 */
	public static Session getSession() {
		SessionFactory sf = getSessionFactory();
		return sf.openSession();
	}

	/**
	 * Applies work to persistence layer and closes the session afterwards.
	 * @param work the actual work applied to hibernate session returning any data.
	 * @param workMsg the message that identifies the work.
	 * @param <R> return type.
	 */
	public static <R> R doWork(Function<Session, R> work, String workMsg) {
		LOG.debug(String.format("doWork: %s", workMsg));
		R r = null;
		Session session = getSession();
		if (session == null) {
			throw new RuntimeException(String.format("{%s} Hibernate session is null when it shouldn't be.", workMsg));
		}

		// A fresh session normally has no active transaction, so this branch begins and commits
		// one. If a transaction is already active, the work joins it, and committing is left to
		// whoever began it.
		if (!session.getTransaction().isActive()) {
			try {
				session.beginTransaction();
				r = work.apply(session);
				session.getTransaction().commit();
			}
			catch (Throwable e) {
				LOG.error(String.format("{%s} Exception in transaction %s", workMsg, e.getMessage()));
				try {
					session.getTransaction().rollback();
				} catch (Exception e2) {
					LOG.error(String.format("{%s} Failed to perform rollback in exception handler", workMsg), e2);
				}
				closeSession(session, workMsg);
				throw new RuntimeException(e);
			}
		}
		else {
			try {
				r = work.apply(session);
			}
			catch (Exception e) {
				LOG.error(String.format("{%s} Exception when trying to applying work.", workMsg), e);
				closeSession(session, workMsg);
				throw new RuntimeException(e);
			}
		}

		//Close the session once the work is done.
		closeSession(session, workMsg);

		return r;
	}
}
