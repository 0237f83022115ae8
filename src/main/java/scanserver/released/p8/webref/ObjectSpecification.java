package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlIDREF;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ObjectSpecification complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectSpecification")
public class ObjectSpecification
    extends ObjectReference
{

    /**
     * With field access, each field here maps to an XML attribute, added to those inherited from
     * ObjectReference. A null field means the attribute is left out when marshalling.
     */
    @XmlAttribute(name = "path")
    protected String path;
    @XmlAttribute(name = "propertyId")
    protected String propertyId;
    /**
     * Boxed so that an absent itemIndex stays null instead of reading as 0.
     */
    @XmlAttribute(name = "itemIndex")
    protected Integer itemIndex;
    @XmlAttribute(name = "batchRef")
    @XmlIDREF
    @XmlSchemaType(name = "IDREF")
    protected Object batchRef;

    /**
     * Gets the value of the path property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPath() {
        return path;
    }

    /**
     * Sets the value of the path property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPath(String value) {
        this.path = value;
    }

    /**
     * Gets the value of the propertyId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPropertyId() {
        return propertyId;
    }

    /**
     * Sets the value of the propertyId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPropertyId(String value) {
        this.propertyId = value;
    }

    /**
     * Gets the value of the itemIndex property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getItemIndex() {
        return itemIndex;
    }

    /**
     * Sets the value of the itemIndex property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setItemIndex(Integer value) {
        this.itemIndex = value;
    }

    /**
     * Gets the value of the batchRef property.
     * 
     * @return
     *     possible object is
     *     {@link Object }
     *     
     */
    public Object getBatchRef() {
        return batchRef;
    }

    /**
     * Sets the value of the batchRef property.
     * 
     * @param value
     *     allowed object is
     *     {@link Object }
     *     
     */
    public void setBatchRef(Object value) {
        this.batchRef = value;
    }

}
