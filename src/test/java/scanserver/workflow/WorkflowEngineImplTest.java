/*
 * Exercises WorkflowEngineImpl end to end against a PostgreSQL database whose schema TestDatabases
 * builds once for the class. Each test gets a new engine over its own empty file store. Tests save
 * a job with a workflow, made either by WorkflowUtils or by raw SQL inserts, and start processes.
 * They move the processes through steps with actor calls and check both the returned ProcessImpl
 * and the database rows, read through the SQL helpers at the end. Data transactions are checked
 * through the store: files are staged in a transaction folder, moved into the batch folder on
 * commit, and removed on rollback or on a broken upload. FailingActor drives the error path from
 * its own thread.
 */
package scanserver.workflow;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miriria.workflow.DataAccessException;
import com.miriria.workflow.InvokableActor;
import com.miriria.workflow.Process;
import com.miriria.workflow.Process.StepState;
import com.miriria.workflow.WorkflowEngine;
import com.miriria.workflow.WorkflowException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.hibernate.Session;
import org.hibernate.StaleObjectStateException;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Job;
import scanclient.model.Page;

import daltetec.model.workflow.ProcessImpl;
import daltetec.model.workflow.SubprocessImpl;
import daltetec.model.workflow.SystemSecurityContext;
import daltetec.model.workflow.WorkflowImpl;
import daltetec.model.workflow.WorkflowUtils;

import scanserver.TestDatabases;
import scanserver.util.hibernate.HibernateUtil;

/**
 * The workflow engine on a fresh PostgreSQL database whose schema comes from the mappings.
 */
class WorkflowEngineImplTest {

    /** The process id keeps builds of this test in several worktrees apart. */
    private static final String DB = "t_workflow_engineimpl_" + ProcessHandle.current().pid();
    /**
     * Activities offered by the registered test actors; in forkJoinWorkflow these three are named
     * by the Scan, Export and Doc steps.
     */
    private static final String ACT_CREATE = "com.miriria.batch.create";
    private static final String ACT_RELEASE = "com.miriria.release";
    private static final String ACT_DOC = "test.document";

    /**
     * Shared by the whole class for the database configuration, while storeDir is new for each
     * test, so each engine starts on an empty store whose entries the tests count.
     */
    @TempDir
    static Path confDir;
    @TempDir
    Path storeDir;

    /**
     * Created before and shut down after each test.
     */
    private WorkflowEngineImpl engine;

    @BeforeAll
    static void createDatabase() throws Exception {
        TestDatabases.createWithSchema(DB, confDir);
    }

    @AfterAll
    static void dropDatabase() throws Exception {
        HibernateUtil.shutdown();
        TestDatabases.drop(DB);
    }

    @BeforeEach
    void startEngine() {
        engine = new WorkflowEngineImpl(storeDir.toFile(), 0);
        // "scan" and "release" are the actor ids the tests pass to the engine calls below.
        engine.registerActorIntern(TestDatabases.actor(ACT_CREATE), "scan", "scan");
        engine.registerActorIntern(TestDatabases.actor(ACT_RELEASE), "release", "release");
    }

    @AfterEach
    void stopEngine() {
        engine.shutdown();
    }

    @Test
    void newBatchFilesAreStagedAndCommittedIntoTheBatchFolder() throws Exception {
        Job job = saveJob(WorkflowUtils.createWorkflow_ScanExport());
        // A new process starts at the workflow's first step, already PROCESSING.
        ProcessImpl proc = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        assertEquals("Scan", proc.getStepCurrent().getName());
        assertEquals(StepState.PROCESSING, proc.getStepState());

        // Opens a transaction whose id gives the staging folder that trxDir returns; files stay
        // there until the transaction is committed.
        engine.startDataTransaction("scan", proc);
        File trxDir = engine.trxDir(proc.getTrxId());
        byte[] image = "page one".getBytes(StandardCharsets.UTF_8);
        Batch batch = newBatch(job, 1, 1);
        // The batch has no id yet, so 0 is passed where the second transaction below passes the
        // existing batch id.
        engine.saveFileWithTransaction(proc, "p0-0.tif", new ByteArrayInputStream(image), 0, batch.getUuid(), job.getId(), null);
        engine.saveNode(proc, batch);
        assertTrue(new File(trxDir, "p0-0.tif").exists());
        // The batch gets an id only when the step finishes.
        assertEquals(0, proc.getBatchId());

        // Finishing the step commits the open transaction: the staging folder goes, its file moves
        // into the batch folder, and the process advances to Export, READY, with no actor and
        // transaction id 0.
        engine.actorFinishedWithProcess("scan", proc);

        File batchDir = engine.batchDir(proc.getBatchId());
        assertFalse(trxDir.exists());
        assertEquals(Set.of("p0-0.tif"), Set.of(batchDir.list()));
        assertArrayEquals(image, Files.readAllBytes(new File(batchDir, "p0-0.tif").toPath()));
        // The process's node is the batch itself.
        assertEquals(proc.getBatchId(), proc.getNodeId());
        // Counts page nodes whose parent is a direct child of the batch; newBatch(job, 1, 1) gives
        // one document with one page, so 1.
        assertEquals(1L, count("select count(*) from Nodes where ntype = 'P' and pid in "
                + "(select id from Nodes where pid = " + proc.getBatchId() + ")"));
        assertEquals("Export", proc.getStepCurrent().getName());
        assertEquals(StepState.READY, proc.getStepState());
        assertEquals(0, proc.getTrxId());
        assertNull(proc.getAssignedActor());

        // A second data transaction on the existing batch moves its file in and applies a deletion.
        engine.actorStartingWithProcess("release", SystemSecurityContext.INSTANCE, proc);
        engine.startDataTransaction("release", proc);
        engine.saveFileWithTransaction(proc, "extra.txt", new ByteArrayInputStream(image), proc.getBatchId(), batch.getUuid(), job.getId(), null);
        // The deletion is recorded in the transaction and applied at commit, leaving only
        // extra.txt in the batch folder.
        engine.deleteFile("release", proc, engine.getNode("release", proc), "p0-0.tif");
        // Read before the commit so the staging folder can still be checked afterwards.
        long trxId = proc.getTrxId();
        engine.commitDataTransaction("release", proc);
        assertEquals(Set.of("extra.txt"), Set.of(batchDir.list()));
        assertFalse(engine.trxDir(trxId).exists());
    }

    @Test
    void rolledBackDataTransactionLeavesNothing() throws Exception {
        Job job = saveJob(WorkflowUtils.createWorkflow_ScanExport());
        ProcessImpl proc = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        engine.startDataTransaction("scan", proc);
        engine.saveFileWithTransaction(proc, "p.tif", new ByteArrayInputStream(new byte[]{1, 2}), 0, "uuid", job.getId(), "abc");
        engine.saveNode(proc, newBatch(job, 1, 1));
        // While the transaction is open, the store holds one entry.
        assertEquals(1, storeDir.toFile().list().length);

        engine.rollbackDataTransaction("scan", proc);

        assertEquals(0, storeDir.toFile().list().length);
        // After rollback there is no open transaction, so a further save is refused.
        assertEquals(0, proc.getTrxId());
        assertThrows(WorkflowException.class, () -> engine.saveFileWithTransaction(proc, "q.tif",
                new ByteArrayInputStream(new byte[]{1}), 0, "uuid", job.getId(), null));
    }

    @Test
    void fileWhoseUploadBreaksOffIsNotKept() throws Exception {
        Job job = saveJob(WorkflowUtils.createWorkflow_ScanExport());
        ProcessImpl proc = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        engine.startDataTransaction("scan", proc);
        // Gives three bytes and then throws, as an upload cut off midway would.
        InputStream broken = new SequenceInputStream(new ByteArrayInputStream(new byte[]{1, 2, 3}), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("connection reset");
            }
        });

        // The IOException comes out as DataAccessException, and the partly written file must not
        // stay in the staging folder.
        assertThrows(DataAccessException.class,
                () -> engine.saveFileWithTransaction(proc, "p.tif", broken, 0, "uuid", job.getId(), null));
        assertFalse(new File(engine.trxDir(proc.getTrxId()), "p.tif").exists());
        // Closes the transaction the failed upload left open.
        engine.rollbackDataTransaction("scan", proc);
    }

    @Test
    void processGoesFromStepToStepAsActorsFinishOrFail() throws Exception {
        Job job = saveJob(WorkflowUtils.createWorkflow_ScanExport());
        ProcessImpl done = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        // Only an actor offering the step's activity may take the process.
        assertThrows(WorkflowException.class,
                () -> engine.actorStartingWithProcess("release", SystemSecurityContext.INSTANCE, done));
        // Scan is finished, so the process moves on to Export.
        engine.actorFinishedWithProcess("scan", done);

        // Picks this process out of up to 100 entries in the release actor's queue.
        ProcessImpl atExport = (ProcessImpl) engine.getProcesses("release", 100).stream()
                .filter(p -> p.getId() == done.getId()).findFirst().orElseThrow();
        assertThrows(WorkflowException.class,
                () -> engine.actorResumingWithProcess("release", SystemSecurityContext.INSTANCE, atExport));
        engine.actorStartingWithProcess("release", SystemSecurityContext.INSTANCE, atExport);
        assertEquals(StepState.PROCESSING, atExport.getStepState());
        engine.actorFinishedWithProcess("release", atExport);
        // After the last step the process has no current step or state, with one completed-step
        // row for each of the two steps.
        assertNull(atExport.getStepCurrent());
        assertNull(atExport.getStepState());
        assertEquals(2L, count("select count(*) from WFCompletedSteps where processId = " + done.getId()));
        assertTrue(engine.getProcesses("release", 100).stream().noneMatch(p -> p.getId() == done.getId()));

        // An invokable actor gets the process from its queue and fails with it.
        FailingActor failing = new FailingActor();
        // Registered only now so that it cannot pick up the first process at Export; it offers the
        // release activity too.
        engine.registerActorIntern(failing, "failing", "failing");
        ProcessImpl failed = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        engine.actorFinishedWithProcess("scan", failed);
        // Polls up to 100 times at 100 ms, about ten seconds, for the error state written from the
        // actor's thread.
        for (int i = 0; i < 100 && count("select count(*) from WFProcesses where stepState = 'ERROR' and id = " + failed.getId()) == 0; i++) {
            Thread.sleep(100);
        }
        // The message passed to actorHitErrorWithProcess is stored as the error summary, and the
        // actor assignment is cleared.
        assertEquals("disk full", string("select errorSummary from WFProcesses where id = " + failed.getId()));
        assertNull(string("select assignedActor from WFProcesses where id = " + failed.getId()));
    }

    @Test
    void forkedSubProcessesAreJoined() throws Exception {
        // Registered only here, since only the fork-join workflow has a Doc step.
        engine.registerActorIntern(TestDatabases.actor(ACT_DOC), "doc", "doc");
        Job job = saveJob(forkJoinWorkflow());
        ProcessImpl proc = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        engine.startDataTransaction("scan", proc);
        // Two documents with one page each give two subprocesses at the Doc step.
        engine.saveNode(proc, newBatch(job, 2, 1));
        engine.actorFinishedWithProcess("scan", proc);
        // The transaction held only the batch file: nothing is left in the store.
        assertEquals(0, storeDir.toFile().list().length);

        List<Process> subs = engine.getProcesses("doc", 10);
        assertEquals(2, subs.size());
        assertInstanceOf(SubprocessImpl.class, subs.get(0));
        // The parent stays PROCESSING at Fork while its subprocesses run.
        assertEquals("PROCESSING", string("select stepState from WFProcesses where id = " + proc.getId()));
        assertEquals("Fork", string("select s.name from WFProcesses p join WFSteps s on s.id = p.currentStepId where p.id = " + proc.getId()));

        engine.actorStartingWithProcess("doc", SystemSecurityContext.INSTANCE, subs.get(0));
        engine.actorFinishedWithProcess("doc", subs.get(0));
        // With one subprocess still open, polling must leave the parent at Fork.
        engine.pollDb();
        assertEquals("Fork", string("select s.name from WFProcesses p join WFSteps s on s.id = p.currentStepId where p.id = " + proc.getId()));

        engine.actorStartingWithProcess("doc", SystemSecurityContext.INSTANCE, subs.get(1));
        // Finishing the last subprocess completes the join without a poll: the parent moves to
        // Export, READY, with assignedAt cleared.
        engine.actorFinishedWithProcess("doc", subs.get(1));
        assertEquals("Export", string("select s.name from WFProcesses p join WFSteps s on s.id = p.currentStepId where p.id = " + proc.getId()));
        assertEquals("READY", string("select stepState from WFProcesses where id = " + proc.getId()));
        // Cast to varchar so the value can be read as a String; a null stays null.
        assertNull(string("select cast(assignedAt as varchar) from WFProcesses where id = " + proc.getId()));
        // Exactly one statistics row is written for the Join queue of the parent's node.
        assertEquals(1L, count("select count(*) from StatsBatch where queue = 'Join' and nodeId = " + proc.getNodeId()));
        assertTrue(engine.getProcesses("release", 100).stream().anyMatch(p -> p.getId() == proc.getId()));
    }

    @Test
    void staleProcessVersionIsRefused() {
        Job job = saveJob(WorkflowUtils.createWorkflow_ScanExport());
        ProcessImpl proc = (ProcessImpl) engine.newProcess("scan", SystemSecurityContext.INSTANCE, job.getId());
        // Loaded before the finish below, so this copy holds the older version.
        ProcessImpl copy = load(proc.getId());
        engine.actorFinishedWithProcess("scan", proc);

        // The outdated copy is refused with Hibernate's optimistic-lock exception as cause, and
        // the stored version and step stay as the first finish left them.
        WorkflowException ex = assertThrows(WorkflowException.class, () -> engine.actorFinishedWithProcess("scan", copy));
        assertInstanceOf(StaleObjectStateException.class, ex.getCause());
        assertEquals(proc.getVersion(), load(proc.getId()).getVersion());
        assertEquals("Export", load(proc.getId()).getStepCurrent().getName());
    }

    /**
     * Saves a job under the entity name "JobTpl"; System.nanoTime keeps job names distinct.
     * Commits and closes the session, returning the job with its id.
     */
    private static Job saveJob(WorkflowImpl workflow) {
        Session s = HibernateUtil.getSession();
        try {
            s.beginTransaction();
            Job job = new Job();
            job.setName("job" + System.nanoTime());
            job.setWorkflow(workflow);
            s.save("JobTpl", job);
            s.getTransaction().commit();
            return job;
        } finally {
            HibernateUtil.closeSession(s);
        }
    }

    /**
     * Scan, then a Fork per document, a document step, the Join and Export.
     */
    private static WorkflowImpl forkJoinWorkflow() throws Exception {
        // Ids come from hibernate_sequence, so they do not collide with rows Hibernate creates.
        long wf = nextId();
        long scan = nextId(), fork = nextId(), doc = nextId(), join = nextId(), export = nextId();
        // Each insert refers only to rows already inserted; the links to rows inserted later (Fork
        // to Doc, Join to Export, workflow to Scan) are set by the updates that follow.
        execute("insert into WFWorkflows (id) values (" + wf + ")",
                "insert into WFSteps (id, stepType, name, activity, workflowId, forkLevel) values ("
                        + fork + ", 'F', 'Fork', 'com.miriria.fork', " + wf + ", 'Document')",
                "insert into WFSteps (id, stepType, name, activity, workflowId, forkStepId) values ("
                        + join + ", 'J', 'Join', 'com.miriria.join', " + wf + ", " + fork + ")",
                "insert into WFSteps (id, stepType, name, activity, workflowId) values ("
                        + export + ", 'L', 'Export', '" + ACT_RELEASE + "', " + wf + ")",
                "insert into WFSteps (id, stepType, name, activity, workflowId, nextStepId) values ("
                        + doc + ", 'L', 'Doc', '" + ACT_DOC + "', " + wf + ", " + join + ")",
                "insert into WFSteps (id, stepType, name, activity, workflowId, nextStepId) values ("
                        + scan + ", 'L', 'Scan', '" + ACT_CREATE + "', " + wf + ", " + fork + ")",
                "update WFSteps set nextStepId = " + doc + " where id = " + fork,
                "update WFSteps set nextStepId = " + export + " where id = " + join,
                "update WFWorkflows set startStepId = " + scan + " where id = " + wf);
        // Read back through Hibernate in a new session after the raw inserts.
        Session s = HibernateUtil.getSession();
        try {
            return s.get(WorkflowImpl.class, wf);
        } finally {
            HibernateUtil.closeSession(s);
        }
    }

    private static Batch newBatch(Job job, int docs, int pagesPerDoc) {
        Batch batch = new Batch();
        job.add(batch);
        for (int d = 0; d < docs; d++) {
            Document doc = new Document();
            batch.add(doc);
            for (int p = 0; p < pagesPerDoc; p++) {
                Page page = new Page();
                page.setFileName("p" + d + "-" + p + ".tif");
                doc.add(page);
            }
        }
        return batch;
    }

    /**
     * Returns a copy detached from its closed session, unaffected by later engine changes.
     */
    private static ProcessImpl load(long id) {
        Session s = HibernateUtil.getSession();
        try {
            return s.get(ProcessImpl.class, id);
        } finally {
            HibernateUtil.closeSession(s);
        }
    }

    /**
     * nextval returns a number, so it is read through the count helper.
     */
    private static long nextId() throws Exception {
        return count("select nextval('hibernate_sequence')");
    }

    /**
     * Going through Number accepts whichever numeric type the driver returns.
     */
    private static long count(String sql) throws Exception {
        return ((Number) query(sql)).longValue();
    }

    private static String string(String sql) throws Exception {
        return (String) query(sql);
    }

    private static Object query(String sql) {
        return TestDatabases.value(DB, sql);
    }

    private static void execute(String... sqls) throws Exception {
        TestDatabases.execute(DB, sqls);
    }

    /**
     * Takes processes at the release step and reports an error for each.
     */
    private static class FailingActor implements InvokableActor {
        /**
         * Both fields are set in register and used in workOn.
         */
        private WorkflowEngine engine;
        private String actorId;

        @Override
        public void register(WorkflowEngine engine, String actorId) {
            this.engine = engine;
            this.actorId = actorId;
        }

        @Override
        public Set<String> getActivities() {
            return Set.of(ACT_RELEASE);
        }

        @Override
        public void shutdown() {
        }

        @Override
        public int maxConcurrentThreads() {
            // The engine may hand this actor one process at a time.
            return 1;
        }

        @Override
        public void workOn(Process process, boolean resume) {
            // The queue's thread session stays bound during workOn, so the work goes on elsewhere.
            new Thread(() -> engine.actorHitErrorWithProcess(actorId, process, "disk full")).start();
        }

        @Override
        public void terminateWork(Process process) {
        }
    }
}
