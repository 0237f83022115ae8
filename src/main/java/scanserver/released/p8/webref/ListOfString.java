package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ListOfString complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListOfString", propOrder = {
    "value"
})
public class ListOfString
    extends ModifiablePropertyType
{

    // Each entry is written as one Value element, in list order. A null entry inside the list is
    // still an entry as far as the list is concerned.
    @XmlElement(name = "Value")
    protected List<String> value;
    // This attribute is optional; null omits it when marshalling. The type only allows the
    // constants that StringEncodingType declares.
    @XmlAttribute(name = "encoding")
    protected StringEncodingType encoding;

    /**
     * Gets the value of the value property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the value property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getValue().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getValue() {
        // Created on first access so callers can add to the result directly. An empty list
        // marshals to no Value elements.
        if (value == null) {
            value = new ArrayList<String>();
        }
        return this.value;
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
        // Passing null clears the attribute, so no encoding is written.
        this.encoding = value;
    }

}
