package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for RaiseEventAction complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RaiseEventAction", propOrder = {
    "eventProperties"
})
public class RaiseEventAction
    extends ActionType
{

    // This is the only child element, so propOrder lists just it, while classId, an attribute,
    // stays out of propOrder. A null value leaves EventProperties out.
    @XmlElement(name = "EventProperties")
    protected ModifiedPropertiesType eventProperties;
    // Required attribute. The runtime does not reject null, so it has to be set before marshalling
    // for the output to match the schema.
    @XmlAttribute(name = "classId", required = true)
    protected String classId;

    /**
     * Gets the value of the eventProperties property.
     * 
     * @return
     *     possible object is
     *     {@link ModifiedPropertiesType }
     *     
     */
    public ModifiedPropertiesType getEventProperties() {
        return eventProperties;
    }

    /**
     * Sets the value of the eventProperties property.
     * 
     * @param value
     *     allowed object is
     *     {@link ModifiedPropertiesType }
     *     
     */
    public void setEventProperties(ModifiedPropertiesType value) {
        this.eventProperties = value;
    }

    /**
     * Gets the value of the classId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassId() {
        return classId;
    }

    /**
     * Sets the value of the classId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassId(String value) {
        this.classId = value;
    }

}
