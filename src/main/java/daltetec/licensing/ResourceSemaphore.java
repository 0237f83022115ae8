package daltetec.licensing;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts concurrent users of a licensed resource. Permits are held per code base under a permit
 * uuid and lapse unless renewed within their expiry time. One semaphore is registered per
 * license attribute.
 */
public abstract class ResourceSemaphore {

	private static final Map<String, ResourceSemaphore> REGISTRY = new ConcurrentHashMap<>();

	public static void registerForAttribute(LicenseAttribute attribute, ResourceSemaphore semaphore) {
		REGISTRY.put(attribute.getId(), semaphore);
	}

	/**
	 * @return the semaphore registered for the attribute, or null
	 */
	public static ResourceSemaphore getForAttribute(LicenseAttribute attribute) {
		return attribute == null ? null : REGISTRY.get(attribute.getId());
	}

	/**
	 * Takes a permit if one is free now.
	 */
	public abstract boolean tryAcquire(String codeBase, String permitUuid, int expirationMs);

	/**
	 * Waits until a permit is free and takes it.
	 */
	public abstract void acquire(String codeBase, String permitUuid, int expirationMs) throws InterruptedException;

	/**
	 * Ends a waiting {@link #acquire} for the permit uuid.
	 */
	public abstract void cancelAcquire(String codeBase, String permitUuid);

	/**
	 * Extends a held permit by the expiry time; fails when the permit has lapsed.
	 */
	public abstract void renew(String codeBase, String permitUuid, int expirationMs);

	public abstract void release(String codeBase, String permitUuid);

	public abstract int availablePermits(String codeBase);
}
