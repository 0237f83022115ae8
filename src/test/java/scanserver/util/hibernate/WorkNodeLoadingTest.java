package scanserver.util.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Properties;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.PageEDoc;
import scanclient.model.WNode;
import scanclient.model.WNodeBase;

/**
 * A work node loads as the engine and the release daemon load it: a detached copy with its own
 * subtree, its ancestors up to the batch and the job.
 */
class WorkNodeLoadingTest {

    static final String DB = "t_model_worknodeloading";

    @BeforeAll
    static void createSchema() throws Exception {
        SchemaJobsTest.admin("drop database if exists " + DB);
        SchemaJobsTest.admin("create database " + DB);
        Properties p = props();
        HibernateJobExecutor exec = new HibernateJobExecutor(WorkNodeLoadingTest.class.getClassLoader());
        for (String m : SchemaJobsTest.MAPPINGS) {
            exec.addMapping(new HibernateJobExecutor.Mapping(m));
        }
        exec.configure(p);
        exec.addJob(new HibernateJobExecutor.Job(SchemaCreateJob.class.getName()));
        exec.executeJobs();
        p.setProperty("hibernate.connection.driver_class", p.getProperty("scanapp.jdbc.driver"));
        p.setProperty("hibernate.connection.url", p.getProperty("scanapp.jdbc.url.app"));
        HibernateUtil.initialize(p, SchemaJobsTest.MAPPINGS);
    }

    @AfterAll
    static void dropDb() throws Exception {
        HibernateUtil.shutdown();
        SchemaJobsTest.admin("drop database if exists " + DB);
    }

    static Properties props() {
        Properties p = SchemaJobsTest.dbProps();
        p.setProperty("scanapp.db.name", DB);
        p.setProperty("scanapp.jdbc.url.app", SchemaJobsTest.URL + DB);
        return p;
    }

    @Test
    void loadsTheNodeWithItsSubtreeAncestorsAndJob() {
        Job job = new Job();
        job.setName("job");
        Batch batch = new Batch();
        Folder folder = new Folder();
        Folder sibling = new Folder();
        Document doc = new Document();
        Page page = new Page();
        page.setFileName("1.tif");
        PageEDoc edoc = new PageEDoc();
        edoc.setFileName("2.docx");
        doc.add(page);
        doc.add(edoc);
        folder.add(doc);
        batch.add(folder);
        batch.add(sibling);

        Session s = HibernateUtil.getSession();
        s.beginTransaction();
        s.save("JobTpl", job);
        job.add(batch);
        s.save(batch);
        s.getTransaction().commit();
        HibernateUtil.closeSession(s);

        s = HibernateUtil.getSession();
        try {
            assertInstanceOf(PageEDoc.class, s.load(WNodeBase.class, edoc.getId()));
            Document loaded = (Document) HbHelpers.loadWorkNode(s, doc.getId());

            assertEquals(2, loaded.getPageCount());
            assertEquals("2.docx", loaded.getPages().get(1).getFileName());
            assertTrue(loaded.getPages().get(1).isEDoc());
            assertFalse(loaded.getPages().get(0).isEDoc());
            Batch loadedBatch = loaded.getBatch();
            assertEquals(batch.getId(), loadedBatch.getId());
            assertEquals(job.getId(), loadedBatch.getJobId());
            assertSame(loadedBatch, loaded.getParent().getParent());
            assertEquals(job.getId(), loadedBatch.getJob().getId());
            // only the path to the node is loaded, not the sibling folder
            assertEquals(1, loadedBatch.getChildCount());
            assertNull(loadedBatch.getParent().getParent());
            WNode loadedFolder = (WNode) loaded.getParent();
            assertEquals(folder.getId(), loadedFolder.getId());
        } finally {
            HibernateUtil.closeSession(s);
        }
    }
}
