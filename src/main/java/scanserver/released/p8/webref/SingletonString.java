package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for SingletonString complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SingletonString", propOrder = {
    "value"
})
public class SingletonString
    extends ModifiablePropertyType
{

    // The text is escaped as element content on marshal. A null value omits the element entirely,
    // which is different from an empty Value element.
    @XmlElement(name = "Value")
    protected String value;
    // A null value leaves the encoding attribute off. The only value StringEncodingType allows is
    // H9.
    @XmlAttribute(name = "encoding")
    protected StringEncodingType encoding;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Gets the value of the encoding property.
     * 
     * @return
     *     possible object is
     *     {@link StringEncodingType }
     *     
     */
    public StringEncodingType getEncoding() {
        return encoding;
    }

    /**
     * Sets the value of the encoding property.
     * 
     * @param value
     *     allowed object is
     *     {@link StringEncodingType }
     *     
     */
    public void setEncoding(StringEncodingType value) {
        this.encoding = value;
    }

}
