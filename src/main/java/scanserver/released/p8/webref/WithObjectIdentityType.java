package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for WithObjectIdentityType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="WithObjectIdentityType"&gt;
 *   &lt;complexContent&gt;
 *     &lt;extension base="{http://www.filenet.com/ns/fnce/2006/11/ws/schema}ObjectEntryType"&gt;
 *       &lt;attribute name="classId" /&gt;
 *       &lt;attribute name="objectId" /&gt;
 *       &lt;attribute name="objectStore" /&gt;
 *       &lt;attribute name="serializationDuplicate" /&gt;
 *     &lt;/extension&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "WithObjectIdentityType")
@XmlSeeAlso({
    // Listing the concrete subtypes lets a JAXB context built from this abstract class also bind
    // them, so an element typed as this class unmarshals into one of these.
    RetrievalError.class,
    ObjectReference.class,
    ObjectValue.class
})
public abstract class WithObjectIdentityType
    extends ObjectEntryType
{

    // Field access means JAXB reads and writes these fields directly and skips the setters. The
    // explicit names keep the XML attribute names fixed if a field is renamed.
    @XmlAttribute(name = "classId")
    protected String classId;
    @XmlAttribute(name = "objectId")
    protected String objectId;
    @XmlAttribute(name = "objectStore")
    protected String objectStore;
    // A Boolean rather than a boolean keeps an absent attribute as null, distinct from false.
    @XmlAttribute(name = "serializationDuplicate")
    protected Boolean serializationDuplicate;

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

    /**
     * Gets the value of the objectId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectId() {
        return objectId;
    }

    /**
     * Sets the value of the objectId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectId(String value) {
        this.objectId = value;
    }

    /**
     * Gets the value of the objectStore property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectStore() {
        return objectStore;
    }

    /**
     * Sets the value of the objectStore property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectStore(String value) {
        this.objectStore = value;
    }

    /**
     * Gets the value of the serializationDuplicate property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isSerializationDuplicate() {
        // Returns null when the attribute was absent, so unboxing the result directly can throw a
        // NullPointerException.
        return serializationDuplicate;
    }

    /**
     * Sets the value of the serializationDuplicate property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setSerializationDuplicate(Boolean value) {
        this.serializationDuplicate = value;
    }

}
