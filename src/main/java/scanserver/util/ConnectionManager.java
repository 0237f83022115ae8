package scanserver.util;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.DataSourceDef;
import scanclient.util.EncryptUtils;

public class ConnectionManager {
	private static final Logger logger = LogManager.getLogger(ConnectionManager.class);
	/**
	 * Pools are found by DataSourceDef, so lookups depend on that class's equality.
	 */
	private static final Map<DataSourceDef, BoneCP> cpMap = Collections.synchronizedMap(new HashMap<DataSourceDef, BoneCP>());
	private static final Set<String> loadedDrivers = Collections.synchronizedSet(new HashSet<String>());
	
	/**
	 * Close all connection pools
	 */
	static public void shutdown() {
		logger.info("Shutting down all connection pools (" + cpMap.size() + " active pools)");
		// A failure in one pool is logged and the loop moves on, so the other pools still close.
		// The cleared map makes the next request build fresh pools.
		synchronized (cpMap) {
			for (DataSourceDef dsDef : cpMap.keySet()) {
				BoneCP CP = cpMap.get(dsDef);
				try {
					logger.info("Shutting down connection pool: " + dsDef.getName());
					CP.shutdown();
				} catch (Exception e) {
					logger.error("Error shuting down connection pool: " + dsDef.getName(), e);
				}
			}
			cpMap.clear();
		}
	}

	static public Connection getConnection(DataSourceDef dsDef) throws SQLException {
		return getConnection_BoneCP(dsDef);
	}

	/**
	 * Connection pooling with BoneCP
	 * 
	 * @param dsDef
	 * @return
	 * @throws SQLException
	 */
	@SuppressWarnings("deprecation")
	static Connection getConnection_BoneCP(DataSourceDef dsDef) throws SQLException {
		// Check, create and put happen under one lock, so concurrent callers for the same
		// definition create only one pool.
		BoneCP pool;
		synchronized (cpMap) {
			if (!cpMap.containsKey(dsDef)) {
				logger.info("Creating new db connection pool for datasource: id={}, name={}, url={}", dsDef.getId(), dsDef.getName(), dsDef.getUrl());
				// Load the driver before trying to connect
				try {
					// A driver load failure is only logged. Pool creation still runs and reports
					// its own SQLException.
					loadJdbcDriver(dsDef.getUrl());
				} catch (Exception ex) {
					logger.warn(String.format("Error while loading JDBC driver for Data Source \"%s\"", dsDef.getName()), ex);
				}
				// Set up the connection pool URL, name and password
				BoneCPConfig config = new BoneCPConfig();
				config.setJdbcUrl(dsDef.getUrl());
				config.setUsername(dsDef.getUsername());
				config.setPassword(EncryptUtils.decryptString(dsDef.getPassword()));
				config.setMinConnectionsPerPartition(dsDef.getMinConnections());
				config.setMaxConnectionsPerPartition(dsDef.getMaxConnections());
				// With one partition, the per-partition min and max are the pool totals.
				config.setPartitionCount(1);
				BoneCP CP = new BoneCP(config);
				cpMap.put(dsDef, CP);
			} else {
				// Check if the pool is up to date with its definition. If not, re-start it.
				BoneCP CP = cpMap.get(dsDef);
				// Only the username and URL are compared, so a changed password or size keeps the
				// old pool.
				BoneCPConfig config = CP.getConfig();
				// TODO: Do a proper check
				if (!dsDef.getUsername().equals(config.getUsername()) || !dsDef.getUrl().equals(config.getJdbcUrl())) {
					// shutdown this pool and re-launch it
					logger.info("DataSource definition changed. Shutting down pool and re-starting: " + dsDef.getName());
					CP.shutdown();
					cpMap.remove(dsDef);
					// The monitor is reentrant. After removal the recursive call takes the create
					// branch, so it recurses only one level.
					return getConnection_BoneCP(dsDef);
				}
			}
			pool = cpMap.get(dsDef);
		} // unlock
		logger.debug("Returning connection for datasource id={}, name={}", dsDef.getId(), dsDef.getName());
		return pool.getConnection();
	}
	
	/**
	 * Load a JDBC driver by type (if not already loaded)
	 * @param url
	 * @throws ClassNotFoundException 
	 */
	public static void loadJdbcDriver(String url) throws ClassNotFoundException {
		String jdbcDriver = DataSourceDef.getJdbcDriverForUrl(url);
		// A null driver name loads nothing and raises no error.
		if ( jdbcDriver != null && !loadedDrivers.contains(jdbcDriver)) {
			Class.forName(jdbcDriver);
			loadedDrivers.add(jdbcDriver);
			logger.info(String.format("Loaded JDBC driver %s for url %s", jdbcDriver, url));
		}
	}
}
