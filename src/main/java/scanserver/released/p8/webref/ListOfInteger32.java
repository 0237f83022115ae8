package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ListOfInteger32 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListOfInteger32", propOrder = {
    "value"
})
public class ListOfInteger32
    extends ModifiablePropertyType
{

    // Integer covers the 32-bit range that the type name implies. Each entry is written as one
    // Value element, in list order.
    @XmlElement(name = "Value", type = Integer.class)
    protected List<Integer> value;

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
     * {@link Integer }
     * 
     * 
     */
    public List<Integer> getValue() {
        // Created on first access, so the result is never null. Changes to the returned list
        // change this object directly.
        if (value == null) {
            value = new ArrayList<Integer>();
        }
        return this.value;
    }

}
