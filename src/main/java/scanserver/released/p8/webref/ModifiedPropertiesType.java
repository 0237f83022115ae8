package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ModifiedPropertiesType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModifiedPropertiesType", propOrder = {
    "property"
})
public class ModifiedPropertiesType {

    // Entries are declared as the abstract ModifiablePropertyType. Each Property element therefore
    // carries its concrete type, which must be one of the subclasses listed on that class.
    @XmlElement(name = "Property")
    protected List<ModifiablePropertyType> property;

    /**
     * Gets the value of the property property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the property property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getProperty().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ModifiablePropertyType }
     * 
     * 
     */
    public List<ModifiablePropertyType> getProperty() {
        // Created on first access, so the result is never null. An empty list writes no Property
        // elements.
        if (property == null) {
            property = new ArrayList<ModifiablePropertyType>();
        }
        return this.property;
    }

}
