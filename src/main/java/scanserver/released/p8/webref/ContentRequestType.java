package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ContentRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentRequestType", propOrder = {
    "sourceSpecification",
    "elementSpecification"
})
public class ContentRequestType {

    @XmlElement(name = "SourceSpecification", required = true)
    protected ObjectReference sourceSpecification;
    @XmlElement(name = "ElementSpecification")
    protected ElementSpecificationType elementSpecification;
    @XmlAttribute(name = "id")
    protected String id;

    /**
     * Gets the value of the sourceSpecification property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectReference }
     *     
     */
    public ObjectReference getSourceSpecification() {
        return sourceSpecification;
    }

    /**
     * Sets the value of the sourceSpecification property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectReference }
     *     
     */
    public void setSourceSpecification(ObjectReference value) {
        this.sourceSpecification = value;
    }

    /**
     * Gets the value of the elementSpecification property.
     * 
     * @return
     *     possible object is
     *     {@link ElementSpecificationType }
     *     
     */
    public ElementSpecificationType getElementSpecification() {
        return elementSpecification;
    }

    /**
     * Sets the value of the elementSpecification property.
     * 
     * @param value
     *     allowed object is
     *     {@link ElementSpecificationType }
     *     
     */
    public void setElementSpecification(ElementSpecificationType value) {
        this.elementSpecification = value;
    }

    /**
     * Gets the value of the id property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getId() {
        return id;
    }

    /**
     * Sets the value of the id property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setId(String value) {
        this.id = value;
    }

}
