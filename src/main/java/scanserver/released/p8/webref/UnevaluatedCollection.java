package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for UnevaluatedCollection complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "UnevaluatedCollection", propOrder = {
    "parentReference"
})
public class UnevaluatedCollection
    extends PropertyType
{

    // Listed in PropertyType's @XmlSeeAlso, so it can appear in ObjectValue's Property list via
    // xsi:type. ParentReference is optional, and null leaves it out.
    @XmlElement(name = "ParentReference")
    protected ObjectReference parentReference;
    // A null value leaves the collectionType attribute out of the output.
    @XmlAttribute(name = "collectionType")
    protected CollectionType collectionType;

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
