/*
 * Keeps the batch transactions a client component opens, one per workflow process, in a map stored
 * in its HTTP session and keyed by process id. A client calls start for a job, then uploadFile any
 * number of times with the returned process id, then either saveAndCommit or rollback. Both of
 * these remove the entry, so a second commit or rollback of the same id fails with OTHER_ERROR.
 * Every rollback path rolls back the engine's data transaction and deletes the process row: an
 * explicit rollback, a failed commit, and rollbackAll at login or logout.
 */
package scanserver.clientapi;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import scanclient.model.Batch;
import scanclient.util.ObjUtils;

import daltetec.error.ScanAppErrorCode;
import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.UserSecurityContext;

import scanserver.ExceptionBuilder;
import scanserver.ScanAppException;
import scanserver.util.hibernate.HbHelpers;
import scanserver.util.hibernate.HibernateUtil;
import scanserver.workflow.WorkflowEngineImpl;

/**
 * Batch transactions of a client component: a new process of the job with a data transaction,
 * files uploaded into it, then the batch saved and committed (which ends the batch creation: the
 * process goes on to the workflow's next step) or everything rolled back.
 */
@Path("/transactions")
public class BatchTransactionResource {

    private static final Logger LOG = LogManager.getLogger(BatchTransactionResource.class);

    /** An open transaction of the session. */
    private static class Trx {
        /**
         * The engine and actor are kept with the process so the static rollback paths, which have
         * no resource instance, can still roll back through them.
         */
        final ProcessImpl process;
        final long jobId;
        final String actorId;
        final WorkflowEngineImpl engine;

        Trx(ProcessImpl process, long jobId, String actorId, WorkflowEngineImpl engine) {
            this.process = process;
            this.jobId = jobId;
            this.actorId = actorId;
            this.engine = engine;
        }
    }

    private final WorkflowEngineImpl engine;
    private final String actorId;

    BatchTransactionResource(WorkflowEngineImpl engine, String actorId) {
        this.engine = engine;
        this.actorId = actorId;
    }

    /**
     * Creates the session's map on first use. Being static synchronized, the check-and-set runs
     * under one class lock, so two concurrent requests can't each install a map and lose entries.
     * The map is a plain HashMap, so every caller locks on it while reading or changing it.
     */
    @SuppressWarnings("unchecked")
    private static synchronized Map<Long, Trx> transactions(HttpSession session) {
        Map<Long, Trx> map = (Map<Long, Trx>) session.getAttribute(ClientApi.ATTR_TRANSACTIONS);
        if (map == null) {
            map = new HashMap<>();
            session.setAttribute(ClientApi.ATTR_TRANSACTIONS, map);
        }
        return map;
    }

    private static Trx transaction(RestCallContext ctx, boolean remove) throws ScanAppException {
        // A processId that is not a number makes parseLong throw NumberFormatException rather than
        // the ScanAppException below.
        long processId = Long.parseLong(ctx.getParameter("processId"));
        Map<Long, Trx> map = transactions(ClientApi.session(ctx));
        Trx trx;
        synchronized (map) {
            // Commit and rollback remove the entry so the transaction ends once; upload only reads
            // it and leaves it open.
            trx = remove ? map.remove(processId) : map.get(processId);
        }
        if (trx == null) {
            throw new ExceptionBuilder().errorCode(ScanAppErrorCode.OTHER_ERROR)
                    .message("No open batch transaction for process " + processId).buildChecked();
        }
        return trx;
    }

    @POST
    @Path("job/{jobId}")
    @Consumes("*/*")
    public void start(RestCallContext ctx) throws Exception {
        long jobId = ctx.getParameterAsLong("jobId");
        HttpSession session = ClientApi.session(ctx);
        // The process is created under this API's actor, with a security context built from the
        // session's user and session id.
        ProcessImpl process = (ProcessImpl) engine.newProcess(actorId,
                new UserSecurityContext(ClientApi.sessionUser(ctx), session.getId(), true), jobId);
        Trx trx = new Trx(process, jobId, actorId, engine);
        // If the data transaction can't be opened, the new process is deleted and the error
        // rethrown, and nothing is put in the map.
        try {
            engine.startDataTransaction(actorId, process);
        } catch (RuntimeException ex) {
            discard(trx);
            throw ex;
        }
        // The entry is registered only after the data transaction is open, so every process id in
        // the map has one.
        Map<Long, Trx> map = transactions(session);
        synchronized (map) {
            map.put(process.getId(), trx);
        }
        LOG.debug("Started batch transaction {} of process {} for job {}", process.getTrxId(), process.getId(), jobId);
        // Answers the process re-read in its own Hibernate action, turned into a DTO and
        // serialized to XML; its id is what the later calls take as processId.
        ctx.setReturnObject(ObjUtils.objToXml(HibernateUtil.execHbAction(s -> HbHelpers.toDTO(s.get(ProcessImpl.class, process.getId())))));
    }

    /** Stores the request body as the file "name" of the transaction. */
    @POST
    @Path("{processId}/file")
    @Consumes("*/*")
    public void uploadFile(RestCallContext ctx) throws Exception {
        // The transaction stays open, so several files can go into it. Each is stored under the
        // process's batch id and the optional batchUuid parameter.
        Trx trx = transaction(ctx, false);
        engine.saveFileWithTransaction(trx.process, ctx.getParameterNotNull("name"), ctx.getRequest().getInputStream(),
                trx.process.getBatchId(), ctx.getParameter("batchUuid"), trx.jobId, null);
        ctx.setResponseStatus(204);
    }

    /** Saves the batch (XML in the body), commits, and moves it on to the next step; answers its id. */
    @POST
    @Path("{processId}/commit")
    @Consumes({"application/xml", "text/xml"})
    public void saveAndCommit(RestCallContext ctx) throws Exception {
        // The entry is removed before saving, so after this call the transaction is gone from the
        // session whether the commit succeeds or not.
        Trx trx = transaction(ctx, true);
        try {
            Batch batch = (Batch) ObjUtils.objFromXml(ctx.readPayloadAsString());
            engine.saveNode(trx.process, batch);
            // Finishing the actor's work on the process moves it on to the workflow's next step.
            engine.actorFinishedWithProcess(actorId, trx.process);
        } catch (Exception ex) {
            rollback(trx);
            throw ex;
        }
        LOG.info("Batch {} of job {} committed by process {}", trx.process.getBatchId(), trx.jobId, trx.process.getId());
        ctx.setReturnObject(trx.process.getBatchId());
    }

    @POST
    @Path("{processId}/rollback")
    @Consumes("*/*")
    public void rollback(RestCallContext ctx) throws Exception {
        // An unknown process id fails with OTHER_ERROR before anything is rolled back.
        rollback(transaction(ctx, true));
        ctx.setResponseStatus(204);
    }

    /** Rolls back every transaction the session left open (at logout). */
    static void rollbackAll(HttpSession session) {
        Map<Long, Trx> map = transactions(session);
        synchronized (map) {
            map.values().forEach(BatchTransactionResource::rollback);
            map.clear();
        }
    }

    /**
     * The process row is deleted in finally, so it goes even when the engine's rollback throws;
     * that exception still propagates.
     */
    private static void rollback(Trx trx) {
        try {
            trx.engine.rollbackDataTransaction(trx.actorId, trx.process);
        } finally {
            discard(trx);
        }
    }

    /** Removes the process, which has no batch yet. */
    private static void discard(Trx trx) {
        LOG.debug("Removing process {} of a rolled back batch transaction", trx.process.getId());
        // Reloads the process in its own Hibernate action and deletes it only if it still exists,
        // so discarding an already removed process does nothing.
        HibernateUtil.execHbAction(s -> {
            Object p = s.get(ProcessImpl.class, trx.process.getId());
            if (p != null) {
                s.delete(p);
            }
            return null;
        });
    }
}
