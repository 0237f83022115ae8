package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Extends ObjectSetType, so the metadata arrives as an object set plus the epoch attribute.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "")
@XmlRootElement(name = "GetSearchMetadataResponse")
public class GetSearchMetadataResponse
    extends ObjectSetType
{

    /**
     * Kept as an opaque string. It is null when the attribute is absent.
     */
    @XmlAttribute(name = "metadataEpochId")
    protected String metadataEpochId;

    /**
     * Gets the value of the metadataEpochId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMetadataEpochId() {
        return metadataEpochId;
    }

    /**
     * Sets the value of the metadataEpochId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMetadataEpochId(String value) {
        this.metadataEpochId = value;
    }

}
