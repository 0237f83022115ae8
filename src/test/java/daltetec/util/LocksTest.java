package daltetec.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class LocksTest {

    /**
     * Threads contending for one key never run their work at the same time, also while the key's
     * lock is dropped from the registry and made again.
     */
    @Test
    void oneKeyExcludesAllOtherHolders() throws Exception {
        Locks.LockKey key = new Locks.LockKeyBuilder().combineString("batch-7").buildKey();
        AtomicInteger inside = new AtomicInteger();
        AtomicInteger maxInside = new AtomicInteger();
        List<Thread> threads = new ArrayList<>();
        for (int t = 0; t < 8; t++) {
            Thread th = new Thread(() -> {
                for (int i = 0; i < 3000; i++) {
                    Locks.doAtomically(key, () -> {
                        maxInside.accumulateAndGet(inside.incrementAndGet(), Math::max);
                        Thread.yield();
                        inside.decrementAndGet();
                    });
                }
            });
            threads.add(th);
            th.start();
        }
        for (Thread th : threads) {
            th.join();
        }
        assertEquals(1, maxInside.get());
    }
}
