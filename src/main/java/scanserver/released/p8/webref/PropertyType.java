package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent an object property, and base for specific types of properties built around it.
 * 
 * <p>Java class for PropertyType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyType")
@XmlSeeAlso({
    // These are the concrete forms a PropertyType can take when read through xsi:type. A new
    // subclass must be added here or otherwise be known to the context.
    UnevaluatedCollection.class,
    EnumOfObject.class,
    ModifiablePropertyType.class
})
public abstract class PropertyType {

    // propertyId is required by the schema but is not checked at runtime. A null settable means
    // the attribute is absent.
    @XmlAttribute(name = "propertyId", required = true)
    protected String propertyId;
    @XmlAttribute(name = "settable")
    protected Boolean settable;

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
     * Gets the value of the settable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSettable() {
        return settable;
    }

    /**
     * Sets the value of the settable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSettable(Boolean value) {
        this.settable = value;
    }

}
