package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectSetResponse complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectSetResponse", propOrder = {
    "objectSet"
})
public class ObjectSetResponse
    extends ObjectResponseType
{

    // Required in the schema, but unlike the list fields nothing creates it lazily. The getter
    // returns null until the field is set or unmarshalled.
    @XmlElement(name = "ObjectSet", required = true)
    protected ObjectSetType objectSet;
    // Optional attribute: null omits it from the XML. It is read and set separately from the
    // object set itself.
    @XmlAttribute(name = "collectionType")
    protected CollectionType collectionType;

    /**
     * Gets the value of the objectSet property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectSetType }
     *     
     */
    public ObjectSetType getObjectSet() {
        return objectSet;
    }

    /**
     * Sets the value of the objectSet property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectSetType }
     *     
     */
    public void setObjectSet(ObjectSetType value) {
        this.objectSet = value;
    }

    /**
     * Gets the value of the collectionType property.
     * 
     * @return
     *     possible object is
     *     {@link CollectionType }
     *     
     */
    public CollectionType getCollectionType() {
        return collectionType;
    }

    /**
     * Sets the value of the collectionType property.
     * 
     * @param value
     *     allowed object is
     *     {@link CollectionType }
     *     
     */
    public void setCollectionType(CollectionType value) {
        this.collectionType = value;
    }

}
