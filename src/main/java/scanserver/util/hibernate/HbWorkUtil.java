/*
 * Runs caller-supplied units of work against a Hibernate session and manages the session and
 * transaction around them. Most variants take the thread-bound session from HibernateUtil, or open
 * one through newSessionTimer. They close that session afterwards only if they opened it and the
 * external-closing supplier returns false. doWork commits or rolls back its own transaction, or
 * joins one already active; doGet uses no transaction; the off-transaction variants use a separate
 * session that is not bound to the thread; the transient variants always roll back. The Exc
 * variants carry checked exceptions through the Function-based core by wrapping them in
 * RuntimeException and unwrapping the cause afterwards.
 */
package scanserver.util.hibernate;

import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;

import scanclient.util.Pair;

import daltetec.util.Throwing;

public final class HbWorkUtil {

    private static Logger logger = LogManager.getLogger(HbWorkUtil.class);

    /**
     * Checked each time a unit of work finishes; the default false means a session opened here is
     * also closed here.
     */
    private static Supplier<Boolean> closeThreadSessionExternally = ()->false;
    /**
     * The default just calls the supplier, so opening a session is not wrapped unless monitoring
     * is installed.
     */
    private static Function<Supplier<Session>,Session> newSessionTimer = Supplier::get;

    public static void initialize(Supplier<Boolean> threadSessionClosingLogic) {
        closeThreadSessionExternally = threadSessionClosingLogic;
    }

    /**
     * For debugging/performance monitoring purposes:
     * sets a strategy that wraps the opening of new thread sessions.
     */
    public static void initializeSessionMonitoring(Function<Supplier<Session>,Session> timerStrategy) {
        synchronized (HbWorkUtil.class) {
            newSessionTimer = timerStrategy;
        }
    }

    /**
     * Returns a session that is not placed in the thread-local slot, so the caller must close it.
     */
    public static Session getNewSession() {
        return HibernateUtil.getSession();
    }

    /**
     * Returns the session and whether it was opened by this call; only a session opened here is
     * later closed by the caller of this method.
     */
    private static Pair<Session,Boolean> getSession() {
        Session session = HibernateUtil.getThreadSession();
        boolean isNew = false;
        if ( session==null ) {
            // The monitoring strategy receives the opener and must call it to produce the session.
            session = newSessionTimer.apply(HibernateUtil::openThreadSession);
            isNew = true;
        }
        return new Pair(session,isNew);
    }

    /**
     * Runs work with no transaction handling; an exception from the work passes straight through.
     */
    public static <R> R doGet(Function<Session,R> work) {
        Pair<Session,Boolean> pair = getSession();
        Session session = pair.getA();
        boolean isSessionNew = pair.getB();
        try {
            return work.apply(session);
        }
        finally {
            // A session that was already bound to the thread is left open for its owner.
            if ( isSessionNew && !closeThreadSessionExternally.get() )
                HibernateUtil.closeThreadSession();
        }
    }

    public static <E extends Throwable, R> R doGetExc(Throwing.Specific.Function<Session,R,E> work) throws E {
        try {
            // Checked exceptions from the work are wrapped so they can pass through a plain
            // Function.
            return doGet(session -> {
                try {
                    return work.apply(session);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }
        catch (RuntimeException e) {
            // Any RuntimeException that has a cause is replaced by that cause, so a wrapped
            // IOException comes out as the IOException; a RuntimeException thrown by the work
            // itself was wrapped too and comes out as the original.
            if ( e.getCause()!=null )
                throw (E) e.getCause();
            throw e;
        }
    }

    /**
     * Either joins the caller's active transaction or runs the work in a new one that it commits
     * on success.
     */
    public static <R> R doWork(Function<Session,R> work) {
        Pair<Session,Boolean> pair = getSession();
        Session session = pair.getA();
        boolean isSessionNew = pair.getB();
        try {
            if ( session.getTransaction().isActive() ) { //caller already has an active transaction,
                // so the work joins it instead of opening another one
                return work.apply(session);
            }
            // Begin, work and commit share one try block, so a failure in commit also triggers the
            // rollback.
            try {
                session.beginTransaction();
                R r = work.apply(session);
                session.getTransaction().commit();
                return r;
            } catch (Throwable e) {
                // Catches Throwable, so errors as well as exceptions roll back the transaction
                // before they are rethrown.
                logger.warn("Exception in transaction: " + e);
                logger.trace("Exception in transaction: " + e, e);
                try {
                    // A failed rollback is only logged, so the original exception is the one the
                    // caller sees.
                    session.getTransaction().rollback();
                } catch (Exception e2) {
                    logger.error("failed to perform rollback in exception handler", e2);
                }
                throw e;
            }
        }
        finally {
            // The session is closed after commit or rollback, never with a transaction still open
            // from this call.
            if ( isSessionNew && !closeThreadSessionExternally.get() )
                HibernateUtil.closeThreadSession();
        }
    }
    public static void doWork(Consumer<Session> work) {
        doWork(session-> {
            work.accept(session);
            return null;
        });
    }

    public static void doWorkNoReferentialIntegrity(Consumer<Session> work) {
        doWorkNoReferentialIntegrity(session-> {
            work.accept(session);
            return null;
        });
    }

    /**
     * The integrity toggling runs inside the transaction that doWork opens or joins.
     */
    public static void doWorkNoReferentialIntegrity(Function<Session,Object> work) {
        doWork(wrapNoReferentialIntegrityWork(work));
    }

    /**
     * Same wrapping and unwrapping as doGetExc, but around doWork, so the rollback happens before
     * the checked exception is rethrown.
     */
    public static <E extends Throwable,R> R doWorkExc(Throwing.Specific.Function<Session,R,E> work) throws E {
        try {
            return doWork(session -> {
                try {
                    return work.apply(session);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }
        catch (RuntimeException e) {
            if ( e.getCause()!=null )
                throw (E) e.getCause();
            throw e;
        }
    }
    public static <E extends Throwable> void doWorkExc(Throwing.Specific.Consumer<Session,E> work) throws E {
        try {
            doWork(session -> {
                try {
                    work.accept(session);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }
        catch (RuntimeException e) {
            if ( e.getCause()!=null )
                throw (E) e.getCause();
            throw e;
        }
    }

    /**
     * Executes work inside a newly created Session,
     * unlike normal session handling methods,
     * the newly creating Session is NOT placed into the Thread
     * local map
     */
    public static <R> R doWorkOffTransaction(Function<Session,R> work) {
        logger.debug("Starting off-transaction work");
        long start = System.currentTimeMillis();
        Session session = null;
        R r;
        try {
            // This session is never bound to the thread, so it does not see or disturb a
            // transaction that the calling thread has open.
            session = getNewSession();
            try {
                session.beginTransaction();
                r = work.apply(session);
                session.getTransaction().commit();
            } catch (Throwable e) {
                logger.warn("Exception in transaction: " + e);
                logger.trace("Exception in transaction: " + e, e);
                try {
                    session.getTransaction().rollback();
                } catch (Exception e2) {
                    logger.error("failed to perform rollback in exception handler", e2);
                }
                throw e;
            }
        }
        finally {
            // Closed in every case, since no one else holds this session.
            HibernateUtil.closeSession( session );
        }
        // Reached only on success, so failed work logs no completion time.
        logger.debug("Completed off-transaction work in {} ms", System.currentTimeMillis()-start);
        return r;
    }
    public static void doWorkOffTransaction(Consumer<Session> work) {
        doWorkOffTransaction(session-> {
            work.accept(session);
            return null;
        });
    }

    public static void doWorkOffTransactionNoReferentialIntegrity(Consumer<Session> work) {
        doWorkOffTransactionNoReferentialIntegrity(session-> {
            work.accept(session);
            return null;
        });
    }

    public static void doWorkOffTransactionNoReferentialIntegrity(Function<Session,Object> work) {
        doWorkOffTransaction(wrapNoReferentialIntegrityWork(work));
    }

    /**
     * Assumes a session WITHOUT a transaction active,
     * begins a transaction for the work and always rolls it back afterwards.
     *
     * Only suitable for transient work not involving persisting
     */
    private static <R> R doWorkTransient(Function<Session,R> work) {
        // Rolls back in every case, so any changes the work makes are never committed.
        Pair<Session,Boolean> pair = getSession();
        Session session = pair.getA();
        boolean isSessionNew = pair.getB();
        try {
            // Checked before beginning, so transient work cannot roll back a transaction that its
            // caller owns.
            if ( session.getTransaction().isActive() )
                throw new IllegalStateException("Unsupported transient work using Session with active transaction");
            session.beginTransaction();
            try {
                return work.apply(session);

            }
            catch (Throwable e) {
                logger.warn("Exception in transient transaction: " + e);
                logger.trace("Exception in transient transaction: " + e, e);
                throw e;
            }
            finally {
                //for dry running ONLY
                try {
                    // Runs after success and after failure alike; a rollback failure is logged and
                    // does not replace the work's result or exception.
                    session.getTransaction().rollback();
                } catch (Exception e2) {
                    logger.error("failed to perform rollback of transient work", e2);
                }
            }
        }
        finally {
            if ( isSessionNew && !closeThreadSessionExternally.get() )
                HibernateUtil.closeThreadSession();
        }
    }
    private static void doWorkTransient(Consumer<Session> work) {
        doWorkTransient(session-> {
            work.accept(session);
            return null;
        });
    }

    public static <E extends Throwable,R> R doWorkTransientExc(Throwing.Specific.Function<Session,R,E> work) throws E {
        try {
            return doWorkTransient(session -> {
                try {
                    return work.apply(session);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }
        catch (RuntimeException e) {
            if ( e.getCause()!=null )
                throw (E) e.getCause();
            throw e;
        }
    }

    private static <E extends Throwable> void doWorkTransientExc(Throwing.Specific.Consumer<Session,E> work) throws E {
        try {
            doWorkTransient(session -> {
                try {
                    work.accept(session);
                }
                catch (Throwable e) {
                    throw new RuntimeException(e);
                }
            });
        }
        catch (RuntimeException e) {
            if ( e.getCause()!=null )
                throw (E) e.getCause();
            throw e;
        }
    }
    private static Function<Session,Object> wrapNoReferentialIntegrityWork( Function<Session,Object> work) {
        return session -> {
            try {
                // The finally block turns checks back on even when the work throws, so a shared
                // session does not keep integrity checks off.
                int r = session.createSQLQuery("SET REFERENTIAL_INTEGRITY FALSE").executeUpdate();
                logger.debug("SET REFERENTIAL_INTEGRITY FALSE: result {}", r);
                return work.apply(session);
            }
            finally {
                //leave checks on by default
                int r = session.createSQLQuery("SET REFERENTIAL_INTEGRITY TRUE").executeUpdate();
                // Both SET statements run on the same session as the work, inside its transaction.
                logger.debug("SET REFERENTIAL_INTEGRITY TRUE: result {}", r);
            }
        };
    }
}
