/*
 * Guards all state with the object's own monitor, because every public method is synchronized.
 * acquire waits on that monitor and is woken by release, cancelAcquire or shutdown, or by a
 * timeout of at most one second so that lapsed permits are noticed. held() prunes expired permits
 * on each access, so every count covers only live permits.
 */
package scanserver.licensing;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import daltetec.licensing.LicenseAttribute;
import daltetec.licensing.ResourceSemaphore;

/**
 * In-process {@link ResourceSemaphore}: at most {@code max} permits per code base. A permit
 * lapses when it is not renewed before its expiry; {@link #shutdown()} ends all waiting.
 */
public class ResourceSemaphoreImpl extends ResourceSemaphore {

	private final String attributeId;
	private final int max;
	/** code base -> permit uuid -> expiry time (ms) */
	private final Map<String, Map<String, Long>> permits = new HashMap<>();
	private final Set<String> canceled = new HashSet<>();
	private boolean shutdown;

	public ResourceSemaphoreImpl(LicenseAttribute attribute, int max) {
		this.attributeId = attribute.getId();
		this.max = max;
	}

	@Override
	public synchronized boolean tryAcquire(String codeBase, String permitUuid, int expirationMs) {
		checkRunning();
		Map<String, Long> held = held(codeBase);
		// A max of zero refuses every request. A uuid that is still held counts toward max, so at
		// full capacity its own new request is refused.
		if (held.size() >= max) {
			return false;
		}
		// With now at 10,000 ms and expirationMs 30,000, the permit lapses once the clock reaches
		// 40,000.
		held.put(permitUuid, System.currentTimeMillis() + expirationMs);
		return true;
	}

	@Override
	public synchronized void acquire(String codeBase, String permitUuid, int expirationMs) throws InterruptedException {
		try {
			// After shutdown, tryAcquire throws IllegalStateException, which ends the wait. The
			// cancel flag is checked only after a failed try, so a permit that becomes free still
			// wins over a pending cancel.
			while (!tryAcquire(codeBase, permitUuid, expirationMs)) {
				if (canceled.contains(permitUuid)) {
					throw new InterruptedException("Acquire canceled for permit " + permitUuid);
				}
				// The monitor is released while waiting. The delay is recomputed from the permits
				// that are live after pruning.
				wait(nextExpiryDelay(held(codeBase)));
			}
		} finally {
			// Clearing the flag in all cases keeps one cancellation from failing a later acquire
			// of the same uuid.
			canceled.remove(permitUuid);
		}
	}

	@Override
	public synchronized void cancelAcquire(String codeBase, String permitUuid) {
		// The cancellation is keyed by uuid alone; codeBase is not used.
		canceled.add(permitUuid);
		notifyAll();
	}

	@Override
	public synchronized void renew(String codeBase, String permitUuid, int expirationMs) {
		checkRunning();
		Map<String, Long> held = held(codeBase);
		// held() has already pruned a lapsed permit, so renewing after its expiry throws instead
		// of reviving it.
		if (!held.containsKey(permitUuid)) {
			throw new IllegalStateException(String.format("Permit %s for %s has expired", permitUuid, attributeId));
		}
		held.put(permitUuid, System.currentTimeMillis() + expirationMs);
	}

	@Override
	public synchronized void release(String codeBase, String permitUuid) {
		// get rather than held() avoids creating an empty map for an unknown code base. Waiters
		// are notified only when a permit was actually removed.
		Map<String, Long> held = permits.get(codeBase);
		if (held != null && held.remove(permitUuid) != null) {
			notifyAll();
		}
	}

	@Override
	public synchronized int availablePermits(String codeBase) {
		return max - held(codeBase).size();
	}

	/**
	 * Drops every permit; waiting and later requests fail.
	 */
	public synchronized void shutdown() {
		shutdown = true;
		// Waiters that wake up hit checkRunning in tryAcquire and fail with IllegalStateException.
		permits.clear();
		notifyAll();
	}

	private void checkRunning() {
		if (shutdown) {
			throw new IllegalStateException("ResourceSemaphore for " + attributeId + " is shut down");
		}
	}

	/** the permits of a code base, lapsed ones removed */
	private Map<String, Long> held(String codeBase) {
		Map<String, Long> held = permits.computeIfAbsent(codeBase, k -> new HashMap<>());
		long now = System.currentTimeMillis();
		for (Iterator<Long> it = held.values().iterator(); it.hasNext();) {
			if (it.next() <= now) {
				it.remove();
			}
		}
		return held;
	}

	private static long nextExpiryDelay(Map<String, Long> held) {
		long next = held.values().stream().mapToLong(Long::longValue).min().orElse(Long.MAX_VALUE);
		// A permit lapsing in 300 ms gives a wait of 300 ms; no permits held gives the 1000 ms
		// cap. An expiry already passed gives 1 ms, since wait(0) would wait with no timeout.
		return Math.max(1, Math.min(next - System.currentTimeMillis(), 1000));
	}
}
