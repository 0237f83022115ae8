/*
 * Turns a batch into an XML import-session document and lists the paths of its page images. toXml
 * builds a DOM tree from the top down: the session, then the batch with its fields, then folders
 * or documents depending on the type of the first child. Pages go under documents, and the
 * finished tree is serialised, indented, into a UTF-8 string. addFolders, addDocs and addPages
 * each add one container element and walk the node's direct children, casting each child to the
 * expected type. getImageFileNames walks the batch tree on its own, without the XML.
 */
package scanserver.released.dests;

import java.beans.XMLDecoder;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import scanclient.interop.JobInterop;
import scanclient.interop.kofax.KofaxBatch;
import scanclient.model.Batch;
import scanclient.model.Folder;
import scanclient.model.Job;
import scanclient.model.Page;
import scanclient.model.WNode;
import scanclient.model.index.Field;
import scanclient.util.StringUtils;

import daltetec.model.release.ReleaseStatusCallback;

public class KofaxReleaseUtil {

    public static void releaseBatch(Batch batch, ReleaseStatusCallback callback) throws Exception {
    }

    /**
     * Collects only Page nodes, in the order of a postorder walk, and returns their full paths. A
     * batch without pages gives an empty list.
     */
    public static ArrayList<String> getImageFileNames(Batch batch) {
        ArrayList<String> rv = new ArrayList<String>();
        Enumeration en = batch.postorderEnumeration();
        while (en.hasMoreElements()) {
            Object o = en.nextElement();
            if (!(o instanceof Page)) {
                continue;
            }
            Page p = (Page) o;
            rv.add(p.getFullPath());
        }
        return rv;
    }

    public static String toXml(Batch batch) throws ParserConfigurationException, TransformerConfigurationException, TransformerException, UnsupportedEncodingException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        DocumentBuilder parser;
        Document doc;

        // Get new instance of DocumentBuilder
        parser = factory.newDocumentBuilder();

        // Create new document
        doc = parser.newDocument();
        Element sess = doc.createElement("ImportSession");
        // Fixed session and batch attributes; Priority is always "5".
        sess.setAttribute("DeleteBatchOnError", "0");
        doc.appendChild(sess);

        Element batches = doc.createElement("Batches");
        sess.appendChild(batches);

        Element batchElem = doc.createElement("Batch");
        batchElem.setAttribute("Name", batch.getName());
        batchElem.setAttribute("Description", batch.getDescription());
        // The batch class name is the job name unless the job's interop object is a KofaxBatch,
        // which supplies its own class name.
        String batchClassName = batch.getJob().getName();
        JobInterop jobInterop = batch.getJob().getJobInterop();
        if (jobInterop != null && (Object) jobInterop instanceof KofaxBatch) {
            batchClassName = ((KofaxBatch) (Object) jobInterop).getKofaxBatchClassName();
        }
        batchElem.setAttribute("BatchClassName", batchClassName);
        batchElem.setAttribute("Priority", "5");
        batches.appendChild(batchElem);

        Element batchFields = doc.createElement("BatchFields");
        batchElem.appendChild(batchFields);

        for (Field fieldDef : batch.getIndexClass().getFields()) {
            Element field = doc.createElement("BatchField");
            // Uses the field's alternate name when it is non-empty and its plain name otherwise;
            // folders and documents follow the same rule.
            String fieldName = StringUtils.nullOrEmpty(fieldDef.getKofaxName()) ? fieldDef.getName() : fieldDef.getKofaxName();
            field.setAttribute("Name", fieldName);
            field.setAttribute("Value", batch.getFieldValue(fieldDef));
            batchFields.appendChild(field);
        }

        // The first child decides the layout. If it is a Folder, all children go through
        // addFolders, otherwise all go through addDocs, and both cast every child accordingly.
        if (batch.getChildCount() > 0) {
            if (batch.getFirstChild() instanceof Folder) {
                addFolders(doc, batchElem, batch);
            } else {
                addDocs(doc, batchElem, batch);
            }
        }

        TransformerFactory tranFactory = TransformerFactory.newInstance();
        Transformer transformer;
        transformer = tranFactory.newTransformer();
        transformer.setOutputProperty(OutputKeys.METHOD, "xml");
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");
        transformer.setOutputProperty(OutputKeys.DOCTYPE_SYSTEM, "1");
        transformer.setOutputProperty(OutputKeys.STANDALONE, "yes");
        // Sets an indent of two spaces per nesting level.
        transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
        Source src = new DOMSource(doc);

        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        Result dest = new StreamResult(bos);

        transformer.transform(src, dest);

        // The transformer writes XML as UTF-8 by default, so the bytes are decoded as UTF-8 here.
        String xml = bos.toString("UTF-8");
        return xml;

    }

    /**
     * Every child must be a Folder. Empty folders are left out entirely. The class name attribute
     * and the field entries appear only when the folder has an index class, but IndexFields is
     * always added.
     */
    private static void addFolders(Document doc, Element parent, WNode node) {
        Element folders = doc.createElement("Folders");
        parent.appendChild(folders);
        for (int i = 0; i < node.getChildCount(); i++) {
            scanclient.model.Folder folderNode = (scanclient.model.Folder) node.getChildAt(i);
            if (folderNode.getChildCount() == 0) {
                continue;
            }
            Element folder = doc.createElement("Folder");
            if (folderNode.getIndexClass() != null) {
                folder.setAttribute("FolderClassName", folderNode.getIndexClass().getName());
            }
            Element indexFields = doc.createElement("IndexFields");
            folder.appendChild(indexFields);
            if (folderNode.getIndexClass() != null) {
                for (Field fieldDef : folderNode.getIndexClass().getFields()) {
                    Element field = doc.createElement("IndexField");
                    String fieldName = StringUtils.nullOrEmpty(fieldDef.getKofaxName()) ? fieldDef.getName() : fieldDef.getKofaxName();
                    field.setAttribute("Name", fieldName);
                    field.setAttribute("Value", folderNode.getFieldValue(fieldDef));
                    indexFields.appendChild(field);
                }
            }
            folders.appendChild(folder);
            // Always true at this point, because empty folders were skipped above.
            if (folderNode.getChildCount() > 0) {
                addDocs(doc, folder, folderNode);
            }
        }
    }

    /**
     * Every child must be a Document, and documents without pages are left out. FormTypeName is
     * set only when a form type exists, and IndexFields is always added.
     */
    private static void addDocs(Document doc, Element parent, WNode node) {
        Element documents = doc.createElement("Documents");
        parent.appendChild(documents);
        for (int i = 0; i < node.getChildCount(); i++) {
            scanclient.model.Document docNode = (scanclient.model.Document) node.getChildAt(i);
            if (docNode.getChildCount() == 0) {
                continue;
            }
            Element document = doc.createElement("Document");
            if (docNode.getFormType() != null) {
                document.setAttribute("FormTypeName", docNode.getFormType().getName());
            }
            Element indexFields = doc.createElement("IndexFields");
            document.appendChild(indexFields);
            if (docNode.getIndexClass() != null) {
                for (Field fieldDef : docNode.getIndexClass().getFields()) {
                    Element field = doc.createElement("IndexField");
                    String fieldName = StringUtils.nullOrEmpty(fieldDef.getKofaxName()) ? fieldDef.getName() : fieldDef.getKofaxName();
                    field.setAttribute("Name", fieldName);
                    field.setAttribute("Value", docNode.getFieldValue(fieldDef));
                    indexFields.appendChild(field);
                }
            }
            documents.appendChild(document);
            if (docNode.getChildCount() > 0) {
                addPages(doc, document, docNode);
            }
        }
    }

    /**
     * Every child must be a Page, and none are skipped. Each one records its stored file name and
     * its source name.
     */
    private static void addPages(Document doc, Element parent, WNode node) {
        Element pages = doc.createElement("Pages");
        parent.appendChild(pages);
        for (int i = 0; i < node.getChildCount(); i++) {
            Page pageNode = (Page) node.getChildAt(i);
            Element page = doc.createElement("Page");
            page.setAttribute("ImportFileName", pageNode.getFileName());
            page.setAttribute("OriginalFileName", pageNode.getSourceName());
            pages.appendChild(page);
        }
    }

    /**
     * Reads a Job from a fixed file with XMLDecoder. On any failure, it prints the stack trace and
     * returns null.
     */
    private static Job loadJob() {
        File f = new File("C:\\Users\\jdoe\\.scanclient\\spool\\Jobs\\Simple batch.job.xml");
        try {
            FileInputStream fis = new FileInputStream(f);
            XMLDecoder xd = new XMLDecoder(fis);
            Job job = (Job) xd.readObject();

            xd.close();
            return job;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void main(String[] args) throws Exception {
    }
}
