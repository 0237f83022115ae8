package scanserver.released.p8.webref;

import javax.activation.DataHandler;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlMimeType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InlineContent", propOrder = {"binary"})
public class InlineContent
    extends ContentType
{

    // A DataHandler with an octet-stream MIME type lets the content travel as an MTOM attachment
    // rather than inline base64 when MTOM is enabled.
    @XmlElement(name = "Binary", required = true)
    @XmlMimeType("application/octet-stream")
    protected DataHandler binary;

    /**
     * Gets the value of the binary property.
     * 
     * @return
     *     possible object is
     *     {@link DataHandler }
     *     
     */
    public DataHandler getBinary() {
        return binary;
    }

    /**
     * Sets the value of the binary property.
     * 
     * @param value
     *     allowed object is
     *     {@link DataHandler }
     *     
     */
    public void setBinary(DataHandler value) {
        this.binary = value;
    }

}
