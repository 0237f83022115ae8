package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for Unevaluated complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Unevaluated", propOrder = {
    "parentReference"
})
public class Unevaluated
    extends ObjectEntryType
{

    // Optional ParentReference; null means the element is absent. Unlike UnevaluatedCollection,
    // this type is an ObjectEntryType, so it can stand as SingletonObject's Value.
    @XmlElement(name = "ParentReference")
    protected ObjectReference parentReference;

    /**
     * Gets the value of the parentReference property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectReference }
     *     
     */
    public ObjectReference getParentReference() {
        return parentReference;
    }

    /**
     * Sets the value of the parentReference property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectReference }
     *     
     */
    public void setParentReference(ObjectReference value) {
        this.parentReference = value;
    }

}
