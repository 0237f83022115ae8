package daltetec.util;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Transaction;

/**
 * Clean-up calls for finally blocks: null-safe, and an exception they hit is logged, not thrown,
 * so that it cannot hide the one that is on its way.
 */
public class SafeMethods {

    private static final Logger LOG = LogManager.getLogger(SafeMethods.class);

    private SafeMethods() {
    }

    public static void close(AutoCloseable closeable) {
        if (closeable != null) {
            invoke(closeable::close);
        }
    }

    /**
     * Rolls back the transaction if it is still active.
     */
    public static void rollback(Transaction transaction) {
        if (transaction != null) {
            invoke(() -> {
                if (transaction.isActive()) {
                    transaction.rollback();
                }
            });
        }
    }

    public static void invoke(Throwing.Runnable action) {
        try {
            action.run();
        } catch (Throwable ex) {
            LOG.debug("Ignored error in clean-up", ex);
        }
    }
}
