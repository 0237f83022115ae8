package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ListOfObject complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListOfObject", propOrder = {
    "value"
})
public class ListOfObject
    extends ModifiablePropertyType
{

    // Each DependentObjectType entry is written as one Value element. Order in the list is order
    // in the document.
    @XmlElement(name = "Value")
    protected List<DependentObjectType> value;
    // This attribute is optional: null leaves it out of the XML. Any String is written as given,
    // because no value check happens here.
    @XmlAttribute(name = "listMode")
    protected String listMode;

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
     * {@link DependentObjectType }
     * 
     * 
     */
    public List<DependentObjectType> getValue() {
        // The list is created lazily, so callers always get a live list that is never null. Items
        // added to it are marshalled as Value elements.
        if (value == null) {
            value = new ArrayList<DependentObjectType>();
        }
        return this.value;
    }

    /**
     * Gets the value of the listMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getListMode() {
        return listMode;
    }

    /**
     * Sets the value of the listMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setListMode(String value) {
        // Passing null removes the attribute from the next marshalled output.
        this.listMode = value;
    }

}
