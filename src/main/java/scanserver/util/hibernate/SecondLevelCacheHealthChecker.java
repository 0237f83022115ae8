package scanserver.util.hibernate;

import java.sql.Timestamp;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;

import daltetec.util.SafeMethods;

import scanserver.model.ComponentInstance;

/**
 * Compares each heartbeat read by plain SQL with the one obtained through the Hibernate session.
 * This detects ComponentInstance entries whose cached state lags behind the database.
 */
public class SecondLevelCacheHealthChecker {

    private static Logger logger = LogManager.getLogger(SecondLevelCacheHealthChecker.class);

    /**
     * Performs a check on rows of the table ComponentInstances. Checks whether the value of the column lastHeartbeat
     * of the row can be correctly read from the Second Level Cache. Will return true if all heartbeat values have been read
     * correctly and false if a missmatch has been found between the values read from the DB and the values read
     * from the Second Level Cache, using as comparison threshold the integer parameter passed to this method. This operation
     * essentially requires that heartbeat values cached in the ComponentInstances Hibernate cache are less than the
     * threshold parameter old.
     *
     * @param ownInstanceId The ID of the row in the ComponentInstances table to exclude from this process.
     * @param thresholdMs an amount in milliseconds that is going to be used to compare the lastHeartbeat values read from the
     * database and the second level cache. Recall that the cache values must be at most {@code thresholdMs}
     * milliseconds old.
     * @return true if the check was statisficatory for all rows in ComponentInstances dealt with, false otherwise.
     */
    @SuppressWarnings("unchecked")
    public static boolean check(long ownInstanceId, int thresholdMs) {
        boolean ok = true;
        Session hbSession = HibernateUtil.getSession();
        try {
            logger.trace("start check");
            hbSession.beginTransaction();
            // Native SQL reads the current database values directly. Only other core instances
            // that are UP and have a heartbeat are checked; the caller's own row is excluded.
            List res = hbSession.createSQLQuery("select id, lastHeartbeat from ComponentInstances "
                    + "where "
                    + "  compType = 'SVC-CORE' "
                    + "  and id != :ownId "
                    + "  and status = :stUP "
                    + "  and lastHeartbeat is not null")
                    .addScalar("id", LongType.INSTANCE)
                    .addScalar("lastHeartbeat", TimestampType.INSTANCE)
                    .setParameter("ownId", ownInstanceId)
                    .setParameter("stUP", "UP", StringType.INSTANCE)
                    .list();
            logger.trace("Found {} ComponentInstances in the DB", res.size());
            if (res.isEmpty()) {
                // We are the only core instance in this installation. This means this check must be considered
                // successfull
                return true;
            }
            for (int i = 0; i < res.size(); i++) {
                Object[] row = (Object[])res.get(i);
                Long id = (Long)row[0];
                Timestamp dbLastHeartbeat = (Timestamp)row[1];

                logger.trace("Read from DB ComponentInstance: id={}, lastHeartbeat={}", id, dbLastHeartbeat);
                // This is the value under test: the session resolves it through Hibernate's
                // caching rather than through the query above.
                ComponentInstance inst = hbSession.load(ComponentInstance.class, id);
                logger.trace("Loaded from Hibernate ComponentInstance: id={}, lastHeartbeat={}", inst.getId(), inst.getLastHeartbeat());
                
                long dbTs = dbLastHeartbeat.getTime();
                long hbTs = inst.getLastHeartbeat().getTime();
                logger.trace("ComponentInstance id={}, DB value={}, Hibernate value={}, diff={}, threshold={}", id, dbTs, hbTs, dbTs - hbTs, thresholdMs);
                // The check is one-sided. A Hibernate value older than the database value by more
                // than thresholdMs fails, while an equal or newer one passes. With DB 10000,
                // threshold 5000 and Hibernate 4000, the check fails since 4000 < 5000; Hibernate
                // 6000 passes.
                if (hbTs < dbTs - thresholdMs) {
                    logger.warn("Mismatch detected on heartbeat timestamps for {}: DB value={}, Hibernate value={}, diff={}, threshold={}",
                            inst.detailsString(), dbTs, hbTs, dbTs - hbTs, thresholdMs);
                    // Checking continues over the remaining rows so every mismatch gets logged.
                    ok = false;
                }
            }
            if (ok) {
                logger.debug("Second level cache health check was successfull");
            } else {
                logger.error("An error was found in the second level cache. Please check your configuration.");
            }
            return ok;
        } catch (Exception ex) {
            // Any failure during the check, such as a missing row or heartbeat, counts as an
            // unhealthy cache.
            logger.error("Error while performing second level check health check", ex);
            return false;
        } finally {
            // Runs on every exit, including the early return; the transaction only reads, so it is
            // rolled back and never committed.
            SafeMethods.rollback(hbSession.getTransaction());
            HibernateUtil.closeSession(hbSession);
        }
    }
}
