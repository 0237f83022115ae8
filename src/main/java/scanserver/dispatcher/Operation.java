package scanserver.dispatcher;

import java.util.HashSet;
import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.UuidUtil;

/**
 * Represents a generic operation that can be submitted to {@code Dispatcher}
 * for processing. The workhorse type parameter is the input parameter supplied
 * to {@code Dispatcher} as long as the operation result represented by the
 * {@code Out} type parameter.
 * 
 *
 * @param <In>
 *            Operation input type.
 * @param <Out>
 *            Operation output type.
 * @param <Conf>
 *            Configuration type.
 */
public class Operation<In, Out, Conf> {
	private static final Logger LOG = LogManager.getLogger(Operation.class);

	public static final String ID_PREFIX = "com.miriria.";

	/**
	 * uuid is generated per instance, while id selects the worker-side operation and can be shared
	 * by many instances.
	 */
	private final String uuid = UuidUtil.generateUuid();
	private final String id;
	private final In input;
	private final Conf configuration;
	private final Set<String> affinityOps = new HashSet<>();
	private String workerId = null;
	/**
	 * volatile so a cancel() from another thread is seen by the worker polling isCanceled()
	 * without taking the lock.
	 */
	private volatile boolean canceled;
	/**
	 * Absolute epoch millis; 0 means no affinity window was ever set.
	 */
	private long affinityEnds = 0;
	private long hardTimeoutMs = 0;
	private long softTimeoutMs = 0;
	private boolean suspended;
	private Runnable onSuspend = null;
	private String requiredResource = null;
	private String codeBase = null;
	private String acquiredPermitUuid = null;
	/**
	 * Defaults give an expiry window twice the renewal interval, 10000 ms against 5000 ms.
	 */
	private int permitRenewalIntervalMs = 5000;
	private int permitExpTimeoutMs = 10000;

	/**
	 * Constructs an Operation with the specified {@code id}, {@code input} and
	 * {@code configuration}.
	 * 
	 * @param id
	 *            the unique identifier that maps this operation to the actual
	 *            operation to be performed in the worker process.
	 * 
	 * @param input
	 *            input parameter supplied to this operation.
	 * 
	 * @param configuration
	 *            worker specific configuration parameter
	 */
	public Operation(String id, In input, Conf configuration) {
		this.id = id;
		this.input = input;
		this.configuration = configuration;
	}

	public String getId() {
		return id;
	}

	public long getHardTimeoutMs() {
		return hardTimeoutMs;
	}

	public void setHardTimeoutMs(long hardTimeoutMs) {
		this.hardTimeoutMs = hardTimeoutMs;
	}

	public long getSoftTimeoutMs() {
		return softTimeoutMs;
	}

	public void setSoftTimeoutMs(long softTimeoutMs) {
		this.softTimeoutMs = softTimeoutMs;
	}

	public In getInput() {
		return input;
	}

	public Conf getConfiguration() {
		return configuration;
	}

	/**
	 * Returns the live set, so callers add affinity operation ids to it directly.
	 */
	public Set<String> getAffinityOperations() {
		return affinityOps;
	}

	public long getAffinityEnds() {
		return affinityEnds;
	}

	/**
	 * Takes a duration, not a deadline: 30000 at time T gives affinityEnds = T + 30000. Zero or
	 * negative keeps the previous end time.
	 */
	public void affinityEndsAfter(long affinityEndsAfter) {
		if (affinityEndsAfter > 0) {
			this.affinityEnds = System.currentTimeMillis() + affinityEndsAfter;
		}
	}

	public String getUuid() {
		return uuid;
	}

	/**
	 * Returns whether this operation was canceled or not.
	 */
	public boolean isCanceled() {
		return canceled;
	}

	/**
	 * Cancels this operation. This is a cooperative operation that requires the
	 * worker side to check {@code isCanceled()} on a regular basis.
	 */
	public void cancel() {
		this.canceled = true;
	}

	String getWorkerId() {
		return this.workerId;
	}

	void setWorkerId(String workerId) {
		this.workerId = workerId;
	}

	/*
	 * Sets the callback that checkSuspend() runs each time before it blocks.
	 */
	void onSuspend(Runnable onSuspend) {
		this.onSuspend = onSuspend;
	}

	/*
	 * Suspends this operation. Returns true if operation suspension was
	 * successful or false if already suspended.
	 */
	synchronized boolean suspend() {
		if (!suspended) {
			suspended = true;
			return true;
		} else {
			return false;
		}
	}

	/**
	 * notifyAll() wakes every thread blocked in checkSuspend(), since resume clears the flag for all.
	 */
	synchronized void resume() {
		if (suspended) {
			suspended = false;
			notifyAll();
		}
	}

	/**
	 * wait() releases this monitor, so suspend() and resume() can run while the caller is blocked.
	 */
	public synchronized void checkSuspend() {
		if (suspended) {
			// The flag is rechecked after each wake-up, since wait() can return while still
			// suspended. onSuspend runs again on every pass.
			while (suspended) {
				LOG.debug(
						"Suspending operation {} uuid={} on input {}",
						this.getId(), this.getUuid(), this.getInput());
				if (onSuspend != null) {
					onSuspend.run();
				}
				try {
					LOG.trace("Waiting for signal in order to resume on operation {}, uuid={}", getId(), getUuid());
					wait();
				} catch (InterruptedException e) {
					// The interrupt is kept for the caller, which stops waiting.
					Thread.currentThread().interrupt();
					return;
				}
				LOG.trace("Signaled to proceed, suspended={}", suspended);
			}
			LOG.debug("Resuming operation {} uuid={} on input {}",
					this.getId(), this.getUuid(), this.getInput());
		}
	}

	public boolean softTimeoutOccured() {
		return true;
	}

	public String getRequiredResource() {
		return requiredResource;
	}

	public void setRequiredResource(String requiredResource) {
		this.requiredResource = requiredResource;
	}

	public String getCodeBase() {
		return codeBase;
	}

	public void setCodeBase(String codeBase) {
		this.codeBase = codeBase;
	}

	public String getAcquiredPermitUuid() {
		return acquiredPermitUuid;
	}

	public void setAcquiredPermitUuid(String acquiredPermitUuid) {
		this.acquiredPermitUuid = acquiredPermitUuid;
	}

	public int getPermitRenewalIntervalMs() {
		return permitRenewalIntervalMs;
	}

	public void setPermitRenewalIntervalMs(int permitRenewalIntervalMs) {
		this.permitRenewalIntervalMs = permitRenewalIntervalMs;
	}

	public int getPermitExpTimeoutMs() {
		return permitExpTimeoutMs;
	}

	public void setPermitExpTimeoutMs(int permitExpTimeoutMs) {
		this.permitExpTimeoutMs = permitExpTimeoutMs;
	}

	public Operation getPayload() {
		return this;
	}

}
