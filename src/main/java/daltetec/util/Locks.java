/*
 * Provides mutual exclusion by key value: each LockKey maps, in one shared map, to a ReentrantLock
 * wrapped with its key. The lock is created on first use and removed once the releasing thread no
 * longer holds it. Every creation and removal happens while synchronized on that map. Several keys
 * are taken all-or-nothing: each is tried without blocking, and on a failure every lock already
 * gained is released and the thread blocks on only the failed one before retrying the rest, so it
 * never waits while holding another key. The doAtomically methods lock, run a callback and unlock
 * in finally; the Exc variants carry a checked exception out inside a RuntimeException.
 */
package daltetec.util;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public final class Locks {
    private static final Logger logger = LogManager.getLogger(Locks.class);

    /**
     * Delegates each Lock call to the wrapped lock and keeps the key it was stored under, so
     * unlocking can remove exactly this map entry and logs can name it.
     */
    private static class KeyedLock implements Lock, TryLock {
        private Lock lock;
        private LockKey key; 

        private KeyedLock(Lock lock, LockKey key) {
            this.lock = lock;
            this.key = key;
        }

        @Override
        public void lock() {
            lock.lock();
        }

        @Override
        public void lockInterruptibly() throws InterruptedException {
            lock.lockInterruptibly();
        }

        @Override
        public boolean tryLock() {
            return lock.tryLock();
        }

        @Override
        public boolean tryLock(long time, TimeUnit unit) throws InterruptedException {
            return lock.tryLock(time, unit);
        }

        @Override
        public void unlock() {
            lock.unlock();
        }

        @Override
        public Condition newCondition() {
            return lock.newCondition();
        }

        /**
         * Hold count and owner queries need a ReentrantLock; the only construction of this class
         * wraps one, so for locks made here the exceptions below are not reached.
         */
        public boolean supportsHoldCount() {
            return lock instanceof ReentrantLock;
        }

        public int getHoldCount() {
            if (supportsHoldCount()) {
                return ((ReentrantLock)lock).getHoldCount();
            }
            throw new RuntimeException("KeyedLock.getHoldCount is not available because the lock implementation is not a ReentrantLock");
        }

        public boolean isHeldByCurrentThread() {
            if (supportsHoldCount()) {
                return ((ReentrantLock)lock).isHeldByCurrentThread();
            }
            throw new RuntimeException("KeyedLock.isHeldByCurrentThread is not available because the lock implementation is not a ReentrantLock");
        }
    }

    /**
     * Type handed out by tryLock, so callers release it through unlock(TryLock), which also drops
     * the map entry; the object behind it is a KeyedLock.
     */
    public interface TryLock extends Lock {}

    /**
     * Keys are equal when their wrapped objects are equal or both null, and hash to match, so
     * callers that build keys from the same values share one lock.
     */
    public final static class LockKey {
        private final Object internalKey;

        public LockKey(Object internalKey) {
            this.internalKey = internalKey;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) { return true; }
            if (!(o instanceof LockKey)) { return false; }

            LockKey that = (LockKey) o;

            return internalKey != null ? internalKey.equals(that.internalKey) : that.internalKey == null;
        }

        @Override
        public int hashCode()  {
            return internalKey != null ? internalKey.hashCode() : 0;
        }

        @Override
        public String toString() {
            return internalKey.toString();
        }
    }

    public static class LockKeyBuilder {
        private File fileKey;
        private StringBuilder stringKeyBuilder = new StringBuilder();

        public LockKeyBuilder combineFile(File file) {
            this.fileKey = file;
            return this;
        }

        public LockKeyBuilder combineResId(String resId) {
            this.stringKeyBuilder.append(resId);
            return this;
        }

        public LockKeyBuilder combinePageNum(int pageNum) {
            this.stringKeyBuilder.append(pageNum);
            return this;
        }

        public LockKeyBuilder combineNodeUuid(String nodeUuid) {
            this.stringKeyBuilder.append(nodeUuid);
            return this;
        }

        public LockKeyBuilder combineBatchId(String batchId) {
            this.stringKeyBuilder.append(batchId);
            return this;
        }

        public LockKeyBuilder combineString(String stringKey) {
            this.stringKeyBuilder.append(stringKey);
            return this;
        }

        /**
         * A file, when set, wins and all text parts are ignored. Text parts are joined with no
         * separator, so combineResId("a1").combinePageNum(2) and
         * combineResId("a").combinePageNum(12) both give "a12" and share one lock.
         */
        public LockKey buildKey() {
            if (fileKey != null) {
                return new LockKey(fileKey);
            }
            return new LockKey(stringKeyBuilder.toString());
        }
    }

    /**
     * Holds only keys with a live lock; each get-then-put or remove on it is also wrapped in
     * synchronized (lockMap) so creating, reusing and removing an entry cannot interleave.
     */
    private final static Map<LockKey, KeyedLock> lockMap = new ConcurrentHashMap<>();

    /**
     * Blocking single-key lock; the wait loop ends only with every key acquired, so the collection
     * has exactly one element.
     */
    private static Lock lock(LockKey key) {
        return lock(true, key).iterator().next();
    }

    /**
     * With tryLock true the routine makes one non-blocking pass; a failure leaves the collection
     * empty and gives an empty Optional, otherwise it holds the one lock.
     */
    private static Optional<? extends Lock> lock(LockKey key, boolean tryLock) {
        Iterator<Lock> iterator = lock(!tryLock, key).iterator();
        if (iterator.hasNext()) {
            return Optional.of(iterator.next());
        } else {
            return Optional.empty();
        }
    }

    private static Collection<Lock> lock(LockKey... keys) {
        return lock(true, keys);
    }

    /**
     * Returns the locks in acquisition order, one entry per key, so a key passed twice is held
     * twice on the same reentrant lock and later unlocked twice. With waitForLock false, a failed
     * pass ends the loop holding nothing.
     */
    private static Collection<Lock> lock(boolean waitForLock, LockKey... keys) {
        logger.trace("Locking on {} keys", keys.length);

        Collection<Lock> acquiredLocks = new ArrayList<>();
        KeyedLock previouslyFailed = null;
        do {
            // Blocks outside the map monitor so other threads can keep locking and unlocking
            // meanwhile; the lock joins the held set before the other keys are retried.
            if (previouslyFailed != null) {
                logger.debug("Lock {} acquisition failed. Will wait to acquire it first.", previouslyFailed.key.toString());
                previouslyFailed.lock();
                acquiredLocks.add(previouslyFailed);
                logger.debug("Acquired lock {}", previouslyFailed.key.toString());
            }

            logger.trace("Entering lockmap sync");
            synchronized (lockMap) {
                logger.trace("Entered lockmap sync {}", previouslyFailed != null ? "with previously failed lock "+previouslyFailed.key.toString() : "");
                for (LockKey key : keys) {
                    // A lock created for the key meanwhile by another thread stays; the one waited
                    // for is then released below and the current one waited for instead.
                    if (previouslyFailed != null) {
                        if (previouslyFailed.key.equals(key)) {
                            // While this thread blocked, the holder may have released the lock and
                            // removed its entry; putting it back lets the lookup below find the
                            // lock this thread now holds instead of creating a new one.
                            lockMap.putIfAbsent(key, previouslyFailed);
                        }
                    }
                    KeyedLock kLock = lockMap.get(key);
                    if (kLock == null) {
                        logger.trace("Lock for key {} already exists", key.toString());
                        kLock = new KeyedLock(new ReentrantLock(), key);
                        lockMap.put(key, kLock);
                    }

                    // Already held from the blocking wait and already in the held set, so it is
                    // neither tried nor added again.
                    if (previouslyFailed != null && kLock.key.equals(previouslyFailed.key)) {
                        if (kLock.isHeldByCurrentThread()) {
                            logger.debug("Previously failed lock {} is now being held by the thread", previouslyFailed.key.toString());
                            previouslyFailed = null;
                            continue;
                        }
                    }

                    logger.trace("Trying to acquire lock on {}", kLock.key.toString());
                    // Never blocks here: with keys A and B and B busy, A is released, the thread
                    // blocks on B alone, then tries A again.
                    if (!kLock.tryLock()) {
                        logger.debug("Failed to acquire lock on {}. Releasing all previously acquired locks (count={})", kLock.key.toString(), acquiredLocks.size());
                        unlock(acquiredLocks.toArray(new Lock[0]));
                        acquiredLocks.clear();
                        previouslyFailed = kLock;
                        logger.debug("Assigning lock {} as previously failed", kLock.key.toString());
                        break;
                    } else {
                        // Reached when a different lock now sits under the failed key and was
                        // taken; the waited-for lock stays in the held set and is released with
                        // the rest.
                        if (previouslyFailed != null && previouslyFailed.key.equals(kLock.key)) {
                            previouslyFailed = null;
                        }
                        acquiredLocks.add(kLock);
                        logger.trace("Lock {} acquired successfully", kLock.key.toString());
                    }
                }
            }
        } while (previouslyFailed != null && waitForLock);
        logger.trace("Acquired all locks needed");
        return acquiredLocks;
    }

    private static void unlock(Lock lock) {
        unlock(new Lock[] { lock });
    }

    /**
     * Releases each lock once and, inside the map monitor, drops its entry when the current
     * thread's hold count is zero; remove(key, value) leaves a newer lock under the same key
     * untouched. A thread still blocked on a removed lock puts it back in the retry loop.
     */
    private static void unlock(Lock... locks) {
        synchronized (lockMap) {
            for (Lock lock : locks) {
                lock.unlock();
                if (lock instanceof KeyedLock) {
                    KeyedLock kLock = (KeyedLock) lock;
                    if (kLock.supportsHoldCount() && kLock.getHoldCount() <= 0) {
                        lockMap.remove(kLock.key, kLock);
                    }
                }
            }
        }
    }

    public static void unlock(TryLock lock) {
        unlock(new Lock[] { lock });
    }

    /**
     * Returns at once: a held lock if the key was free or already held by this thread, else empty.
     * The element is a KeyedLock, which implements TryLock.
     */
    public static Optional<TryLock> tryLock(LockKey key) {
        return (Optional<TryLock>) lock(key, true);
    }

    /**
     * Unlocking in finally releases the key even when the function throws; the function receives
     * the held lock.
     */
    public static <T> T doAtomically(LockKey lockKey, Function<Lock, T> function) {
        Lock lock = lock(lockKey);
        try {
            return function.apply(lock);
        } finally {
            unlock(lock);
        }
    }

    /**
     * Any Throwable from the function is wrapped to cross the non-throwing Function, then caught
     * outside and its cause rethrown as E.
     */
    public static <E extends Throwable, T> T doAtomicallyExc(LockKey lockKey, Throwing.Specific.Function<Lock, T, E> function) throws E {
        try {
            return doAtomically(lockKey, lock -> {
                try {
                    return function.apply(lock);
                } catch (Throwable e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            throw (E) e.getCause();
        }
    }

    public static void doAtomically(LockKey lockKey, Consumer<Lock> consumer) {
        Lock lock = lock(lockKey);
        try {
            consumer.accept(lock);
        } finally {
            unlock(lock);
        }
    }

    /**
     * All keys are taken with the retry scheme before the consumer runs and each held entry,
     * duplicates included, is released afterwards.
     */
    public static void doAtomically(Collection<LockKey> lockKeys, Consumer<Collection<Lock>> consumer) {
        Collection<Lock> locks = lock(lockKeys.toArray(new LockKey[0]));
        try {
            consumer.accept(locks);
        } finally {
            unlock(locks.toArray(new Lock[0]));
        }
    }

    public static <E extends Throwable> void doAtomicallyExc(LockKey lockKey, Throwing.Specific.Consumer<Lock, E> consumer) throws E {
        try {
            doAtomically(lockKey, lock -> {
                try {
                    consumer.accept(lock);
                } catch (Throwable e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            throw (E) e.getCause();
        }
    }

    public static <E extends Throwable> void doAtomicallyExc(Collection<LockKey> lockKeys, Throwing.Specific.Consumer<Collection<Lock>, E> consumer) throws E {
        try {
            doAtomically(lockKeys, locks -> {
                try {
                    consumer.accept(locks);
                } catch (Throwable e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            throw (E) e.getCause();
        }
    }

    public static <T> T doAtomically(LockKey lockKey, Supplier<T> supplier) {
        Lock lock = lock(lockKey);
        try {
            return supplier.get();
        } finally {
            unlock(lock);
        }
    }

    public static <T, E extends Throwable> T doAtomicallyExc(LockKey lockKey, Throwing.Specific.Supplier<T, E> supplier) throws E {
        try {
            return doAtomically(lockKey, lock -> {
                try {
                    return supplier.get();
                } catch (Throwable e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            throw (E) e.getCause();
        }
    }

    public static void doAtomically(LockKey lockKey, Runnable runnable) {
        Lock lock = lock(lockKey);
        try {
            runnable.run();
        } finally {
            unlock(lock);
        }
    }

    public static <E extends Throwable> void doAtomicallyExc(LockKey lockKey, Throwing.Specific.Runnable<E> runnable) throws E {
        try {
            doAtomically(lockKey, () -> {
                try {
                    runnable.run();
                } catch (Throwable e1) {
                    throw new RuntimeException(e1);
                }
            });
        } catch (RuntimeException e) {
            throw (E) e.getCause();
        }
    }

}
