package scanserver.util;

import com.jolbox.bonecp.BoneCPConfig;
import com.jolbox.bonecp.BoneCPDataSource;
import com.jolbox.bonecp.ConnectionHandle;
import com.jolbox.bonecp.hooks.ConnectionHook;

import java.io.Closeable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.jdbc.datasource.DelegatingDataSource;

/**
 * Delegating data source around a BoneCP pool that can optionally close and
 * recreate the pool when a connection reports an unrecoverable error.
 */
public class BoneCPDelegatingDataSource extends DelegatingDataSource implements Closeable {
	Logger logger = LogManager.getLogger("BoneCPH2DataSource");
	
	// R lock only held while fetching actual connection
	// W lock held while swapping out the bad pool
	static ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	
	boolean restartOnFatalError = false;
	BoneCPConfig config;

	public BoneCPDelegatingDataSource(BoneCPDataSource dataSource, boolean restartOnFatalError) {
		super(dataSource);
		this.restartOnFatalError = restartOnFatalError;
		this.config = dataSource.getConfig();
		if (restartOnFatalError) {
			logger.debug("Setting up connection hook to restart connection pool on unrecoverable error");
			dataSource.setConnectionHook(createConnectionHook(dataSource));
		}
	}

	private ConnectionHook createConnectionHook(BoneCPDataSource ds) {
		ConnectionHook conHook = new BoneCPConnectionHookImpl() {
			// Each pool gets its own hook, so this flag allows at most one restart per pool and is
			// never reset. The replacement pool gets a fresh hook.
			volatile boolean alreadyShutDown = false;
			final Object restartSemaphore = new Object();

			@Override
			public boolean onConnectionException(ConnectionHandle con, String state, Throwable t) {
				logger.trace("Connection exception hook triggered");
				logger.trace("state={}, error={}", state, (t != null ? t.getMessage() : "null"));
				if (logger.isTraceEnabled() && t != null) {
					t.printStackTrace();
				}
				boolean possiblyBroken = con.isPossiblyBroken();
				// SQL states starting with "9" count as broken even when the handle itself is not
				// flagged.
				if (state != null && state.startsWith("9")) {
					// if possibly ambiguous SQL state
					// treat it as hosed
					possiblyBroken = true;
				}
				if (possiblyBroken) {
					logger.warn("Connection possibly broken state={}, error={}", state, (t != null ? t.getMessage() : "null"));
					if (t != null) {
						t.printStackTrace();
					}
					// Several connections can fail at once, so the check and set share one lock
					// and only one restart thread is started.
					synchronized (restartSemaphore) {
						if (alreadyShutDown == false) {
							alreadyShutDown = true;
							restartPoolAsync(ds); // do the restart business in a
														// separate thread
						}
					}
				}
				// The pool receives the local verdict, including the state-"9" override.
				return possiblyBroken;
			}
		};
		return conHook;
	}

	/**
	 * Starts a separate thread that closes the given pool and replaces the
	 * DataSource that this class delegates to with a new one.
	 */
	private void restartPoolAsync(final BoneCPDataSource ds) {
		logger.info("Restarting connection pool due to error");

		Runnable r = new Runnable() {
			public void run() {
				shutdownPool(ds);
			}
		};
		// A separate thread does the restart so the failing caller is not held through the pool
		// close and the one-second pause.
		Thread t = new Thread(r);
		t.setName("BoneCP-pool-restart-thread");
		t.setPriority(Thread.MAX_PRIORITY);
		t.start();
		
	}

	/**
	 * Closes the given pool and replaces the delegate target with a new pool
	 * built from the stored configuration.
	 */
	public void shutdownPool(BoneCPDataSource ds) {
		// Holding the write lock blocks every getConnection until the new target is set. The lock
		// is static, so a restart also blocks every other instance.
		rwLock.writeLock().lock();
		try {
			// Stop the hook from reacting to connections of the pool being closed
			ds.setConnectionHook(null);
			
			try {
				logger.info("Closing connection pool...");
				ds.close();
			} catch (Throwable t) {
				logger.error("Error shutting down connection pool", t);
			}
			
			// Wait a bit...
			try {
				// The write lock is still held here, so waiting callers are delayed at least one
				// second. An interrupt is ignored.
				Thread.currentThread().sleep(1000); 
			} catch (Exception e) {
			}

			// Spawn new pool.
			logger.info("Re-setting connection pool data source...");
			// The new pool is rebuilt from the config captured in the constructor.
			BoneCPDataSource dsNew = new BoneCPDataSource(config);
			dsNew.setConnectionHook(createConnectionHook(dsNew));

			super.setTargetDataSource(dsNew);

		} finally {
			rwLock.writeLock().unlock();
		}
	}

	@Override
	public Connection getConnection(String username, String password) throws SQLException {
		// The read lock covers only fetching a connection, so concurrent fetches do not block each
		// other.
		rwLock.readLock().lock();
		try {
			return super.getConnection(username, password);
		} finally {
			rwLock.readLock().unlock();
		}
	}

	@Override
	public Connection getConnection() throws SQLException {
		rwLock.readLock().lock();
		try {
			return super.getConnection();
		} finally {
			rwLock.readLock().unlock();
		}
	}

	/**
	 * To be called **onShutdown**
	 */
	@Override
	public void close() {
		((BoneCPDataSource) getTargetDataSource()).close();
	}
}
