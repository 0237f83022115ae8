/*
 * Installs the server folder and a fresh database in a temporary folder with the DB tooling in
 * standalone mode, then starts Tomcat on it. It drives the server as an import daemon would
 * through ServerConnector: login with the initial and then a stored password, heartbeat, settings,
 * published jobs, a committed batch upload and a rolled-back one. Rows are checked through
 * TestDatabases. It then waits for the server's own heartbeat to advance, stops Tomcat, and checks
 * that the JNDI entry and the server's background threads are gone. The database and folder are
 * removed after all tests.
 */
package scanserver;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Timestamp;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.stream.Collectors;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.catalina.startup.Tomcat;
import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;

import container.TomcatLauncher;

import scanclient.clientcomp.ClientComponentInfo;
import scanclient.comm.JobInfo;
import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.auth.User;
import scanclient.util.EncryptUtils;

import daltetec.error.ScanAppErrorCode;
import daltetec.model.workflow.ProcessImpl;

import scanserver.importd.ServerConnector;
import scanserver.model.ScanServerException;
import scanserver.workflow.WorkflowEngineImpl;

/**
 * The scan server web app as the README starts it (TomcatLauncher on server/), on a database made
 * by the DB tooling (create_everything, initialize; standalone, which publishes the predefined
 * job), used by a client component through ServerConnector, then stopped.
 */
class WebAppLifecycleListenerTest {

    // the process id keeps builds of several worktrees apart
    private static final String DB = "t_webapp_lifecycle_" + ProcessHandle.current().pid();
    private static File base;

    @Test
    void webAppStartsServesAClientComponentAndStops() throws Exception {
        base = Files.createTempDirectory(DB).toFile();
        // Standalone mode is set only around the install and cleared in finally, so it does not
        // carry over to the server start or other tests.
        System.setProperty("scanapp.standalone", "true");
        try {
            TestDatabases.install(base, DB, "server");
        } finally {
            System.clearProperty("scanapp.standalone");
        }

        // A snapshot of the running threads, so threads left behind by the server can be told
        // apart at the end.
        Set<Thread> threadsBefore = Thread.getAllStackTraces().keySet();
        // Port 0 lets the system pick a free port, read back with getLocalPort.
        Tomcat tomcat = TomcatLauncher.start(new File(base, "server"), 0);
        WorkflowEngineImpl engine = (WorkflowEngineImpl) new InitialContext().lookup(JndiNames.SUBCONTEXT + "/" + JndiNames.WFLOW_ENGINE);
        assertNotNull(engine);
        // The server's heartbeat time at start, the baseline for the wait near the end.
        Timestamp started = (Timestamp) query("select lastHeartbeat from ComponentInstances where compType = 'SVC-CORE'").get(0);
        String url = "http://127.0.0.1:" + tomcat.getConnector().getLocalPort() + "/scanserver";
        ClientComponentInfo info = new ClientComponentInfo(ClientComponentInfo.ComponentType.ImportDaemon, "importd-1", base.getPath());

        // the admin as initialized has the empty password; once one is stored (encrypted), only that one
        assertEquals("admin", new ServerConnector(info, url, "admin", "", false).loginClientComponent().getUserName());
        // returning id makes the update yield a row, which query requires.
        query("update Users set password = ? where userName = 'admin' returning id", EncryptUtils.encryptString("secret"));
        ServerConnector wrong = new ServerConnector(info, url, "admin", "", false);
        // A wrong password fails with OTHER_ERROR, and since that login opened no session, a
        // heartbeat then fails with INVALID_SESSION.
        ScanServerException ex = assertThrows(ScanServerException.class, wrong::loginClientComponent);
        assertEquals(ScanAppErrorCode.OTHER_ERROR, ex.getFaultInfo().getErrorCode());
        assertEquals(ScanAppErrorCode.INVALID_SESSION, assertThrows(ScanServerException.class, wrong::sendHeartbeat).getFaultInfo().getErrorCode());

        ServerConnector conn = new ServerConnector(info, url, "admin", EncryptUtils.encryptString("secret"), true);
        User user = conn.loginClientComponent();
        assertEquals("admin", user.getUserName());
        assertTrue(conn.sendHeartbeat().isEmpty());
        Properties props = conn.getImportdProperties();
        assertEquals("true", props.getProperty("scanapp.client.nuance_available"));
        List<JobInfo> jobs = conn.getPublishedJobsInfo();
        assertEquals(1, jobs.size());
        Job job = conn.getJobByInstanceId(jobs.get(0).getInstanceId());
        assertEquals(jobs.get(0).getName(), job.getName());

        ProcessImpl process = conn.startBatchTransaction(job.getId());
        Batch batch = new Batch();
        job.add(batch);
        Document doc = new Document();
        batch.add(doc);
        File img = new File(base, "page.tif");
        // A minimal TIFF header is enough to stand as an uploaded page image.
        Files.write(img.toPath(), new byte[]{'I', 'I', 42, 0});
        for (String name : Arrays.asList("p1.tif", "p2.tif")) {
            conn.uploadFile(process, img, name);
            Page page = new Page();
            page.setFileName(name);
            doc.add(page);
        }
        // Expected row: the process is READY at step Export, its node has 2 pages, and the batch
        // belongs to the job.
        long batchId = conn.saveBatchAndCommitTransaction(batch, process);
        assertEquals(Arrays.asList("READY", "Export", 2, job.getId()), query("select p.stepState, s.name, n.pageCount, b.jobId from WFProcesses p "
                + "join WFSteps s on s.id = p.currentStepId join Nodes n on n.id = p.nodeId join batches b on b.id = n.id where p.batchId = ?", batchId));
        String dbUuid = (String) query("select uuid from DatabaseInfo").get(0);
        // Uploaded images end up under images/<database uuid>/<batch id>/ in the install folder.
        assertTrue(new File(base, "images/" + dbUuid + "/" + batchId + "/p2.tif").isFile());

        // The batch count before the rolled-back transaction, so the rollback can be shown to add
        // no batch and leave no process row.
        long batches = (Long) query("select count(*) from batches").get(0);
        ProcessImpl rolledBack = conn.startBatchTransaction(job.getId());
        conn.uploadFile(rolledBack, img, "p1.tif");
        conn.rollbackBatchTransaction(rolledBack);
        assertEquals(batches, query("select count(*) from batches").get(0));
        assertEquals(List.of(0L), query("select count(*) from WFProcesses where id = ?", rolledBack.getId()));
        conn.logoutClientComponent();

        // Waits up to 15 s until the SVC-CORE heartbeat passes the value read at start, which
        // shows the server's heartbeat keeps running.
        long deadline = System.currentTimeMillis() + 15000;
        while (!((Timestamp) query("select lastHeartbeat from ComponentInstances where compType = 'SVC-CORE'").get(0)).after(started)) {
            assertTrue(System.currentTimeMillis() < deadline, "no heartbeat");
            Thread.sleep(500);
        }

        TomcatLauncher.stop(tomcat);
        assertThrows(NamingException.class, () -> new InitialContext().lookup(JndiNames.SUBCONTEXT + "/" + JndiNames.WFLOW_ENGINE));
        // Of the threads started since the snapshot, none with the name of a server pool or
        // service may outlive the stop.
        assertEquals(List.of(), Thread.getAllStackTraces().keySet().stream().filter(t -> !threadsBefore.contains(t))
                .map(Thread::getName).filter(n -> n.matches("BoneCP.*|ClusterHeartbeat.*|HealthChecker.*|WorkflowEngine.*")).collect(Collectors.toList()));
    }

    private static List<Object> query(String sql, Object... params) {
        // currentSchema=scanapp makes the unqualified table names resolve in that schema.
        List<Object> row = TestDatabases.row(DB + "?currentSchema=scanapp", sql, params);
        assertNotNull(row, sql);
        return row;
    }

    @AfterAll
    static void cleanUp() throws Exception {
        // Dropping the database also drops the role named after it.
        TestDatabases.drop(DB);
        FileUtils.deleteQuietly(base);
    }
}
