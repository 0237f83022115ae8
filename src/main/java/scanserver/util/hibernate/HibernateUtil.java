package scanserver.util.hibernate;

import java.sql.Timestamp;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.sql.DataSource;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Interceptor;
import org.hibernate.ScrollableResults;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.boot.Metadata;
import org.hibernate.boot.MetadataSources;
import org.hibernate.boot.registry.StandardServiceRegistry;
import org.hibernate.boot.registry.StandardServiceRegistryBuilder;
import org.hibernate.cfg.Configuration;

import daltetec.util.SafeMethods;

import scanserver.util.PersistenceUtil;

/**
 * Static holder: one session factory per class loader, plus one optional session per thread.
 */
public final class HibernateUtil {

  /**
   * <code>Logger</code> instance.
   */
  private static final Logger LOG = LogManager.getLogger(HibernateUtil.class);
  /**
   * Hold the service registry, the metadata and the <code>SessionFactory</code> instance.
   */
  private static StandardServiceRegistry serviceRegistry = null;
  private static Metadata metadata = null;
  private static SessionFactory sessionFactory = null;
  /**
   * Holds the current Hibernate session
   */
  private static ThreadLocal<Session> threadSession = new ThreadLocal<>();

  private HibernateUtil() {
  }

  public static void initialize(Configuration configuration) {
    // Only the factory is set here; serviceRegistry and metadata keep their values, so shutdown
    // closes just the factory.
    sessionFactory = configuration.buildSessionFactory();
  }

  public static void initialize(Properties props, String[] resources) {
    initialize(props, resources, null);
  }

  public static void initialize(Properties props, String[] resources, DataSource dataSource) {
    //TODO: replace calls to xxx.initializeXXX(...) with better solution

    final String dbTypeStr = props.getProperty("scanapp.db.type");
    // These static type settings must be in place before any row is read or written through these
    // types. Here the classes share this loader, so direct calls suffice.
    NullSafeString.initializeEmptyStringTreatement(dbTypeStr);
    ObjectXmlType.initializeSqlType(dbTypeStr);
    UnlimitedStringType.initializeSqlType(dbTypeStr);

    // initialize hibernate properties
    final StandardServiceRegistryBuilder ssrb = new StandardServiceRegistryBuilder();
    ssrb.applySettings(props);

    // assign datasource
    if (dataSource != null) {
      // Applied after the properties, so it replaces any datasource key from props.
      ssrb.applySetting("hibernate.connection.datasource", dataSource);
    }

    // set authentication (for Hibernate's own connections: a data source would open a second pool for them)
    Properties authProps = PersistenceUtil.getAuthenticationProperties(props, false);
    if (authProps != null && authProps.size() > 0 && dataSource == null && !props.containsKey("hibernate.connection.datasource")) {
      Enumeration propNames = authProps.propertyNames();
      while (propNames.hasMoreElements()) {
        String propName = (String) propNames.nextElement();
        ssrb.applySetting("hibernate.connection." + propName, authProps.getProperty(propName));
      }
    }

    // build the service registry
    serviceRegistry = ssrb.build();

    // build metadata
    final MetadataSources metadataSources = new MetadataSources(serviceRegistry);
    // Null resources is allowed and builds metadata with no mapping files.
    if (resources != null) {
      for (String resource : resources) {
        metadataSources.addResource(resource);
      }
    }

    metadata = metadataSources.buildMetadata();

    // build session factory
    sessionFactory = metadata.buildSessionFactory();

    LOG.debug("Hibernate successfully initialized");
  }

  /**
   * Shutdown the session factory
   */
  public static void shutdown() {
    // The factory is closed before its registry. A second call finds both null and does nothing.
    try {
      // close session factory
      if (sessionFactory != null) {
        sessionFactory.close();
        sessionFactory = null;
      }

      // shut down the registry
      if (serviceRegistry != null) {
        StandardServiceRegistryBuilder.destroy(serviceRegistry);
        serviceRegistry = null;
      }
    } catch (Exception ex) {
      throw new RuntimeException(ex);
    }
  }

  /**
   * Returns the hibernate session factory
   *
   * @return A Hibernate <code>SessionFactory</code>
   */
  public static SessionFactory getSessionFactory() {
    if (sessionFactory == null) {
      // Thrown until an initialize succeeds, and again after shutdown.
      throw new RuntimeException("Hibernate has not been configured!");
    }
    return sessionFactory;
  }

  /**
   * Returns a new Hibernate Session to be manually handled by the caller.
   * <b>IMPORTANT</b> the returned Session <b>MUST</b> be closed using
   * the {@link #closeSession(org.hibernate.Session)} method.
   *
   * @return A Hibernate <code>Session</code>
   * @see #closeSession(org.hibernate.Session)
   */
  public static Session getSession() {
    return getSession(null);
  }


  /**
   * Every call opens a new session that is not bound to the thread; the caller must close it.
   */
  public static Session getSession(Interceptor interceptor) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("getSession(), stack-trace follows:\n" + getThreadStackTrace());
    }

    if (interceptor == null) {
      return getSessionFactory().openSession();
    } else {
      return getSessionFactory().withOptions().interceptor(interceptor).openSession();
    }

  }

  /**
   * opens a session at the thread level (ie. associated with the thread) to be used for
   * all the operations that require it until {@link #closeThreadSession() } is invoked
   *
   * @return A Hibernate <code>Session</code>
   * @see #closeThreadSession()
   */
  public static Session openThreadSession() {
    return openThreadSession(null);
  }


  public static Session openThreadSession(Interceptor interceptor) {
    if (LOG.isTraceEnabled()) {
      LOG.trace("openThreadSession(), stack-trace follows:\n" + getThreadStackTrace());
    }

    // check for an open session
    Session session = threadSession.get();
    // A session left open in this thread is rolled back and closed before being replaced, and
    // logged as an error.
    if (session != null && session.isOpen()) {
      SafeMethods.rollback(session.getTransaction());
      SafeMethods.close(session);
      LOG.error("openThreadSession() called with an open session in the thread context,"
          + "stack-trace follows:\n" + getThreadStackTrace());
    }

    // open session
    if (interceptor != null) {
      session = getSessionFactory().withOptions().interceptor(interceptor).openSession();
    } else {
      session = getSessionFactory().openSession();
    }
    threadSession.set(session);

    return session;
  }

  /**
   * Returns the current thread session (see {@link #openThreadSession() }) if
   * any
   *
   * @return the current thread session, or null
   */
  public static Session getThreadSession() {
    return threadSession.get();
  }

  /**
   * Closes the hibernate session for the current thread (see {@link #openThreadSession()  }).
   */
  public static void closeThreadSession() {
    Session session = threadSession.get();
    if (session != null) {
      // Closing ignores errors, so the entry is always removed.
      closeSession(session);
      threadSession.remove();
    }
  }

  /**
   * Closes the specified Hibernate session. If there was an not commited
   * transaction it is immediately rolled back.
   *
   * @param session The Hibernate session to close
   */
  public static void closeSession(Session session) {
    if (session != null) {
      // rollback active (un-commited) transactions
      if (session.getTransaction() != null) {
        if (session.getTransaction().isActive()) {
          LOG.error("closeSession() called with an active transaction, "
              + "stack-trace follows:\n" + getThreadStackTrace());
          // Errors are ignored so that the close below still runs.
          try {
            session.getTransaction().rollback();
          } catch (Throwable th) {
            // ignore
          }
        }
      }

      // close the session
      try {
        session.close();
      } catch (Throwable th) {
        // ignore
      }
    }
  }

  private static String getThreadStackTrace() {
    // get the stack trace
    StackTraceElement[] stels = Thread.currentThread().getStackTrace();

    // ignore the 2 first elements of the array which correspond to the getStackTrace() and getThreadStackTrace() invocations
    StringBuilder sb = new StringBuilder();
    for (int i = 2; i < stels.length; i++) {
      sb.append(stels[i].toString()).append("\n");
    }

    return sb.toString();
  }

  public static <V> V execHbAction(HbAction<V> action) {
    return execHbAction(action, false);
  }

  /**
   * Executes the provided hibernate action. Unless the current thread session is
   * used, a new session is opened, the action runs in its own transaction and the
   * session is closed after the action has been performed.
   *
   * @param <V> the type of the result data
   * @param action the action to execute.
   * @param thread specifies whether to use the current thread hibernate session
   * @return the value returned by the action
   * @throws NullPointerException if <code>action</code> is <code>null</code>
   */
  public static <V> V execHbAction(HbAction<V> action, boolean thread) {
    if (action == null) {
      throw new NullPointerException("action cannot be null");
    }

    V result = null;
    // With thread set, the caller owns the thread session and its transaction; nothing is begun,
    // committed or closed here. The session is null if none was opened.
    Session session = (thread ? getThreadSession() : getSession());
    try {
      if (!thread) {
        session.beginTransaction();
      }
      try {
        result = action.doAction(session);
        if (!thread) {
          session.getTransaction().commit();
        }
      } catch (Exception ex) {
        LOG.error("Error in execHbAction", ex);
        if (!thread) {
          SafeMethods.rollback(session.getTransaction());
        }
        // After rollback, every exception, checked or not, reaches the caller as a
        // RuntimeException.
        throw new RuntimeException(ex);
      }
    } finally {
      if (!thread) {
        closeSession(session);
      }
    }

    return result;
  }

  /**
   * The offset (ie. difference) between the database clock and the system clock. This is
   * resolved on the first call to getDbTime().
   */
  private static final Object semOffset = new Object();
  /**
   * Zero means unresolved. If both clocks agree to the millisecond, the database is queried again
   * on the next call.
   */
  private static long msOffset = 0;

  public static Timestamp getDbTime(Session session) {
    synchronized (semOffset) {
      if (msOffset == 0) {
        Timestamp ts;
        ts = (Timestamp) session.createQuery("select current_timestamp() from Authenticator where identifier = 'SystemAuthenticator'").uniqueResult();
        // E.g. database 10:00:05.000 and system 10:00:03.000 give 2000 ms; later calls return
        // system time + 2000 without a query.
        msOffset = ts.getTime() - System.currentTimeMillis();
        LOG.trace("msOffset=" + msOffset);
        // The first call returns the database timestamp itself.
        return ts;
      }
      return new Timestamp(System.currentTimeMillis() + msOffset);
    }
  }

  public static Timestamp getDbTime() {
    Session hbs = getThreadSession();
    if (hbs == null) {
      throw new IllegalStateException("No session has been associated with the current thread");
    }
    return getDbTime(hbs);
  }

  public static Date convertDbTime(Date ts) {
    // Before the offset is resolved, it is 0 and the time comes back unchanged. Read without the
    // lock.
    return new Date(ts.getTime() - msOffset);
  }

  /**
   * Cancels the query of the associated session and closes the result set
   *
   * @param results the result set to close
   * @param resultsSession the session associated with the results
   */
  public static void closeResultSet(ScrollableResults results, Session resultsSession) {
    try {
      // Cancelled first so a running query does not hold the results; failures are ignored and
      // results are closed anyway.
      resultsSession.cancelQuery();
    } catch (Throwable th) {
      // ignore
    }
    SafeMethods.close(results);
  }

  // =======================================================================
  //                           INNER CLASSES
  // =======================================================================
  public interface HbAction<V> {

    V doAction(Session sess) throws Exception;
  }
}
