/*
 * JAXB type of one Batch element: Folder and Document children become lists, and name, jobName and
 * priority come from attributes. JaxbToInternalModelConverter uses jobName to find the target job
 * and reads either the folders or the documents, depending on that job's folder level.
 */
package scanclient.tc.model.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * A batch of the batch XML: its job, and its folders and documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLBatch", propOrder = {"folder", "document"})
public class XMLBatch {

    @XmlElement(name = "Folder")
    protected List<XMLFolder> folder;
    @XmlElement(name = "Document")
    protected List<XMLDocument> document;
    @XmlAttribute(name = "name")
    protected String name;
    @XmlAttribute(name = "jobName")
    protected String jobName;
    @XmlAttribute(name = "priority")
    protected Integer priority;

    public List<XMLFolder> getFolder() {
        if (folder == null) {
            folder = new ArrayList<>();
        }
        return folder;
    }

    public List<XMLDocument> getDocument() {
        if (document == null) {
            document = new ArrayList<>();
        }
        return document;
    }

    public String getName() {
        return name;
    }

    public String getJobName() {
        return jobName;
    }

    public Integer getPriority() {
        return priority;
    }
}
