/*
 * Keeps this node's ComponentInstance row marked UP with a fresh heartbeat, and flags other UP
 * instances whose heartbeat has gone stale as DOWN. The constructor reads and validates the period
 * and fail-count properties, start() launches a daemon Timer that calls performHeartbeat() every
 * period, and shutdown() cancels it. Each run first writes the local heartbeat and then, in a
 * second Hibernate action, finds and marks stale peers. Both steps use database time, so nodes
 * with differing local clocks compare against the same clock.
 */
package scanserver.cluster;

import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;

import scanserver.model.ComponentInstance;
import scanserver.util.hibernate.ConfigurationProperties;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.util.hibernate.HibernateUtil.HbAction;

/**
 * Component, that regularly updates the own ComponentInstance (by updating the last_heartbeat property
 * and detects ComponentInstances, that have crashed (by checking the last_heartbeat property
 * of all other instances.)
 */
public class ClusterHeartbeat {
	private static Logger logger = LogManager.getLogger(ClusterHeartbeat.class);

	private static final String PROPERTY_INTERVAL = "scanapp.cluster.heartbeat.period.sec";
	private static final String PROPERTY_FAIL_MULTIPLIER = "scanapp.cluster.fail.heartbeats";
	private static final int DEFAULT_INTERVAL = 10;
	private static final int DEFAULT_FAIL_MULTIPLIER = 6;
	
	private int intervalSec = DEFAULT_INTERVAL;
	/** Number of intervals without heartbeat after which other instances are considered to be DOWN */
	private int failMultiplier = DEFAULT_FAIL_MULTIPLIER;
	private long localInstanceId;
	private Timer timer = null;
	private boolean shutdown = false;
	
	public ClusterHeartbeat(ConfigurationProperties props, ComponentInstance localInstance) {
		String value = props.getPropertyValue(PROPERTY_INTERVAL);
		if(value != null) {
			try {
				int interval = Integer.parseInt(value);
				// The IllegalArgumentException is caught just below and rethrown wrapped in a
				// RuntimeException naming the property, as is a NumberFormatException, so a bad
				// value stops construction.
				if(interval < 10) throw new IllegalArgumentException("Interval must be at least 10 sec");
				intervalSec = interval;
			} catch(Exception ex) {
				throw new RuntimeException("Invalid property " + PROPERTY_INTERVAL, ex);
			}
		}
		value = props.getPropertyValue(PROPERTY_FAIL_MULTIPLIER);
		if(value != null) {
			try {
				int failCount = Integer.parseInt(value);
				// A peer counts as stale after intervalSec * failMultiplier silent seconds, so 2
				// is the smallest allowed count; the defaults 10 * 6 give 60 seconds.
				if(failCount < 2) throw new IllegalArgumentException("Value must be at least 2");
				failMultiplier = failCount;
			} catch(Exception ex) {
				throw new RuntimeException("Invalid property " + PROPERTY_FAIL_MULTIPLIER, ex);
			}
		}
		logger.info("Using heartbeat interval {} sec, failMultiplier={}", 
				intervalSec, failMultiplier);
		localInstanceId = localInstance.getId();
	}
	
	public void start() {
		timer = new Timer("ClusterHeartbeatThread", true);
		// Runs at a fixed rate, with the first run one full period after start(). Catching
		// Throwable keeps exceptions inside run(), since an exception leaving a TimerTask ends the
		// Timer thread and every later heartbeat.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if(shutdown) {
						logger.trace("Aborting heartbeat because of shutdown");
						return;
					}
					performHeartbeat();
				} catch(Throwable t) {
					if(!shutdown) {
						logger.error("Error in ClusterHeartbeat timer thread: {}", t.toString(), t);
					} else {
						logger.trace("Error in ClusterHeartbeat timer thread: {}", t.toString(), t);
					}
				}
			}
		}, intervalSec * 1000, intervalSec * 1000);
	}
	
	public void shutdown() {
		logger.trace("Shutting down ClusterHeartbeat");
		if(timer != null) {
			// cancel() lets a run already in progress finish; setting the flag afterwards sends
			// that run's errors to trace instead of error.
			timer.cancel();
		}
		shutdown = true;
	}
	
	protected void performHeartbeat() {
		long start = System.currentTimeMillis();
		logger.trace("Heartbeat starting");	
		// Update heartbeat for own instance
		HibernateUtil.execHbAction(new HbAction<Void>() {
			@Override
			public Void doAction(Session session) throws Exception {
				// Setting status to UP along with the timestamp means an instance that peers had
				// flagged DOWN returns to UP on its next successful heartbeat.
				Timestamp dbNow = HibernateUtil.getDbTime(session);
				logger.trace("DB time for heartbeat: {}", dbNow);
				// Update own ComponentInstance
				session.createQuery("update ComponentInstance set lastHeartbeat = :hb, status = :statusUP "
						+ "where id = :localInstanceId")
					.setParameter("hb", dbNow, TimestampType.INSTANCE)
					.setParameter("statusUP", "UP", StringType.INSTANCE)
					.setParameter("localInstanceId", localInstanceId, LongType.INSTANCE)
					.executeUpdate();
				return null;
			}
		});
		// Check other ComponentInstances and detect the ones that have "crashed"
		List<ComponentInstance> failedNodes = HibernateUtil.execHbAction(new HbAction<List<ComponentInstance>>() {
			@Override
			public List<ComponentInstance> doAction(Session session) throws Exception {
				Timestamp dbNow = HibernateUtil.getDbTime(session);
				// Find all ComponentInstances who haven't sent a heartbeat in [failCount] heartbeat cycles
				Calendar cal = new GregorianCalendar();
				cal.setTime(dbNow);
				// The threshold is DB time minus intervalSec * failMultiplier seconds, which is 60
				// s with the defaults. At dbNow = T, a peer last seen at T-61 s is selected and
				// one seen at T-60 s is not, because the comparison is strict.
				cal.add(Calendar.SECOND, -intervalSec * failMultiplier);
				Date threshold = cal.getTime();
				@SuppressWarnings("unchecked")
				List<ComponentInstance> list = session.createQuery("from ComponentInstance where "
						+ "  id != :localInstanceId "
						+ "  and status = :statusUP "
						+ "  and lastHeartbeat < :threshold")
						.setParameter("localInstanceId", localInstanceId, LongType.INSTANCE)
						.setParameter("statusUP", "UP", StringType.INSTANCE)
						.setParameter("threshold", threshold, TimestampType.INSTANCE)
						.list();
				// Flag ComponentInstances as DOWN
				if(!list.isEmpty()) {
					logger.warn("Found {} ComponentInstances that need to be flagged DOWN", list.size());
					for(ComponentInstance inst : list) {
						// Status is changed on the entities loaded by this session rather than by
						// a bulk update; the local instance is never among them because its id is
						// excluded in the query.
						inst.setStatus("DOWN");
						logger.warn("Set status DOWN for {}", inst.detailsString());
					}
				}
				return list;
			}
		});
		logger.trace("Heartbeat ended in {} ms", (System.currentTimeMillis() - start));
	}
}
