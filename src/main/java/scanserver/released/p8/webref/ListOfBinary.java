package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ListOfBinary", propOrder = {"value"})
public class ListOfBinary
    extends ModifiablePropertyType
{

    // Each byte array becomes one Value element, encoded as base64. The arrays are held by
    // reference, so changing one after adding it changes what is sent.
    @XmlElement(name = "Value")
    protected List<byte[]> value;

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
     * byte[]
     * 
     * 
     */
    public List<byte[]> getValue() {
        // Created on first access, so it is never null. An empty list sends no Value elements.
        if (value == null) {
            value = new ArrayList<byte[]>();
        }
        return this.value;
    }

}
