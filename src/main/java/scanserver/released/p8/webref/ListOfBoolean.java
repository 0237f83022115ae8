package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ListOfBoolean complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListOfBoolean", propOrder = {
    "value"
})
public class ListOfBoolean
    extends ModifiablePropertyType
{

    // Each entry is written as one Value element, in list order. Setting type = Boolean.class
    // makes JAXB read each element into a boxed Boolean.
    @XmlElement(name = "Value", type = Boolean.class)
    protected List<Boolean> value;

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
     * {@link Boolean }
     * 
     * 
     */
    public List<Boolean> getValue() {
        // The list is created on first access, so callers never get null, even when no Value
        // element was read. An empty list and a null field both marshal to no Value elements.
        if (value == null) {
            value = new ArrayList<Boolean>();
        }
        return this.value;
    }

}
