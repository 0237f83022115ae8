package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for SingletonObject complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingletonObject", propOrder = {
    "value"
})
public class SingletonObject
    extends ModifiablePropertyType
{

    // The Value element holds an ObjectEntryType, such as Unevaluated, written with xsi:type when
    // a subclass is used. A null value omits the element.
    @XmlElement(name = "Value")
    protected ObjectEntryType value;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectEntryType }
     *     
     */
    public ObjectEntryType getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectEntryType }
     *     
     */
    public void setValue(ObjectEntryType value) {
        this.value = value;
    }

}
