package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent a response holding a single object value.
 * 
 * <p>Java class for SingleObjectResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingleObjectResponse", propOrder = {
    "object"
})
public class SingleObjectResponse
    extends ObjectResponseType
{

    // Holds exactly one Object element: an ObjectValue, or a subclass from ObjectValue's
    // @XmlSeeAlso marked with xsi:type. Although required, a null value is omitted on marshal.
    @XmlElement(name = "Object", required = true)
    protected ObjectValue object;

    /**
     * Gets the value of the object property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectValue }
     *     
     */
    public ObjectValue getObject() {
        return object;
    }

    /**
     * Sets the value of the object property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectValue }
     *     
     */
    public void setObject(ObjectValue value) {
        this.object = value;
    }

}
