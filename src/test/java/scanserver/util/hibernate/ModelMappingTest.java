/*
 * Round-trips domain entities through Hibernate on a PostgreSQL database created for this run.
 * createSchema builds the schema with the same mapping files and SchemaCreateJob as
 * SchemaJobsTest, then points HibernateUtil at that database. Each test writes objects in one
 * Hibernate action or session and reads them back in another, so its assertions see stored state
 * rather than the objects in memory. Covered are work-node trees, release runs, node data files
 * and encrypted licence sets. dropDb shuts Hibernate down before dropping the database.
 */
package scanserver.util.hibernate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.hibernate.Session;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Job;
import scanclient.model.NodeMetaData;
import scanclient.model.Page;
import scanclient.model.PageEDoc;
import scanclient.model.WNode;
import scanclient.model.WNodeBase;
import scanclient.model.index.IndexClass;

import daltetec.model.release.ItemReleaseRun;
import daltetec.model.release.NodeReleaseRun;
import daltetec.model.release.ReleaseConfiguration;
import daltetec.model.release.ReleaseDestination;
import daltetec.model.release.ReleaseParam;
import daltetec.model.workflow.LinearStepImpl;
import daltetec.model.workflow.ProcessImpl;

import scanserver.TestDatabases;
import scanserver.licensing.NamedLicenseEntrySet;

/** The entities store and load as the engine and the release daemon use them. */
class ModelMappingTest {

    /**
     * The process id suffix keeps parallel builds from sharing a database.
     */
    static final String DB = "t_model_modelmapping_" + ProcessHandle.current().pid();

    @BeforeAll
    static void createSchema() throws Exception {
        TestDatabases.create(DB);
        // Reuses SchemaJobsTest's settings and mapping list, so both tests build the same schema.
        Properties p = SchemaJobsTest.dbProps(DB);
        HibernateJobExecutor exec = new HibernateJobExecutor(ModelMappingTest.class.getClassLoader());
        for (String m : SchemaJobsTest.MAPPINGS) {
            exec.addMapping(new HibernateJobExecutor.Mapping(m));
        }
        exec.configure(p);
        exec.addJob(new HibernateJobExecutor.Job(SchemaCreateJob.class.getName()));
        // The schema is created by the tooling before HibernateUtil opens any session on it.
        exec.executeJobs();
        // The tooling's scanapp.jdbc driver and application URL are copied into the
        // hibernate.connection keys that HibernateUtil is given.
        p.setProperty("hibernate.connection.driver_class", p.getProperty("scanapp.jdbc.driver"));
        p.setProperty("hibernate.connection.url", p.getProperty("scanapp.jdbc.url.app"));
        HibernateUtil.initialize(p, SchemaJobsTest.MAPPINGS);
    }

    @AfterAll
    static void dropDb() throws Exception {
        HibernateUtil.shutdown();
        TestDatabases.drop(DB);
    }

    /**
     * A work node loads as a detached copy with its own subtree, its ancestors up to the batch
     * and the job.
     */
    @Test
    void loadsTheNodeWithItsSubtreeAncestorsAndJob() {
        // Tree under test: job, then batch, then a folder holding a document with a page and an
        // e-doc, plus an empty sibling folder beside that folder.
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
        // The job is saved under the entity name "JobTpl".
        s.save("JobTpl", job);
        // The batch is attached only after the job has an id and is saved on its own; getJobId
        // below checks that the link was stored.
        job.add(batch);
        s.save(batch);
        s.getTransaction().commit();
        // Closing the session before loading forces the reads below to come from the database.
        HibernateUtil.closeSession(s);

        s = HibernateUtil.getSession();
        try {
            // Loading through the base class must give the concrete PageEDoc subtype.
            assertInstanceOf(PageEDoc.class, s.load(WNodeBase.class, edoc.getId()));
            Document loaded = (Document) HbHelpers.loadWorkNode(s, doc.getId());

            // The page and the e-doc both count as pages in insertion order: index 0 is "1.tif"
            // and index 1 is "2.docx".
            assertEquals(2, loaded.getPageCount());
            assertEquals("2.docx", loaded.getPages().get(1).getFileName());
            assertTrue(loaded.getPages().get(1).isEDoc());
            assertFalse(loaded.getPages().get(0).isEDoc());
            Batch loadedBatch = loaded.getBatch();
            assertEquals(batch.getId(), loadedBatch.getId());
            assertEquals(job.getId(), loadedBatch.getJobId());
            // The document's grandparent is the same batch instance, so each ancestor is loaded
            // once.
            assertSame(loadedBatch, loaded.getParent().getParent());
            assertEquals(job.getId(), loadedBatch.getJob().getId());
            // only the path to the node is loaded, not the sibling folder
            assertEquals(1, loadedBatch.getChildCount());
            // The chain stops one level above the batch: the batch's parent has no parent.
            assertNull(loadedBatch.getParent().getParent());
            WNode loadedFolder = (WNode) loaded.getParent();
            assertEquals(folder.getId(), loadedFolder.getId());
        } finally {
            HibernateUtil.closeSession(s);
        }
    }

    /** A node release run keeps its item entries, an item run its configurations and state. */
    @Test
    void releaseRunsKeepTheirItemsConfigurationsAndState() {
        Batch batch = new Batch();
        Document doc = new Document();
        batch.add(doc);
        // One destination with a single parameter whose value is "t", shared by both
        // configurations.
        ReleaseDestination dest = new ReleaseDestination("Disk", "scanserver.released.dests.DiskRelease");
        dest.setParameters(new ArrayList<>(List.of(new ReleaseParam("Template", "Template", "t", true, false))));
        IndexClass ic = new IndexClass("Document");
        ReleaseConfiguration first = new ReleaseConfiguration("first", dest);
        ReleaseConfiguration second = new ReleaseConfiguration("second", dest);
        // The configurations are added as first, then second; the item run built below takes them
        // in this order.
        ic.addReleaseConfiguration(first);
        ic.addReleaseConfiguration(second);
        doc.setIndexClass(ic);

        // Everything is saved in one action, whose return value, the run's id, is used to find the
        // run again.
        long nodeRunId = HibernateUtil.execHbAction(s -> {
            s.save(dest);
            s.save(ic);
            s.save(batch);
            // The 7 is read back as the release instance id. The 2 matches the two items marked
            // below, after which the remaining count is expected to be 0.
            NodeReleaseRun run = new NodeReleaseRun(batch, 2, 7);
            s.save(run);
            // One finished item and one failed item give one released entry and hasFailedItems
            // true.
            run.itemReleaseFinished(doc);
            run.itemReleaseFailed(batch);
            // The process's current step has no configuration, so the item run takes the
            // document's own configurations: first, then second.
            ItemReleaseRun itemRun = new ItemReleaseRun(doc, run.getId(), stepless());
            // Moving index 0 leaves "second" as the only remaining configuration and "first" as
            // finished; both are checked after reload.
            itemRun.getFinConfigs().add(itemRun.getRelConfigs().remove(0));
            // The state map holds list values, and a mutable list is stored here.
            itemRun.getState().put("files", new ArrayList<>(List.of("a.pdf")));
            s.save(itemRun);
            return run.getId();
        });

        HibernateUtil.execHbAction(s -> {
            NodeReleaseRun run = s.get(NodeReleaseRun.class, nodeRunId);
            assertEquals(1, run.getBatchReleasedItems().size());
            assertTrue(run.hasFailedItems());
            assertEquals(0, run.getRemainingItemsToRelease());
            assertEquals(7, run.getReleaseInstanceId());
            ItemReleaseRun itemRun = (ItemReleaseRun) s.createQuery(
                    "from ItemReleaseRun where batchReleaseRunId = :id").setParameter("id", nodeRunId).uniqueResult();
            assertEquals(doc.getId(), itemRun.getWnodeId());
            assertEquals("second", itemRun.getRelConfigs().get(0).getName());
            assertEquals("first", itemRun.getFinConfigs().get(0).getName());
            assertEquals(List.of("a.pdf"), itemRun.getState().get("files"));
            // The parameter's clear-text value is reached through the remaining configuration's
            // destination after reload.
            assertEquals("t", itemRun.getRelConfigs().get(0).getDestination().getParameters().get(0).getClearTextValue());
            return null;
        });
    }

    /** Of two data files added to a new node, the one removed before the save is left out. */
    @Test
    void dataFileRemovedBeforeTheSaveIsNotStored() {
        Document doc = new Document();
        NodeMetaData kept = new NodeMetaData(NodeMetaData.Type.ALT_IMAGE, "kept");
        NodeMetaData removed = new NodeMetaData(NodeMetaData.Type.ALT_IMAGE, "removed");
        doc.addMetaData(kept);
        doc.addMetaData(removed);
        // The removal happens before any save, so only "kept" may be stored.
        doc.removeMetaData(removed);
        HibernateUtil.execHbAction(s -> s.save(doc));
        HibernateUtil.execHbAction(s -> {
            Document loaded = s.get(Document.class, doc.getId());
            assertEquals(List.of("kept"), loaded.getAllMetaData().stream().map(NodeMetaData::getName).toList());
            return null;
        });
    }

    /** A named licence set keeps its entries in its encrypted blob, its domain and version apart. */
    @Test
    void namedLicenceSetStoresItsStateEncrypted() throws Exception {
        long id = HibernateUtil.execHbAction(s -> {
            // The set is created and saved within this action's session.
            NamedLicenseEntrySet set = NamedLicenseEntrySet.createAndSaveInDB("mobile", s);
            // The entry is added after the first save, so the change must still reach the stored
            // blob when the action ends.
            set.addEntry("phone-1", "a phone", new Date(), 5);
            return set.getId();
        });
        HibernateUtil.execHbAction(s -> {
            NamedLicenseEntrySet set = s.get(NamedLicenseEntrySet.class, id);
            assertEquals("mobile", set.getDomain());
            assertEquals(Set.of("phone-1"), set.getNames());
            // Native SQL reads the raw data column, bypassing the mapping that would decrypt it.
            byte[] stored = (byte[]) s.createSQLQuery("select data from NamedLicenseEntrySets where id = :id")
                    .setParameter("id", id).uniqueResult();
            // ISO-8859-1 maps every byte to one character, so any byte sequence decodes, and a
            // plain-text "phone-1" in the blob would appear in the string.
            assertFalse(new String(stored, java.nio.charset.StandardCharsets.ISO_8859_1).contains("phone-1"));
            return null;
        });
    }

    /** A process at a step without configuration: the item's own configurations apply. */
    private static ProcessImpl stepless() {
        ProcessImpl proc = new ProcessImpl(null);
        // An empty anonymous subclass gives a current step with no release configuration set.
        proc.setStepCurrent(new LinearStepImpl() { });
        return proc;
    }
}
