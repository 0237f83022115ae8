/*
 * JAXB type of one Document element: its name attribute and its Page children in document order,
 * each copied by the converter into one model page.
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
 * A document of the batch XML: its pages.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLDocument", propOrder = {"page"})
public class XMLDocument {

    @XmlElement(name = "Page")
    protected List<XMLPage> page;
    @XmlAttribute(name = "name")
    protected String name;

    // Created on first call, so a document with no Page children gives an empty list, not null.
    public List<XMLPage> getPage() {
        if (page == null) {
            page = new ArrayList<>();
        }
        return page;
    }

    public String getName() {
        return name;
    }
}
