package scanclient.tc.model;

import java.util.ArrayList;
import java.util.List;

import scanclient.model.Batch;
import scanclient.model.Document;
import scanclient.model.Folder;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.tc.model.generated.ImageTrust;
import scanclient.tc.model.generated.XMLBatch;
import scanclient.tc.model.generated.XMLDocument;
import scanclient.tc.model.generated.XMLFolder;
import scanclient.tc.model.generated.XMLPage;

/**
 * Turns the batches of a batch XML into model batches of their jobs.
 */
public class JaxbToInternalModelConverter {

    private JaxbToInternalModelConverter() {
    }

    /**
     * @return the model objects batches may be made of: the job
     */
    public static List<Object> getModelObjects(Job job) {
        List<Object> objects = new ArrayList<>();
        objects.add(job);
        return objects;
    }

    /**
     * Makes each batch of the XML a batch of the job it names, among the model objects. Documents
     * go into folders only on a job with folders; a folder of the XML is left out on a job
     * without, and a document outside a folder on a job with folders.
     *
     * @return for each batch its job, whose {@link Job#getBatch()} is the batch
     * @throws IllegalArgumentException when a batch names a job that is not among the objects
     */
    public static List<Job> getBatches(ImageTrust imageTrust, List<Object> modelObjects) {
        List<Job> jobs = new ArrayList<>();
        for (XMLBatch xb : imageTrust.getBatch()) {
            Job job = findJob(modelObjects, xb.getJobName());
            Batch batch = new Batch();
            batch.setName(xb.getName());
            if (xb.getPriority() != null) {
                batch.setPriority(xb.getPriority());
            }
            job.add(batch);
            if (job.isUseFolderLevel()) {
                for (XMLFolder xf : xb.getFolder()) {
                    Folder folder = new Folder();
                    folder.setName(xf.getName());
                    batch.add(folder);
                    addDocuments(folder, xf.getDocument());
                }
            } else {
                addDocuments(batch, xb.getDocument());
            }
            jobs.add(job);
        }
        return jobs;
    }

    private static Job findJob(List<Object> modelObjects, String jobName) {
        for (Object o : modelObjects) {
            if (o instanceof Job && ((Job) o).getName().equals(jobName)) {
                return (Job) o;
            }
        }
        throw new IllegalArgumentException("No job named " + jobName);
    }

    private static void addDocuments(WNode parent, List<XMLDocument> xmlDocs) {
        for (XMLDocument xd : xmlDocs) {
            Document doc = new Document();
            doc.setName(xd.getName());
            parent.add(doc);
            for (XMLPage xp : xd.getPage()) {
                Page page = new Page();
                page.setFileName(xp.getFileName());
                doc.add(page);
            }
        }
    }
}
