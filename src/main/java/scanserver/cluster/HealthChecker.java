/*
 * Runs a periodic health check of this node on a daemon Timer, passing the own instance id and a
 * millisecond threshold to SecondLevelCacheHealthChecker.check. The constructor reads the check
 * period and takes the cluster heartbeat period as the threshold, start() schedules the runs and
 * shutdown() cancels them.
 */
package scanserver.cluster;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanserver.util.hibernate.ConfigurationProperties;
import scanserver.util.hibernate.SecondLevelCacheHealthChecker;

/**
 * Component, that regularly performs health-checks on the scanserver Node.
 */
public class HealthChecker {
	private static final Logger logger = LogManager.getLogger(HealthChecker.class);

	private static final String PROPERTY_INTERVAL = "scanapp.cluster.health.check.period.sec";
	private static final String PROPERTY_THRESHOLD = "scanapp.cluster.heartbeat.period.sec";
	private static final int DEFAULT_INTERVAL = 600;
	
	private int intervalSec = DEFAULT_INTERVAL;
	/** Time threshold to decide requirement of action. */
	private int thresholdMs = 10000;
	
	
	private long ownInstanceId = 0;
	private Timer timer = null;
	/**
	 * Shutdown indicator.
	 */
	private boolean shutdown = false;
	
	public HealthChecker(ConfigurationProperties props, long ownInstanceID) {
		String value = props.getPropertyValue(PROPERTY_INTERVAL);
		if(value != null) {
			try {
				int interval = Integer.parseInt(value);
				// An interval under 60 s, or a value that is not a number, is rethrown as a
				// RuntimeException naming the property; with no property the period stays 600 s.
				if(interval < 60) throw new IllegalArgumentException("Interval must be at least 60 sec");
				intervalSec = interval;
			} catch(Exception ex) {
				throw new RuntimeException("Invalid property " + PROPERTY_INTERVAL, ex);
			}
		}
		value = props.getPropertyValue(PROPERTY_THRESHOLD);
		if(value != null) {
			try {
				int interval = Integer.parseInt(value);
				// Unlike the interval, a bad threshold value is ignored: a non-number or anything
				// under 10 keeps 10000 ms, while for example 15 gives 15000 ms.
				if(interval >= 10) {
					// valid value
					thresholdMs = interval * 1000;
				}
			} catch(Exception ex) { }
		}
		// store value for id of own instance
		ownInstanceId = ownInstanceID;
		logger.info("Using health check interval {} sec, thresholdMs={}",
				intervalSec, thresholdMs);
	}
	
	public void start() {
		timer = new Timer("HealthCheckerThread", true);
		// The first check runs a fixed 60 s after start() and then every intervalSec; Throwable is
		// caught so a failing check does not end the Timer thread.
		timer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				try {
					if(shutdown) {
						logger.trace("Aborting heartbeat because of shutdown");
						return;
					}
					performHealthCheck();
				} catch(Throwable t) {
					if(!shutdown) {
						logger.error("Error in HealthChecker timer thread: {}", t.toString(), t);
					} else {
						logger.trace("Error in HealthChecker timer thread: {}", t.toString(), t);
					}
				}
			}
		}, 60 * 1000, intervalSec * 1000);
	}
	
	public void shutdown() {
		logger.trace("Shutting down HealthChecker");
		if(timer != null) {
			timer.cancel();
		}
		shutdown = true;
	}
	
	protected void performHealthCheck() {
		/*
		 * Check for invalid 2.-level cache elements and try purging these out.
		 */
		SecondLevelCacheHealthChecker.check(ownInstanceId, thresholdMs);
	}
}
