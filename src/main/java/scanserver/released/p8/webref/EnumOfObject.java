/*
 * Binds a property whose content is a list of ObjectValue entries, followed by an optional
 * collection terminator and an optional parent reference. It extends PropertyType. The terminator
 * is typed by its base, CollectionTerminatorType, so it can hold an EndOfCollection or an
 * EndOfPage. JAXB fills the fields directly; the list has no setter.
 */
package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Child elements are written as all Value entries first, then the terminator, then the parent
 * reference.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EnumOfObject", propOrder = {
    "value",
    "collectionTerminator",
    "parentReference"
})
public class EnumOfObject
    extends PropertyType
{

    // One Value element per list entry; an empty or null list writes none.
    @XmlElement(name = "Value")
    protected List<ObjectValue> value;
    @XmlElement(name = "CollectionTerminator")
    protected CollectionTerminatorType collectionTerminator;
    @XmlElement(name = "ParentReference")
    protected ObjectReference parentReference;

    
    // Creates the list on first call and then keeps returning the same instance, so it is never
    // null, and items added to it become part of this object's marshalled output.
    public List<ObjectValue> getValue() {
        if (value == null) {
            value = new ArrayList<ObjectValue>();
        }
        return this.value;
    }

    
    public CollectionTerminatorType getCollectionTerminator() {
        return collectionTerminator;
    }

    
    public void setCollectionTerminator(CollectionTerminatorType value) {
        this.collectionTerminator = value;
    }

    
    public ObjectReference getParentReference() {
        return parentReference;
    }

    
    public void setParentReference(ObjectReference value) {
        this.parentReference = value;
    }

}
