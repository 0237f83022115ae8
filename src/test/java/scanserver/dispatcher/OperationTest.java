/*
 * Suspends an Operation, parks worker threads in checkSuspend, and checks that one resume releases
 * all of them and that an interrupt ends one thread's wait while its interrupt flag stays set.
 */
package scanserver.dispatcher;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.atomic.AtomicBoolean;

import org.junit.jupiter.api.Test;

/**
 * How the worker threads of a suspended operation wait in checkSuspend and go on again.
 */
class OperationTest {

	private static Thread waiter(Operation<?, ?, ?> op, AtomicBoolean interruptKept) {
		Thread t = new Thread(() -> {
			op.checkSuspend();
			// The flag is read after checkSuspend returns, so a true value shows the interrupt was
			// kept rather than cleared.
			interruptKept.set(Thread.currentThread().isInterrupted());
		});
		// A daemon thread, so a waiter that never wakes cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		return t;
	}

	@Test
	void oneResumeWakesEveryThreadOfTheOperationAndAnInterruptEndsTheWait() throws Exception {
		Operation<Object, Object, Object> op = new Operation<>("op", null, null);
		assertTrue(op.suspend());
		AtomicBoolean interruptKept = new AtomicBoolean();
		Thread first = waiter(op, interruptKept);
		Thread second = waiter(op, interruptKept);
		// The pause gives both threads time to reach the wait before resume is called.
		Thread.sleep(200);
		op.resume();
		first.join(2000);
		second.join(2000);
		assertFalse(first.isAlive() || second.isAlive());

		// After a resume, the same operation can be suspended again.
		assertTrue(op.suspend());
		Thread interrupted = waiter(op, interruptKept);
		Thread.sleep(200);
		interrupted.interrupt();
		interrupted.join(2000);
		assertFalse(interrupted.isAlive());
		assertTrue(interruptKept.get());
	}
}
