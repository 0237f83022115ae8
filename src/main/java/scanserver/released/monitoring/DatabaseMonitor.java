/*
 * Exposes database health checks over JMX through a single instance created once by initialize.
 * The constructor builds a Micrometer timer on the given JMX registry and registers the instance
 * as a platform MBean under a fixed ObjectName. checkConnectivity times a Hibernate lookup of the
 * ComponentInstance matching the configured instance UUID. checkTableRowCount runs a native
 * count(*) on a table whose name first passes a length and character check. Both methods open a
 * Hibernate session per call and close it in a finally block.
 */
package scanserver.released.monitoring;

import io.micrometer.core.instrument.Timer;
import io.micrometer.jmx.JmxMeterRegistry;

import java.lang.management.ManagementFactory;

import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.type.StringType;

import scanserver.util.hibernate.HibernateUtil;

public class DatabaseMonitor implements DatabaseMonitorMBean {

	private static final Logger logger = LogManager.getLogger(DatabaseMonitor.class);

	/**
	 * initialized and instance are set together under the class lock in initialize, and get throws
	 * until initialized is true.
	 */
	private static boolean initialized = false;
	private static DatabaseMonitor instance;

	private final String releaseInstanceUUID;
	private final Timer dbConnectivityTimer;

	private DatabaseMonitor(JmxMeterRegistry jmxRegistry, String instUuid) {
		// The meter name is the lowercased simple class name plus ".timer", giving
		// "databasemonitor.timer".
		dbConnectivityTimer = jmxRegistry.timer(String.format("%s.timer", DatabaseMonitor.class.getSimpleName().toLowerCase()));

		releaseInstanceUUID = instUuid;
		//do not accept null value for released UUID, the connectivity query needs it as parameter
		if (releaseInstanceUUID == null)
			throw new IllegalArgumentException("Unacceptable 'null' configuration value for property released.instance.uuid");

		//register MBean with platform server
		try {
			// A registration failure, such as the name already being registered, is only logged,
			// so the instance and its timer still exist but are not reachable over JMX.
			MBeanServer mbs = ManagementFactory.getPlatformMBeanServer();
			ObjectName objectName = new ObjectName("export.scanserver.released.monitoring:type=database,name=database-monitor");
			mbs.registerMBean(this, objectName);
			logger.info("Registered MBean DatabaseMonitor");
		} catch (Exception ex) {
			//log error
			logger.error("Failed to register DatabaseMonitor MBean", ex);
		}
	}	
	
	/**
	 * Only the first successful call's arguments are used, and later calls return that same
	 * instance whatever registry or UUID they pass; if the constructor throws on a null UUID,
	 * initialized stays false and a later call can try again.
	 */
	public static DatabaseMonitor initialize(JmxMeterRegistry jmxRegistry, String instUuid) {
		synchronized (DatabaseMonitor.class) {
			if (!initialized) {
				instance = new DatabaseMonitor(jmxRegistry, instUuid);
				initialized = true;
			}
			return instance;
		}
	}

	public static DatabaseMonitor get() {
		if (!initialized)
			throw new IllegalStateException("Must first initialize the singleton instance before accessing");
		return instance;
	}

	@Override
	public void checkConnectivity() {
		dbConnectivityTimer.record(() -> {
			Session hbSession = HibernateUtil.getSession();
			try {
				// The query result is discarded, so only whether the query completes and how long
				// it takes matter.
				hbSession.createQuery("from ComponentInstance ci where uuid = :uuid")
					.setParameter("uuid", releaseInstanceUUID, StringType.INSTANCE).uniqueResult();
			}
			finally {
				HibernateUtil.closeSession(hbSession);
			}
		});
	}

	public void checkInsertTime() {
	}

	public void checkUpdateTime() {
	}
	
	public void checkDeleteTime() {
	}
	
	

	//table name naming convention
	//allowed chars are a-z0-9_-.
	//no longer than 63 chars
	//no reserved keyword 'String'
	private boolean acceptableTableName(String tableName) {
		if (tableName == null)
			return false;
		//trim first
		tableName = tableName.trim();
		// Length is taken after trimming, so "   " gives n = 0 and is rejected, as is any
		// 64-character name.
		int n = tableName.length();
		if (n == 0 || n > 63)
			return false;
		// The "String" check is case-sensitive, so "string" passes here.
		if (tableName.equals("String"))
			return false;
		String validChars = "abcdefghijklmnopqrstuvwxyz0123456789-_.";
		// Characters are checked in lowercase, so "My_Table" is accepted while "my table" fails on
		// the space.
		for (char c: tableName.toLowerCase().toCharArray())
			if (validChars.indexOf(c) < 0)
				return false;
		return true;
	}
	
	@Override
	public int checkTableRowCount(String table) {
		// The session is opened before validation, so the finally block closes it even when the
		// name is rejected.
		Session hbSession = HibernateUtil.getSession();
		try {
			if (!acceptableTableName(table))
				throw new Exception(String.format("Invalid table name [%s]", table != null ? table : "NULL"));
			
			// The count is cast to Number because the numeric class returned by a native query
			// depends on the database and driver.
			return ((Number)hbSession.createNativeQuery(String.format("select count(*) from %s", table)).uniqueResult()).intValue();
		}
		catch(Exception e) {
			// Any failure, including a rejected name, is logged and reported as -1, a value no
			// real row count can take.
			logger.error("Monitoring Operation Error [checkTableRowCount]: ", e);
			return -1;
		}
		finally {
			HibernateUtil.closeSession(hbSession);
		}
	}

}
