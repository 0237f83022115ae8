package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ObjectValue complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectValue", propOrder = {
    "property"
})
@XmlSeeAlso({
    // Listing the subclasses lets a JAXBContext built from this class recognize them through
    // xsi:type. Dropping one breaks unmarshalling of that subtype.
    ChangeResponseType.class,
    DependentObjectType.class
})
public class ObjectValue
    extends WithObjectIdentityType
{

    // Each entry becomes one repeated Property element, in list order. PropertyType is abstract,
    // so every entry is written with the xsi:type of a concrete subtype.
    @XmlElement(name = "Property")
    protected List<PropertyType> property;
    // Both Integer attributes are boxed, so null means absent rather than 0.
    @XmlAttribute(name = "updateSequenceNumber")
    protected Integer updateSequenceNumber;
    @XmlAttribute(name = "accessAllowed")
    protected Integer accessAllowed;
    // A list-valued attribute marshals as one whitespace-separated value: ["A","B"] gives
    // superClasses="A B". An entry containing a space would come back as two entries.
    @XmlAttribute(name = "superClasses")
    protected List<String> superClasses;

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the property property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link PropertyType }
     * 
     * 
     */
    public List<PropertyType> getProperty() {
        // Created on first access, so a document with no Property elements reads back as an empty
        // list, never null.
        if (property == null) {
            property = new ArrayList<PropertyType>();
        }
        return this.property;
    }

    /**
     * Gets the value of the updateSequenceNumber property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getUpdateSequenceNumber() {
        return updateSequenceNumber;
    }

    /**
     * Sets the value of the updateSequenceNumber property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setUpdateSequenceNumber(Integer value) {
        this.updateSequenceNumber = value;
    }

    /**
     * Gets the value of the accessAllowed property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getAccessAllowed() {
        return accessAllowed;
    }

    /**
     * Sets the value of the accessAllowed property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setAccessAllowed(Integer value) {
        this.accessAllowed = value;
    }

    /**
     * Gets the value of the superClasses property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the superClasses property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSuperClasses().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getSuperClasses() {
        if (superClasses == null) {
            superClasses = new ArrayList<String>();
        }
        return this.superClasses;
    }

}
