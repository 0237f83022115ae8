/*
 * Exercises ResourceSemaphoreImpl with one permit per code base: leases taken with tryAcquire or a
 * blocking acquire, keyed by code base and uuid, then given back through release, lapse,
 * cancelAcquire or shutdown. Blocking acquires run on CompletableFuture threads, and the test
 * sleeps 100 ms before acting so the waiter has time to block; each future is then awaited for at
 * most five seconds.
 */
package scanserver.licensing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

import daltetec.licensing.LicenseAttribute;

class ResourceSemaphoreImplTest {

	@Test
	void countsPermitsPerCodeBaseAndFreesThemOnReleaseOrExpiry() throws Exception {
		ResourceSemaphoreImpl sem = new ResourceSemaphoreImpl(LicenseAttribute.NUANCE_MAX_USERS, 1);
		assertTrue(sem.tryAcquire("a", "p1", 10000));
		assertFalse(sem.tryAcquire("a", "p2", 10000));
		// Code base "b" still gets a permit while "a" has none left, so permits are counted per
		// code base.
		assertTrue(sem.tryAcquire("b", "p3", 10000), "each code base has its own permits");
		sem.release("a", "p1");
		// This lease lasts 100 ms; the 200 ms sleep lets it lapse, so renew throws and the permit
		// counts as free again, 1 available.
		assertTrue(sem.tryAcquire("a", "p2", 100));
		Thread.sleep(200);
		assertThrows(IllegalStateException.class, () -> sem.renew("a", "p2", 100), "a lapsed permit cannot be renewed");
		assertEquals(1, sem.availablePermits("a"));
	}

	@Test
	void blockedAcquireWaitsForAFreePermitAndEndsOnCancelOrShutdown() throws Exception {
		ResourceSemaphoreImpl sem = new ResourceSemaphoreImpl(LicenseAttribute.NUANCE_MAX_USERS, 1);
		assertTrue(sem.tryAcquire("a", "p1", 10000));
		// The helper always uses code base "a" and turns an interrupt into IllegalStateException,
		// so the future fails if the wait is interrupted.
		CompletableFuture<Void> waiting = CompletableFuture.runAsync(() -> acquire(sem, "p2"));
		Thread.sleep(100);
		assertFalse(waiting.isDone());
		sem.release("a", "p1");
		// Releasing p1 hands its permit to the waiting p2, which leaves 0 available.
		waiting.get(5, TimeUnit.SECONDS);
		assertEquals(0, sem.availablePermits("a"));

		CompletableFuture<Void> canceled = CompletableFuture.runAsync(() -> acquire(sem, "p3"));
		Thread.sleep(100);
		sem.cancelAcquire("a", "p3");
		// Canceling the waiting uuid makes its acquire end in an exception, which get reports as
		// ExecutionException.
		assertThrows(ExecutionException.class, () -> canceled.get(5, TimeUnit.SECONDS));

		CompletableFuture<Void> stopped = CompletableFuture.runAsync(() -> acquire(sem, "p4"));
		Thread.sleep(100);
		// shutdown likewise ends a waiter that is still blocked.
		sem.shutdown();
		assertThrows(ExecutionException.class, () -> stopped.get(5, TimeUnit.SECONDS));
	}

	private static void acquire(ResourceSemaphoreImpl sem, String uuid) {
		try {
			sem.acquire("a", uuid, 10000);
		} catch (InterruptedException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
