/*
 * JAXB root of the batch XML; unmarshalling fills the list from the Batch elements in document
 * order.
 */
package scanclient.tc.model.generated;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The root of a batch XML file (schema scanclient/tc/model/ImageTrust.xsd).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"batch"})
@XmlRootElement(name = "ImageTrust")
public class ImageTrust {

    // Left null by JAXB when no Batch element exists; getBatch creates it on first use, so read it
    // only through that getter.
    @XmlElement(name = "Batch")
    protected List<XMLBatch> batch;

    public List<XMLBatch> getBatch() {
        if (batch == null) {
            batch = new ArrayList<>();
        }
        return batch;
    }
}
