package scanclient.tc.model.generated;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * A page of the batch XML: the file of its image ("file|n" for the image of index n).
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "XMLPage")
public class XMLPage {

    @XmlAttribute(name = "fileName", required = true)
    protected String fileName;

    public String getFileName() {
        return fileName;
    }
}
