package scanserver.released;

import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BiFunction;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;

import scanserver.released.dests.ScriptingRelease;
import scanserver.released.rdpi.ConfigurationException;
import scanserver.released.rdpi.LifecycleException;
import scanserver.released.rdpi.ReleaseDestinationConfiguration;
import scanserver.released.rdpi.ReleaseException;

/**
 * Per version of a release destination:
 * Handles a queue, and a pool of threads which process queued items. This class
 * delegates the export of each queued item (a {@link ReleaseContextImpl}) to the
 * configured release destination implementation. Can also remove a specific
 * item, or multiple, from the queue, based on the release node and the work node run
 * that caused them to be created.
 * Access to the queue and the state is guarded by an internal lock.
 */
class ReleaseHandler {

	private static final Logger BASELOG = LogManager.getLogger(ReleaseHandler.class);

	/** Enqueued items */
	private final Queue<ReleaseContextImpl> queue = new LinkedList<>();
	/** Mapping of release node ids to their items currently being released */
	private final Map<Long, Set<ReleaseContextImpl>> runningItems = new HashMap<>();
	/** Locking and condition variables to coordinate access to {@link #queue} */
	private final Lock mutex = new ReentrantLock();
	private final Condition notInInterimState = mutex.newCondition();
	private final Condition notReadyThreads = mutex.newCondition();
	private final Condition notEmptyQueue = mutex.newCondition();

	/**
	 * State of this instance
	 *
	 * @see ReleaseHandlerState
	 */
	private ReleaseHandlerState state = ReleaseHandlerState.INITIAL;
	/**
	 * Configuration of the Release Destination, valid after a successful configuration
	 */
	private ReleaseDestination relDestConfig = null;
	/** Instance of Release Destination implementation, configured via relDestConfig */
	private scanserver.released.rdpi.ReleaseDestination relDestImpl;
	/** Optional ClassLoader which references custom code */
	private ClassLoader relDestClassLoader = null;
	/** Pool of Release Threads which poll items from queue and take care of their export */
	private ReleaseThread[] threads;
	/** Counter of running (=non-zombie) release threads */
	private int activeThreads = 0;

	/** Logger specific to this instance */
	private Logger LOG = BASELOG;

	/**
	 * Configure this instance. This method may be called multiple times. It will check if
	 * the latest configuration differs from the current one (or has a higher version), and
	 * only then re-instantiate the release destination implementation class.
	 * Waits while this instance is in an interim state.
	 * @param relDestConfig ReleaseDestination instance
	 * @param classLoaderFunc Function to load the implementation class with
	 * @throws ConfigurationException when something goes wrong
	 */
	void configure(ReleaseDestination relDestConfig, BiFunction<String, String, Class> classLoaderFunc) throws ConfigurationException {
		mutex.lock();
		try {
			waitOnInterimState();
			switch (state) {
				case INITIAL:
				case ERROR:
				case STOPPED:
					// Claims the handler for configuration. Until changeInterimState leaves
					// CONFIGURING, start, stop and another configure block in waitOnInterimState,
					// while the slow loading below runs without holding the mutex.
					state = ReleaseHandlerState.CONFIGURING;
					break;
				default:
					throw new ReleaseHandlerStateException(state);
			}
		} finally {
			mutex.unlock();
		}
		try {
			try {
				// Configuration or version of release destination has changed?
				if (this.relDestConfig == null
						|| !this.relDestConfig.equals(relDestConfig)
						|| this.relDestConfig.getVersion() < relDestConfig.getVersion()) {
					relDestImpl = null; // Delete existing instance...
					try {
						// Load ReleaseDestination class using custom ClassLoader
						Class<?> relDestClass = classLoaderFunc.apply(null, relDestConfig.getReleaseHandlerClass());
						Constructor<?> cons = relDestClass.getConstructor();
						relDestImpl = (scanserver.released.rdpi.ReleaseDestination) cons.newInstance();
						relDestClassLoader = null;
						// The loader is kept only when it differs from this class's loader. Start
						// and stop switch the context class loader only in that case.
						if (ReleaseHandler.class.getClassLoader() != relDestClass.getClassLoader()) {
							relDestClassLoader = relDestClass.getClassLoader();
						}
						LOG.debug("Created new instance of ReleaseDestination class{}", relDestImpl != null ? relDestImpl.getClass().getName() : null);
					} catch (Exception ex) {
						throw new ConfigurationException("Error while loading ReleaseDestination class", ex);
					}
				}

				// Stored even when the existing implementation was kept, so that configure below
				// receives the newest settings.
				this.relDestConfig = relDestConfig;
				// The logger name carries the destination name, e.g. a destination named X logs as
				// "scanserver.released.ReleaseHandler(X)".
				LOG = LogManager.getLogger(ReleaseHandler.class.getName() + "(" + relDestConfig.getName() + ")");

				// For script-based release instances:
				// Set the ClassLoaderFunction which must be used to locate custom classes
				if (relDestImpl instanceof ScriptingRelease) {
					ScriptingRelease scriptDestImpl = (ScriptingRelease) relDestImpl;
					scriptDestImpl.setClassLoaderFunc(classLoaderFunc);
				}

				LOG.debug("Configuring release destination instance class={}, id={}, version={}, name={}",
						relDestImpl != null ? relDestImpl.getClass().getName() : null,
						relDestConfig.getId(), relDestConfig.getVersion(), relDestConfig.getName());

				// Called on every configure, including when the implementation instance was
				// reused.
				relDestImpl.configure(
						new RelDestConfigImpl(relDestConfig),
						new ReleaseLogger(relDestConfig.getReleaseHandlerClass()));
				LOG.debug("Release destination will use {} threads", relDestImpl.getMaxConcurrentThreads());
				// Fixes the pool size. start creates exactly this many threads and waits for all
				// of them; with zero the handler starts with no thread to drain the queue.
				threads = new ReleaseThread[relDestImpl.getMaxConcurrentThreads()];

				if (LOG.isDebugEnabled()) {
					LOG.debug("Release Destination was configured with " + relDestConfig.getParameters().size() + " parameters:");
					for (ReleaseParam relParam : relDestConfig.getParameters()) {
						String relParamValue = relParam.getClearTextValue();
						if (relParamValue != null && relParamValue.contains("\n")) {
							// Only the first line of a multi-line value is logged; for example
							// "a\nb" becomes "a...".
							relParamValue = relParamValue.substring(0, relParamValue.indexOf("\n")) + "...";
						}
						// Password values appear as an empty string in the log.
						LOG.debug(String.format("%s=%s init=%s overridable=%s password=%s required=%s",
								relParam.getName(),
								relParam.isPassword() ? "" : relParamValue,
								relParam.isInit(), relParam.isOverridable(),
								relParam.isPassword(), relParam.isRequired()));
					}
				}

				// A configured handler ends up STOPPED and must be started separately.
				changeInterimState(ReleaseHandlerState.STOPPED); // OK to end up in this state
			} catch (Throwable t) {
				// Any Throwable, Errors included, becomes a ConfigurationException, so the outer
				// catch always moves the state to ERROR and wakes the waiters.
				if (t instanceof ConfigurationException) {
					throw (ConfigurationException) t;
				} else {
					throw new ConfigurationException(t);
				}
			}
		} catch (ConfigurationException ex) {
			// Leaves CONFIGURING. Without this, every caller waiting in waitOnInterimState or
			// getConfiguration would block forever.
			changeInterimState(ReleaseHandlerState.ERROR);
			throw ex;
		}
	}

	/**
	 * Get current configuration.
	 * Waits while a configuration is in progress.
	 * @return Configuration of the release destination
	 */
	ReleaseDestination getConfiguration() {
		mutex.lock();
		try {
			// Only CONFIGURING is waited for. During STARTING or STOPPING the current
			// configuration is returned at once.
			while (state == ReleaseHandlerState.CONFIGURING) {
				notInInterimState.awaitUninterruptibly();
			}
			return relDestConfig;
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Start this handler:
	 * <ul><li>start the embedded release destination instance</li>
	 * <li>fire up the ReleaseThreads</li></ul>
	 * Waits while this instance is in an interim state; throws a
	 * {@link ReleaseHandlerStateException} if it cannot be started from its state.
	 * @throws LifecycleException when something goes wrong
	 */
	void start() throws LifecycleException {
		mutex.lock();
		try {
			waitOnInterimState();
			switch (state) {
				case STARTED:
					// Starting an already started handler does nothing.
					return;
				case STOPPED:
				case ERROR:
					// ERROR is accepted, so a failed start can be retried.
					state = ReleaseHandlerState.STARTING;
					break;
				default:
					throw new ReleaseHandlerStateException(state, ReleaseHandlerState.STARTED);
			}
		} finally {
			mutex.unlock();
		}
		try {
			try {
				if (relDestClassLoader != null) {
					// The implementation's start runs with its own loader as the context class
					// loader, so it can find its custom classes.
					Thread.currentThread().setContextClassLoader(relDestClassLoader);
					try {
						relDestImpl.start();
					} finally {
						Thread.currentThread().setContextClassLoader(ReleaseHandler.class.getClassLoader());
					}
				} else {
					relDestImpl.start();
				}
			} catch (Throwable t) {
				if (t instanceof LifecycleException) {
					throw (LifecycleException) t;
				} else {
					throw new LifecycleException(t);
				}
			}
		} catch (LifecycleException ex) {
			// No thread pool is created when the implementation fails to start.
			changeInterimState(ReleaseHandlerState.ERROR);
			throw ex;
		}
		mutex.lock();
		try {
			for (int i = 0; i < threads.length; i++) {
				threads[i] = new ReleaseThread(i + 1);
				if (relDestClassLoader != null) {
					// Pool threads get the custom loader too, so release calls run in the same
					// context as start.
					threads[i].setContextClassLoader(relDestClassLoader);
				}
				threads[i].start();
			}
			// Make sure all threads have entered their work loop before returning
			while (activeThreads < threads.length) {
				// Each ReleaseThread increments activeThreads and signals this condition when it
				// enters run.
				notReadyThreads.awaitUninterruptibly();
			}
			// The state stays STARTING until every thread has been counted. Threads already
			// release items while STARTING.
			changeInterimState(ReleaseHandlerState.STARTED); // Started => thread pool OK
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Stop this handler. This includes the shutdown of the thread pool, and
	 * shutting down the embedded ReleaseDestination instance.
	 * @throws LifecycleException when something goes wrong
	 */
	void stop() throws LifecycleException {
		mutex.lock();
		try {
			waitOnInterimState();
			switch (state) {
				case STOPPED:
				case ERROR:
					// Stopping an already stopped or failed handler returns without calling the
					// implementation's stop.
					return;
				case STARTED:
					state = ReleaseHandlerState.STOPPING; // At this stage threads may still be running
					notEmptyQueue.signalAll(); // Wake up threads waiting on an empty queue
					for (ReleaseThread t : this.threads) {
						// shutdown only clears the loop flag. A thread busy in release finishes
						// its current item before it sees the flag.
						t.shutdown();
					}
					// Wait until all threads have exited, up to a deadline
					Date deadline = new Date(System.currentTimeMillis() + 5_000);
					while (activeThreads > 0) {
						LOG.debug(String.format("Currently active threads=%d, will wait up to %d ms", activeThreads, deadline.getTime() - System.currentTimeMillis()));
						try {
							// awaitUntil returns false once the five-second deadline has passed.
							// Each exiting thread signals notReadyThreads, which rechecks the
							// count.
							boolean expired = !notReadyThreads.awaitUntil(deadline);
							if (expired) {
								if (activeThreads > 0) { // Last resort:
									for (Thread t : threads) {
										if (t.isAlive()) {
											LOG.debug(String.format("Thread [%s] is still alive, we will interrupt it", t.getName()));
											t.interrupt();
										}
									}
								}
								break;
							}
						} catch (InterruptedException ex) {
						}
					}
					break;
				default:
					throw new ReleaseHandlerStateException(state, ReleaseHandlerState.STOPPED);
			}
		} finally {
			mutex.unlock();
		}
		// A failure of the implementation's stop is held back, so the state still moves to STOPPED
		// before it is rethrown.
		LifecycleException lcex = null;
		try {
			if (relDestClassLoader != null) {
				Thread.currentThread().setContextClassLoader(relDestClassLoader);
				try {
					relDestImpl.stop();
				} finally {
					Thread.currentThread().setContextClassLoader(ReleaseHandler.class.getClassLoader());
				}
			} else {
				relDestImpl.stop();
			}
		} catch (Throwable t) {
			if (t instanceof LifecycleException) {
				lcex = (LifecycleException) t;
			} else {
				lcex = new LifecycleException(t);
			}
		}
		// Queued items are kept, and threads of a later start poll them again.
		changeInterimState(ReleaseHandlerState.STOPPED);
		LOG.info(String.format("ReleaseHandler for release destination id=%d STOPPED with %d items in the queue",
				relDestConfig != null ? relDestConfig.getId() : -1,
				queue.size()));
		if (lcex != null) {
			throw lcex;
		}
	}

	/**
	 * Add an item to this handler's queue.
	 * Items are accepted while the handler is started, configuring or starting;
	 * they are rejected when the handler is stopping, stopped or in error.
	 * @param item Item release spec
	 * @return True if the item was added, meaning the handler was in a state which
	 * allowed the use of the item
	 * @throws ReleaseHandlerStateException if the handler was not in the right state
	 */
	boolean enqueueItem(ReleaseContextImpl item) {
		long start = System.currentTimeMillis();
		mutex.lock();
		try {
			switch (state) {
				case ERROR:
				case STOPPED:
				case STOPPING:
					// Rejected by returning false, not by throwing.
					return false;
				case STARTED:
					break;
				case CONFIGURING:
				case STARTING:
					// Accepted while CONFIGURING or STARTING. The item waits in the queue until a
					// thread polls it.
					LOG.warn("Release request while " + state + ", item: " + item.getItem().getName() + " of IndexClass " + item.getItem().getIndexClass().getName());
					break;
				default:
					throw new ReleaseHandlerStateException(state);
			}
			if (queue.offer(item)) {
				// One new item needs only one waiting thread.
				notEmptyQueue.signal();
				LOG.debug("Enqueued ItemReleaseRun #{} for {} id={} of IndexClass '{}' in Batch id={}, queue size={}, took {} ms",
						item.getItemReleaseRun().getId(), item.getItemType(),
						item.getWnodeId(), item.getItem().getIndexClass().getName(), item.getBatchId(),
						queue.size(), (System.currentTimeMillis() - start));
				return true;
			} else {
				LOG.warn("Unable to enqueue item " + item.getItem().getName() + " of IndexClass " + item.getItem().getIndexClass().getName());
				return false;
			}
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Get state of this instance.
	 * @return ReleaseHandlerState
	 */
	ReleaseHandlerState getState() {
		mutex.lock();
		try {
			return state;
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Get length/size of queue. Will only return reliable data if the handler
	 * is not in an interim state.
	 * @return Size of queue
	 */
	int getQueueLength() {
		mutex.lock();
		try {
			return queue.size();
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Moves from an interim state to toState and wakes every waiter on notInInterimState. Throws
	 * RuntimeException when the state is not CONFIGURING, STARTING or STOPPING.
	 */
	private void changeInterimState(ReleaseHandlerState toState) {
		mutex.lock();
		try {
			if (state == ReleaseHandlerState.CONFIGURING
					|| state == ReleaseHandlerState.STOPPING
					|| state == ReleaseHandlerState.STARTING) {
				state = toState;
				notInInterimState.signalAll();
			} else {
				throw new RuntimeException("ReleaseHandler not in an interim state: " + state);
			}
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Wait until this instance has left any interim state (configuring, starting, stopping).
	 * The caller must hold the mutex.
	 */
	private void waitOnInterimState() {
		while (state == ReleaseHandlerState.CONFIGURING
				|| state == ReleaseHandlerState.STOPPING
				|| state == ReleaseHandlerState.STARTING) {
			notInInterimState.awaitUninterruptibly();
		}
	}

	/**
	 * Check, if a certain release node is already running or has yet to be run.
	 * @param releaseNodeId Id of release node
	 * @return True if the release node either currently runs or has items queued for it.
	 */
	public boolean releaseNodeExistsInQueue(long releaseNodeId) {
		mutex.lock();
		try {
			// A node counts while any of its items is in release, even when none of them is still
			// queued.
			if (runningItems.containsKey(releaseNodeId)) {
				return true;
			}

			Iterator<ReleaseContextImpl> iter = queue.iterator();
			while (iter.hasNext()) {
				ReleaseContextImpl item = iter.next();
				if (item.getReleaseNodeId() == releaseNodeId) {
					return true;
				}
			}

			return false;
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Remove items from a release queue, controling what to remove based on the release node id and the work node run
	 * @param releaseNodeId release node id of the items to be removed. Mandatory.
	 * @param workNodeRun optional work node run entity to be matched with each item
	 *                    in the queue. If null, all items with
	 *                    said release node id get removed from the queue.
	 */
	public void removeReleaseNodeFromQueue(long releaseNodeId, NodeRunEntry workNodeRun) {
		mutex.lock();
		try {
			Iterator<ReleaseContextImpl> iter = queue.iterator();
			int remCount = 0;
			while (iter.hasNext()) {
				ReleaseContextImpl item = iter.next();
				if (releaseNodeId == item.getReleaseNodeId()
						&& (workNodeRun == null
						|| workNodeRun == item.getWorkNodeRunEntry())) {
					// Only queued items are removed. Items already taken by a thread finish their
					// release.
					iter.remove();
					remCount++;
					LOG.debug("Removed ItemReleaseRun #{}, nodeId={}, releaseNodeId={} from queue",
							item.getItemReleaseRun().getId(), item.getWnodeId(), item.getReleaseNodeId());
				}
			}
			// Dereferences relDestConfig, so a prior configure is required.
			LOG.debug("Removed a total of {} ItemReleaseRuns for releaseNodeId={} from queue of destination id={}, name={}. Queue size is {}",
					remCount, releaseNodeId, relDestConfig.getId(),
					relDestConfig.getName(), queue.size());
		} finally {
			mutex.unlock();
		}
	}

	/**
	 * Release thread implementation
	 */
	private class ReleaseThread extends Thread {

		private boolean keepRunning = true;

		ReleaseThread(int num) {
			super(String.format("ReleaseThread id:%d/v:%d/#%d", relDestConfig.getId(), relDestConfig.getVersion(), num));
			// Daemon threads do not keep the JVM alive when stop is never called.
			setDaemon(true);
		}

		public void shutdown() {
			keepRunning = false;
		}

		@Override
		public void run() {
			LOG.debug("ReleaseThread starting");

			// Signal, that this thread is active and ready
			mutex.lock();
			try {
				// start waits for this counter to reach the pool size, and stop waits for it to
				// return to zero.
				activeThreads++;
				notReadyThreads.signal();
			} finally {
				mutex.unlock();
			}

			while (keepRunning) {
				ReleaseContextImpl item = null;
				try {
					mutex.lock();
					try {
						// Loops until it gets an item or the state leaves STARTED and STARTING. A
						// thread woken by signalAll just polls again.
						while (state == ReleaseHandlerState.STARTED
								|| state == ReleaseHandlerState.STARTING) { // Allow to release while STARTING

							item = queue.poll();
							LOG.trace("ReleaseThread state={}, item={}", state, item != null ? item.getWnodeId() : null);
							if (item == null) {
								LOG.trace("Queue is empty, ReleaseThread will wait.");
								notEmptyQueue.awaitUninterruptibly();
							} else {
								// Registered under the same lock that takes the item off the
								// queue, so releaseNodeExistsInQueue never sees the item as
								// neither queued nor running.
								Set<ReleaseContextImpl> nodeItems = runningItems.computeIfAbsent(item.getReleaseNodeId(), id -> new HashSet<>());
								nodeItems.add(item);
								break;
							}
						}
						if (state == ReleaseHandlerState.STOPPING
								|| state == ReleaseHandlerState.STOPPED) {
							break;
						}
					} finally {
						mutex.unlock();
					}

					Throwable relError = null;
					try {
						ReleaseDestination currentRelDest = item.getCurrentReleaseConfiguration().getDestination();
						LOG.debug("Exporting item #{} for {} id={} to destination id={}, version={}, name={}",
								item.getItemReleaseRun().getId(), item.getItemType(),
								item.getWnodeId(), currentRelDest.getId(), currentRelDest.getVersion(), currentRelDest.getName());
						relDestImpl.release(item);
					} catch (Throwable t) { // Include any Throwable, including Errors!!!

						// The root cause is checked, so an interrupt that the implementation wraps
						// in its own exception is still recognised.
						final Throwable innerCause = getInnerCause(t);
						if (innerCause instanceof InterruptedException) {
							// Interrupted during shutdown: exit the thread without reporting an error
							mutex.lock();
							try {
								if (state == ReleaseHandlerState.STOPPING
										|| state == ReleaseHandlerState.STOPPED) {
									LOG.warn("Export interrupted while shutdown, thread must exit immediately");
									// Only an interrupt during STOPPING or STOPPED ends the
									// thread. At any other time it is reported as an ordinary
									// export error.
									break;
								}
							} finally {
								mutex.unlock();
							}
						}

						relError = new ReleaseException(String.format("[%s] Error exporting %s %d (name=%s) in node %d (of batch %d) to destination '%s'",
								ReleaseDaemon.instance().getReleaseInstanceInfo().getName(), item.getItemType(), item.getWnodeId(), item.getItem().getName(),
								item.getReleaseNodeId(), item.getBatchId(), item.getCurrentReleaseConfiguration().getDestination().getName()), t);
						LOG.error(relError.getMessage(), t);
					}

					try {
						if (relError == null) {
							// The outcome is reported after the release. An export failure goes to
							// processItemRunError and is not rethrown.
							ReleaseDaemon.instance().processItemRun(item);
						} else {
							ReleaseDaemon.instance().processItemRunError(item, relError);
						}
					} catch (ReleaseException ex) {
						LOG.error("Error while post-release processing", ex);
					}

				} catch (Throwable t) {
					LOG.error("Unchecked exception / error", t);
				} finally {
					// Runs after either break as well. The item therefore leaves runningItems, and
					// doneWithItem ignores null when no item was taken.
					doneWithItem(item);
				}
			}

			// Signal, that this thread is inactive
			mutex.lock();
			try {
				activeThreads--;
				notReadyThreads.signal();
			} finally {
				mutex.unlock();
			}

			LOG.debug("ReleaseThread exiting");
		}
	}

	/**
	 * Remove an item that is no longer being processed from the running items
	 * @param item Item that is no longer being processed
	 */
	private void doneWithItem(ReleaseContextImpl item) {
		if (item != null) {
			mutex.lock();
			try {
				Set<ReleaseContextImpl> nodeItems = runningItems.get(item.getReleaseNodeId());
				if (nodeItems == null) {
					LOG.warn("Cannot find releaseNodeId={} in runningItems", item.getReleaseNodeId());
				} else {
					boolean found = nodeItems.remove(item);
					if (!found) {
						LOG.warn("Cannot find ItemReleaseRun with id={}, nodeId={} in runningItems",
								item.getItemReleaseRun().getId(), item.getWnodeId());
					}
					// The node's entry is dropped with its last running item, so a key in
					// runningItems always means at least one item is in release.
					if (nodeItems.isEmpty()) {
						runningItems.remove(item.getReleaseNodeId());
						LOG.debug("Removed releaseNodeId={} from running items", item.getReleaseNodeId());
					}
				}
			} finally {
				mutex.unlock();
			}
		}
	}

	/**
	 * Follows getCause down to the deepest cause. Returns t itself when it has no cause, and null
	 * for null.
	 */
	private static Throwable getInnerCause(Throwable t) {
		if (t != null) {
			while (t.getCause() != null) {
				t = t.getCause();
			}
		}
		return t;
	}

	/**
	 * Implementation of ReleaseDestinationConfiguration; this covers the
	 * inner implementation details, which are managed here.
	 */
	private static class RelDestConfigImpl implements ReleaseDestinationConfiguration {

		private final ReleaseDestination relDest;
		private final Map<String, String> relDestParams;

		private RelDestConfigImpl(ReleaseDestination relDest) {
			this.relDest = relDest;
			List<ReleaseParam> params = relDest.getParameters();
			// Clear text values are copied once here. Later changes to the ReleaseParam list are
			// not seen.
			relDestParams = new HashMap<>(params.size());
			for (ReleaseParam param : params) {
				String paramValue = param.getClearTextValue();
				// When parameter names repeat, the later value wins.
				relDestParams.put(param.getName(), paramValue);
			}
		}

		@Override
		public String getParameter(String name) {
			return relDestParams.get(name);
		}

		@Override
		public Map<String, String> getParameters() {
			// Returns a copy, so callers cannot change the stored parameters.
			return new HashMap<>(relDestParams);
		}

	}

}
