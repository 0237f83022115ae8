package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectRequestType", propOrder = {
    "sourceSpecification",
    "propertyFilter"
})
public class ObjectRequestType {

    @XmlElement(name = "SourceSpecification", required = true)
    protected ObjectReference sourceSpecification;
    @XmlElement(name = "PropertyFilter")
    protected PropertyFilterType propertyFilter;
    @XmlAttribute(name = "id")
    protected String id;

    /**
     * Gets the value of the sourceSpecification property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectReference }
     *     
     */
    public ObjectReference getSourceSpecification() {
        return sourceSpecification;
    }

    /**
     * Sets the value of the sourceSpecification property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectReference }
     *     
     */
    public void setSourceSpecification(ObjectReference value) {
        this.sourceSpecification = value;
    }

    /**
     * Gets the value of the propertyFilter property.
     * 
     * @return
     *     possible object is
     *     {@link PropertyFilterType }
     *     
     */
    public PropertyFilterType getPropertyFilter() {
        return propertyFilter;
    }

    /**
     * Sets the value of the propertyFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link PropertyFilterType }
     *     
     */
    public void setPropertyFilter(PropertyFilterType value) {
        this.propertyFilter = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
