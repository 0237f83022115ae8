/*
 * Records batch and node statistics as StatsBatch rows, and also client-session and per-document
 * session data, through Hibernate sessions that the caller mostly supplies. Two static flags, set
 * by initialize, decide whether batch audit info is kept and whether per-document pre-session data
 * is loaded and passed on. These flags are shared by every caller in the JVM. Most inserts clone
 * the latest StatsBatch row for a batch or node, taken as the one with the highest id, and then
 * overwrite the reason, dates, user, session, node and version. Saving a CLOSE record, or a
 * release whose process has no current step, chains into insertStatsBatchRecordForFinish, so a
 * FINISHED row follows in the same session.
 */
package scanserver.stats;

import com.miriria.tc.model.object.BatchEnums;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.hibernate.Session;
import org.hibernate.exception.ConstraintViolationException;
import org.hibernate.type.IntegerType;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;
import org.hibernate.type.TimestampType;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.SingleConnectionDataSource;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.WNode;
import scanclient.model.auth.User;
import scanclient.model.stats.StatsConst;

import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.StepImpl;
import daltetec.util.SafeMethods;

import scanserver.model.StatsBatch;
import scanserver.model.StatsBatchPreSessionData;
import scanserver.model.StatsBatchSession;
import scanserver.model.StatsClientSession;
import scanserver.model.StatsNodeSession;
import scanserver.model.UserSession;
import scanserver.util.hibernate.HibernateUtil;

/**
 * Class containing details of
 * statistics gathering for the StatsBatch and StatsNodeSession entities.
 *
 */
public class StatsDelegate {
    private static Logger logger = LogManager.getLogger(StatsDelegate.class);

    /**
     * Stays true until initialize changes it; when false, saveStatsBatchRecord passes no
     * pre-session data and loadStatsNodePreSessionData returns null.
     */
    private static boolean statsDocumentsEnabled = true;
    /**
     * Stays false until initialize changes it; while false, saveStatsBatchRecord clears the
     * batch's audit info before copying its stats.
     */
    private static boolean batchAuditEnabled = false;

    /**
     * Overwrites both static flags for every later call in the JVM; note that the audit flag comes
     * first and the documents flag second.
     */
    public static void initialize(boolean batchAuditEnabled, boolean statsDocumentEnabled) {
        StatsDelegate.batchAuditEnabled = batchAuditEnabled;
        StatsDelegate.statsDocumentsEnabled = statsDocumentEnabled;
    }

    public static boolean isStatsDocumentsEnabled() {
        return statsDocumentsEnabled;
    }

    /**
     * Persists a StatsClientSession built from the user session, using the current thread's
     * Hibernate session. On a constraint violation it rolls back the thread transaction, deletes
     * any existing row with that sessionId in a separate session, and rethrows. The caller
     * therefore still sees the failure, but a later retry can insert the row again.
     */
    public static void recordClientSession(UserSession us) {
        Session hs = HibernateUtil.getThreadSession();
        StatsClientSession scs = new StatsClientSession(us);
        try {
            hs.save(scs);
        } catch (ConstraintViolationException ex) {

            //We normally assume that constraint is the unique index on sessionId.
            logger.debug(String.format("StatsClientSession already exists for user session with sessionId=%s",
                                       us.getSessionId()));
            // The thread transaction is rolled back before the delete, which runs in its own
            // session and commits on its own.
            SafeMethods.rollback(hs.getTransaction());
            deleteStatsClientSession(us.getSessionId());
            throw ex;
        }
    }

    /**
     * Opens a fresh session with its own transaction, so the delete commits independently of the
     * caller's rolled-back transaction. Errors are logged and rolled back rather than thrown, so
     * recordClientSession still rethrows its original exception; the session is closed in every
     * case.
     */
    private static void deleteStatsClientSession(String sessionId) {
        Session hbSession = HibernateUtil.getSession();
        try {
            hbSession.beginTransaction();
            int rc = hbSession.createSQLQuery("delete from StatsClientSessions where sessionId = :sessionId")
                    .setParameter("sessionId", sessionId, StringType.INSTANCE)
                    .executeUpdate();
            // Only a single deleted row is logged; when no row matches, nothing is logged.
            if (rc == 1) {
                logger.debug(String.format("Deleted StatsClientSession with sessionId=%s", sessionId));
            }
            hbSession.getTransaction().commit();
        } catch (Exception ex) {
            logger.error(String.format("Error in deleteStatsClientSession, sessionId=%s", sessionId), ex);
            SafeMethods.rollback(hbSession.getTransaction());
        } finally {
            HibernateUtil.closeSession(hbSession);
        }
    }

    /**
     * Returns the StatsBatch row with the highest id for the batch, whichever node it belongs to,
     * or null if the batch has no rows.
     */
    private static StatsBatch getLatestRecordForBatch(Session session, long batchId) {

        StatsBatch sb = (StatsBatch) session.createQuery(
                "from StatsBatch sbOuter "
                        + "where sbOuter.id=(select max(sbInner.id) from StatsBatch sbInner "
                        + "   where sbInner.batchId = :bid)")
                .setParameter("bid", batchId, LongType.INSTANCE)
                .uniqueResult();
        return sb;
    }

    /**
     * Like getLatestRecordForBatch, but limited to rows whose nodeId is either the given node or
     * the batch itself, so the latest whole-batch row is returned when the node has no newer row
     * of its own. Example: for batch 10 and node 42, where only rows for nodes 10 and 57 exist,
     * the newest row for node 10 is returned.
     */
    private static StatsBatch getLatestRecordForNode(Session session, long batchId, long nodeId) {
        StatsBatch sb = (StatsBatch) session.createQuery(
                "from StatsBatch sbOuter "
                        + "where sbOuter.id=(select max(sbInner.id) from StatsBatch sbInner "
                        + "   where sbInner.batchId = :bid and "
                        + "         sbInner.nodeId in (:nid, :bid))")
                .setParameter("bid", batchId, LongType.INSTANCE)
                .setParameter("nid", nodeId, LongType.INSTANCE)
                .uniqueResult();
        return sb;
    }

    /**
     * Sets the latest StatsBatch record of the node from the locked (PROCESSING) mode
     * back to READY, taking the queue from the process's current step.
     *
     * @param nodeId
     */
    public static void setBatchStatsRecordFromLOCKEDModeToREADY(Session session, long nodeId) {
        // Only a PROCESSING row that carries the node's highest version is changed. The
        // max(version) subquery ignores queueMode, so if the highest-version row is already READY,
        // nothing is updated. The queue becomes the name of the step that the node's WFProcesses
        // row currently points to, or null when the node has no process row.
        session.createSQLQuery("update StatsBatch "
                + "  set queueMode = :modeReady, "
                + "      queue = (select cs.name "
                + "                 from WFProcesses p join WFSteps cs on p.currentStepId = cs.id "
                + "                where p.nodeId = :nodeId), "
                + "      endDate = :endDate "
                + "where nodeId = :nodeId and queueMode = :modeLocked  "
                + " and version = (select max(version) from StatsBatch where nodeId = :nodeId)")
                .setParameter("nodeId", nodeId, LongType.INSTANCE)
                .setParameter("modeReady", com.miriria.workflow.Process.StepState.READY.name(), StringType.INSTANCE)
                .setParameter("modeLocked", com.miriria.workflow.Process.StepState.PROCESSING.name(),
                              StringType.INSTANCE)
                .setParameter("endDate", new Date(), TimestampType.INSTANCE)
                .executeUpdate();
    }

    /**
     * Builds a StatsBatchSession for a deleted node but does not save it. Each document from
     * getDocuments gets a StatsNodeSession constructed with batchSession and flagged as deleted,
     * and the loop keeps no reference to it.
     */
    public static StatsBatchSession createStatsBatchSessionForDeletedNode(Session session, WNode workNode) {
        StatsBatchSession batchSession = new StatsBatchSession();
        // The node's stored page count is recorded as pages taken away: negative pages added.
        int pageCount = ((Number) session
                .createSQLQuery("select pageCount from Nodes where id = :nodeId")
                .addScalar("pageCount", IntegerType.INSTANCE)
                .setParameter("nodeId", workNode.getId(), LongType.INSTANCE)
                .uniqueResult())
                .intValue();
        // Example: a node stored with pageCount 12 gives pagesAdded -12. A node id absent from
        // Nodes makes the unboxing above throw a NullPointerException.
        batchSession.setPagesAdded(-pageCount);

        for (Document doc : workNode.getDocuments()) {
            StatsNodeSession sns = new StatsNodeSession(doc, batchSession);
            // Child counts are zeroed explicitly, so the deletion record carries only the
            // nodeDeleted flag and no additions or removals.
            sns.setChildrenAdded(0);
            sns.setChildrenDeleted(0);
            sns.setNodeDeleted(true);
        }

        logger.debug("Created StatsBatchSession for node id={}, docCount={}, pagesAdded={}",
                     workNode.getId(), batchSession.getNodeStats().size(), batchSession.getPagesAdded());
        return batchSession;
    }

    /**
     * Builds and saves a new StatsBatch from the saved node's current state and returns the id
     * generated by the save. When auditing is off, audit info is cleared on the Batch object taken
     * from the node, so that object itself is changed, not just the stats row.
     */
    public static long saveStatsBatchRecord(
            Session hbSession,
            User user,
            String sessionId,
            WNode savedWorkNode,
            String queue,
            String mode,
            String reason,
            Date startDate,
            StatsBatchPreSessionData snpsData,
            com.miriria.workflow.Process proc) {

        Batch batch = savedWorkNode.getBatch();
        if (!batchAuditEnabled) {
            batch.clearAuditInfo();
        }

        StatsBatch sb = new StatsBatch();
        sb.setReason(reason);
        // Pre-session document data reaches updateStats only while document stats are enabled;
        // otherwise null is passed.
        sb.updateStats(
                batch,
                savedWorkNode,
                startDate,
                isStatsDocumentsEnabled() ? snpsData : null);
        // A missing user is stored as user id 0, the same value used by the finish and release
        // records.
        sb.setUserId(user != null ? user.getId() : 0);
        sb.setSessionId(sessionId);
        sb.setMode(mode);
        // Example: mode LOCKED is stored as READY; any other mode, including null, is stored
        // unchanged.
        if (BatchEnums.Mode.LOCKED.name().equals(sb.getMode())) {
            sb.setMode(BatchEnums.Mode.READY.name());
        }
        sb.setQueue(queue);
        // This saved row is also the one cloned for the FINISHED record below, so the finish row
        // inherits its counts and version.
        hbSession.save(sb);

        // If the process has no current step left and the batch was closed, also record the finish
        if (proc != null && proc.getCurrentStep() == null && StatsConst.StatsBatchReason.CLOSE.name().equals(reason)) {
            insertStatsBatchRecordForFinish(hbSession, user, sessionId, (ProcessImpl) proc, sb, null);
        }
        return sb.getId();
    }

    /**
     * The process passed in has already moved on, so its licensed-action rows were written under
     * the version one below its current version. The update has no filter on statsBatchId, so rows
     * already linked to another StatsBatch are relinked as well.
     */
    public static void associateLicensedActionStatsWithStatsBatchEntry(
            Session hSession, long statsBatchId, com.miriria.workflow.Process movedOnProcess) {
        // Link the StatsLicensedActions records created with the previous process version
        // to the given StatsBatch record.
        ProcessImpl procImpl = (ProcessImpl) movedOnProcess;
        String sql = "update StatsLicensedActions"
                + " set statsBatchId = ?"
                + " where processId = ? and processVersion = ?";
        // Example: a process at version 5 links all its rows with processVersion 4 to the given
        // statsBatchId; the parameters are bound by position.
        int updateCount = hSession.createSQLQuery(sql)
                .setParameter(1, statsBatchId)
                .setParameter(2, procImpl.getId())
                .setParameter(3, procImpl.getVersion() - 1)
                .executeUpdate();
        logger.debug("Updated {} StatsLicensedAction records with processId={}, processVersion={},"
                             + " associated with StatsBatch record with id={}",
                     updateCount, procImpl.getId(), procImpl.getVersion() - 1, statsBatchId);
    }

    /**
     * When batchId equals nodeId, the whole batch is being deleted and any row of the batch may be
     * copied; otherwise only rows of the node itself or of the whole batch are candidates. If no
     * earlier row exists, nothing is written. The step and mode override the copied values only
     * when they are non-null, and a null reason is stored as an empty string.
     */
    public static void insertStatsBatchRecordForDeletion(
            Session hSession,
            long batchId,
            long nodeId,
            String nodeUuid,
            long userId,
            String sessionid,
            StatsConst.StatsBatchReason reason,
            Date startDate,
            StepImpl step,
            BatchEnums.Mode mode,
            Optional<StatsBatchSession> maybeStatsBatchSession) {

        // Create a new StatsBatch record by copying the latest record for the batch
        // (or for the node) and marking it as deleted.
        StatsBatch lastSb = null;
        if (batchId == nodeId) {
            lastSb = getLatestRecordForBatch(hSession, batchId);
        } else {
            lastSb = getLatestRecordForNode(hSession, batchId, nodeId);
        }

        if (lastSb == null) {
            // nothing to report
            return;
        }

        StatsBatch sb = (StatsBatch) lastSb.clone();
        if (lastSb.getNodeId() != nodeId) {
            // The latest record belongs to another node, so its counts don't apply here.
            sb.setFldCount(-1);
            sb.setDocCount(-1);
            sb.setPageCount(-1);
            sb.setIndexedBatchCount(-1);
            sb.setIndexedFldCount(-1);
            sb.setIndexedDocCount(-1);
        }

        // An empty Optional clears the session copied from the earlier row, so the clone never
        // keeps that row's StatsBatchSession.
        sb.setStatsBatchSession(maybeStatsBatchSession.orElse(null));
        sb.setDeleted(true);
        sb.setReason(reason == null ? "" : reason.name());
        sb.setStartDate(startDate);
        sb.setEndDate(new Date());
        sb.setUserId(userId);
        sb.setSessionId(sessionid);

        // If the previous StatsBatch is for the whole batch, then version needs incrementing
        // Else it is for a child node , so the batch version is zero.
        if (batchId == nodeId && lastSb.getNodeId() == batchId) {
            // Example: deleting batch 10 whose latest row is its own version-3 row stores version
            // 4; if that latest row is for child node 42, version 0 is stored instead.
            sb.setVersion(sb.getVersion() + 1);
        } else {
            sb.setVersion(0);
        }

        // Reset so that the deletion row is not tied to the release run of the row it was copied
        // from.
        sb.setBatchReleaseRunId(0L);
        // Node id and uuid are overwritten because the clone may come from the whole-batch row.
        sb.setNodeId(nodeId);
        sb.setNodeUuid(nodeUuid);

        // Without a step or mode, the copied row's queue and mode are kept.
        if (step != null) {
            sb.setQueue(step.getName());
        }
        if (mode != null) {
            sb.setMode(mode.name());
        }
        hSession.save(sb);
    }

    /**
     * Writes an EXPORT row with mode READY, user 0 and the given release run id. When the process
     * has no current step left, it then also writes a FINISHED row.
     */
    public static void insertStatsBatchRecordAfterRelease(
            Session hSession,
            Batch batch,
            WNode workNode,
            Timestamp startDate,
            String sessionid,
            long batchReleaseRunId,
            String queue,
            ProcessImpl proc) {

        // When the released node is the batch itself, the latest whole-batch record is copied
        // with an incremented version; otherwise a fresh record is built from the batch.
        long batchId = batch.getId();
        long nodeId = workNode.getId();

        StatsBatch lastSb = null;
        if (batchId == nodeId) {
            lastSb = getLatestRecordForBatch(hSession, batchId);
            if (lastSb != null && lastSb.getNodeId() != batchId) {
                // The latest record is for a child node, so it is not reused.
                lastSb = null;
            }
        }

        StatsBatch sb = null;
        if (lastSb == null) {
            sb = new StatsBatch();
            // Unlike in saveStatsBatchRecord, updateStats gets null pre-session data here.
            sb.updateStats(batch, workNode, startDate, null);
        } else {
            sb = (StatsBatch) lastSb.clone();
            // Clearing the session keeps the copied row's StatsBatchSession from being attached to
            // this new row as well.
            sb.setStatsBatchSession(null);
            Date d = new Date();
            sb.setStartDate(startDate);
            sb.setEndDate(d);
            // Example: a latest batch row at version 7 gives version 8 here; the fresh path keeps
            // whatever version updateStats set.
            sb.setVersion(sb.getVersion() + 1);
            sb.setNodeId(nodeId);
            sb.setNodeUuid(workNode.getUuid());
        }

        sb.setMode(BatchEnums.Mode.READY.name());
        sb.setUserId(0);
        sb.setQueue(queue);
        sb.setSessionId(sessionid);
        sb.setReason(StatsConst.StatsBatchReason.EXPORT.name());
        sb.setBatchReleaseRunId(batchReleaseRunId);
        hSession.save(sb);

        // If the process has just completed this final step then also create a finish StatsBatch.
        if (proc != null && proc.getCurrentStep() == null) {
            // The export row just saved is cloned, and no user is passed, so the FINISHED row
            // keeps the export counts and version but gets user id 0.
            insertStatsBatchRecordForFinish(hSession, null, sessionid, proc, sb, null);
        }
    }

    /**
     * Picks its source in this order: the given close row, then a fresh build from the given node,
     * then a clone of the latest row for the process's node or its batch. Whatever the source, it
     * saves the row with reason FINISHED, no queue or mode, start and end both set to now, no
     * session and release run 0. proc is dereferenced in the closing log, so it must not be null
     * even when closeSB or node is given.
     */
    public static void insertStatsBatchRecordForFinish(
            Session hSession,
            User user,
            String sessionId,
            ProcessImpl proc,
            StatsBatch closeSB,
            WNode node) {
        StatsBatch sb = null;
        if (closeSB != null) {
            sb = (StatsBatch) closeSB.clone();
        } else if (node != null) {
            sb = new StatsBatch();
            // updateStats gets no start date or pre-session data here; the start date is set to
            // now further down anyway.
            sb.updateStats(node.getBatch(), node, null, null);
        } else {
            // Copy the latest StatsBatch record of the batch or of the process's node.
            StatsBatch lastSb = getLatestRecordForNode(hSession, proc.getBatchId(), proc.getNodeId());
            if (lastSb == null) {
                // No earlier record to copy from
                logger.warn("No existing StatsBatch records for batchId={}, nodeId={}."
                                    + " Cannot create FINISHED StatsBatch record.",
                            proc.getBatchId(),
                            proc.getNodeId());
                // Returns without saving anything; the warning is the only trace of the skipped
                // finish row.
                return;
            } else {
                sb = (StatsBatch) lastSb.clone();

                if (lastSb.getNodeId() != proc.getNodeId()) {
                    // The latest record belongs to another node, so its counts don't apply here.
                    sb.setFldCount(-1);
                    sb.setDocCount(-1);
                    sb.setPageCount(-1);
                    sb.setIndexedBatchCount(-1);
                    sb.setIndexedFldCount(-1);
                    sb.setIndexedDocCount(-1);

                    // Node id and uuid switch to the process's node, with the uuid read from
                    // Nodes; if Nodes has no such row, the uuid stays null.
                    sb.setNodeId(proc.getNodeId());
                    String nodeUuid = (String) hSession.createSQLQuery("select uuid from Nodes where id = :nodeId")
                            .setParameter("nodeId", proc.getNodeId(), LongType.INSTANCE)
                            .uniqueResult();
                    sb.setNodeUuid(nodeUuid);
                }
            }
        }

        sb.setReason(StatsConst.StatsBatchReason.FINISHED.name());
        sb.setQueue(null);
        sb.setMode(null);
        sb.setUserId(user != null ? user.getId() : 0);
        sb.setSessionId(sessionId);

        Date now = new Date();
        // Start and end share one timestamp, so a finish row always has zero duration.
        sb.setStartDate(now);
        sb.setEndDate(now);

        sb.setStatsBatchSession(null);
        sb.setBatchReleaseRunId(0L);
        hSession.save(sb);

        logger.debug("Inserted StatsBatch record with reason={} for nodeId={}, batchId={}, processId={}",
                     sb.getReason(), sb.getNodeId(), sb.getBatchId(), proc.getId());

    }

    /**
     * Returns null while document stats are off. Otherwise it runs one SQL query on the Hibernate
     * session's own JDBC connection and builds a StatsBatchPreSessionData with one NodeRec per
     * document uuid. Each NodeRec holds the document's ids, position, parent details, last invalid
     * field count and page uuids.
     */
    public static StatsBatchPreSessionData loadStatsNodePreSessionData(WNode workNode, final Session hSession) {
        if (!isStatsDocumentsEnabled()) {
            return null;
        }

        return hSession.doReturningWork(con -> {
            StatsBatchPreSessionData snps = new StatsBatchPreSessionData(workNode);
            Map<String, StatsBatchPreSessionData.NodeRec> nodeRecs = new HashMap<>();

            // Wraps the connection that Hibernate hands to doReturningWork, so JdbcTemplate runs
            // on the same connection and transaction as the session.
            JdbcTemplate jdbc = new JdbcTemplate(new SingleConnectionDataSource(con, false));
            // Selects the documents in the node's child folders, directly under the node,
            // or the node itself, with their pages and their last recorded invalid field count.
            String sql = "with documents as ( "
                    + "  select "
                    + "    case when dp.ntype = 'B' then dp.id else dp.pid end as batchId, "
                    + "    d.id as docId, d.uuid as docUuid, d.SortOrder as nodeIndex, "
                    + "    d.pid as parentNodeId, dp.uuid as parentNodeUuid, dp.ntype as parentNodeType, "
                    + "    d.indexClassId, d.formTypeId, dp.indexClassId as parentIndexClassId "
                    + "  from "
                    + "    Nodes d "
                    + "    inner join Nodes dp on d.pid = dp.id "
                    + "  where d.ntype = 'D' and dp.pid = ? "
                    + "  UNION ALL "
                    + "  select "
                    + "    case when dp.ntype = 'B' then dp.id else dp.pid end as batchId, "
                    + "    d.id as docId, d.uuid as docUuid, d.SortOrder as nodeIndex, "
                    + "    d.pid as parentNodeId, dp.uuid as parentNodeUuid, dp.ntype as parentNodeType, "
                    + "    d.indexClassId, d.formTypeId, dp.indexClassId as parentIndexClassId "
                    + "  from "
                    + "    Nodes d "
                    + "    inner join Nodes dp on d.pid = dp.id "
                    + "  where d.ntype = 'D' and dp.id = ? "
                    + "  UNION ALL "
                    + "  select "
                    + "    case when dp.ntype = 'B' then dp.id else dp.pid end as batchId, "
                    + "    d.id as docId, d.uuid as docUuid, d.SortOrder as nodeIndex, "
                    + "    d.pid as parentNodeId, dp.uuid as parentNodeUuid, dp.ntype as parentNodeType, "
                    + "    d.indexClassId, d.formTypeId, dp.indexClassId as parentIndexClassId "
                    + "  from "
                    + "    Nodes d "
                    + "    inner join Nodes dp on d.pid = dp.id "
                    + "  where d.ntype = 'D' and d.id = ? "
                    + "  ) "
                    + "  select distinct "
                    + "    d.*, "
                    + "    n.uuid as pageUuid, "
                    + "    last_value(sns.invalidFieldCount) OVER (PARTITION BY sns.nodeId ORDER BY sns.id RANGE BETWEEN "
                    + "            UNBOUNDED PRECEDING AND UNBOUNDED FOLLOWING) lastInvalidFieldCount "
                    + "  from "
                    + "    documents d "
                    + "    left outer join Nodes n on n.pid = d.docId "
                    + "    left outer join StatsNodeSessions sns on docId = sns.nodeId ";

            // The same node id fills all three placeholders: documents in child folders of the
            // node, documents directly under the node, and the node itself when it is a document.
            // The joins give one row per page and stats row. Because last_value spans the whole
            // partition, every stats row of a document carries the same value, the
            // invalidFieldCount of its highest-id stats row, so distinct leaves one row per page.
            jdbc.query(sql,
                       ps -> {
                           ps.setLong(1, workNode.getId());
                           ps.setLong(2, workNode.getId());
                           ps.setLong(3, workNode.getId());
                       },
                       (ResultSet rs) -> {

                           String docUuid = rs.getString("docUuid");
                           // Rows repeat once per page, so only the first row for a document fills
                           // its NodeRec; later rows only add pages.
                           StatsBatchPreSessionData.NodeRec rec = snps.getNodeRec(docUuid);
                           if (rec == null) {
                               rec = snps.addNodeRec(docUuid);
                               rec.id = rs.getLong("docId");
                               rec.parentId = rs.getLong("parentNodeId");
                               rec.index = rs.getInt("nodeIndex");
                               rec.parentUuid = rs.getString("parentNodeUuid");
                               // Columns are read by label; a SQL null here becomes 0 through
                               // getLong.
                               rec.indexClassId = rs.getLong("IndexClassID");
                               rec.formTypeId = rs.getLong("FormTypeID");
                               rec.parentIndexClassId = rs.getLong("parentIndexClassId");
                               rec.nodeType = Document.class.getSimpleName();
                               String nType = rs.getString("parentNodeType");
                               // F maps to Folder, B to Batch, and any other parent type to null;
                               // a null parent type throws a NullPointerException at the equals
                               // call.
                               rec.parentNodeType = nType.equals("F") ? Folder.class
                                       .getSimpleName() : (nType.equals("B") ? Batch.class.getSimpleName() : null);
                               // getInt returns 0 when the document has no StatsNodeSessions rows,
                               // because the outer join leaves the value null.
                               rec.invalidFieldCount = rs.getInt("lastInvalidFieldCount");
                           }

                           String pageUuid = rs.getString("pageUuid");
                           // A document with no pages still gets its NodeRec from the outer join;
                           // its null page uuid is skipped.
                           if (pageUuid != null) {
                               rec.pageUUIDs.add(pageUuid);
                           }

                       });
            return snps;
        });
    }
}
