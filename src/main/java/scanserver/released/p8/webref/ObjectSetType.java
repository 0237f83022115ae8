package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectSetType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectSetType", propOrder = {
    "object",
    "collectionTerminator"
})
@XmlSeeAlso({
    // GetSearchMetadataResponse extends this class. Listing it lets fields and elements typed
    // ObjectSetType hold that subclass.
    GetSearchMetadataResponse.class
})
public class ObjectSetType {

    // propOrder puts every Object element before the CollectionTerminator element. List order is
    // document order.
    @XmlElement(name = "Object")
    protected List<ObjectValue> object;
    // A single optional element: null means no terminator is written. When present, it follows the
    // last Object element.
    @XmlElement(name = "CollectionTerminator")
    protected CollectionTerminatorType collectionTerminator;

    /**
     * Gets the value of the object property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the object property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObject().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ObjectValue }
     * 
     * 
     */
    public List<ObjectValue> getObject() {
        // Created on first access, so callers get a live list that is never null. An empty set
        // marshals with no Object elements.
        if (object == null) {
            object = new ArrayList<ObjectValue>();
        }
        return this.object;
    }

    /**
     * Gets the value of the collectionTerminator property.
     * 
     * @return
     *     possible object is
     *     {@link CollectionTerminatorType }
     *     
     */
    public CollectionTerminatorType getCollectionTerminator() {
        return collectionTerminator;
    }

    /**
     * Sets the value of the collectionTerminator property.
     * 
     * @param value
     *     allowed object is
     *     {@link CollectionTerminatorType }
     *     
     */
    public void setCollectionTerminator(CollectionTerminatorType value) {
        this.collectionTerminator = value;
    }

}
