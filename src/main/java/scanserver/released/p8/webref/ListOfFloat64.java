package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ListOfFloat64 complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListOfFloat64", propOrder = {
    "value"
})
public class ListOfFloat64
    extends ModifiablePropertyType
{

    // Float64 entries are held as Double. Each entry is written as one Value element, in list
    // order.
    @XmlElement(name = "Value", type = Double.class)
    protected List<Double> value;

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
     * {@link Double }
     * 
     * 
     */
    public List<Double> getValue() {
        // Lazy creation means callers get a live list that is never null. Whatever they add to it
        // is what gets marshalled, and an empty list writes nothing.
        if (value == null) {
            value = new ArrayList<Double>();
        }
        return this.value;
    }

}
