/*
 * JAXB type of a Folder element with a name attribute and Document children; the converter reads
 * it only for jobs that use a folder level.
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
 * A folder of the batch XML: its documents.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLFolder", propOrder = {"document"})
public class XMLFolder {

    @XmlElement(name = "Document")
    protected List<XMLDocument> document;
    @XmlAttribute(name = "name")
    protected String name;

    // Created on first call, so a folder with no Document children yields an empty list instead of
    // null.
    public List<XMLDocument> getDocument() {
        if (document == null) {
            document = new ArrayList<>();
        }
        return document;
    }

    public String getName() {
        return name;
    }
}
