/*
 * Binds a change request to XML: a required target reference, zero or more Action elements,
 * optional modified properties and an optional refresh filter as child elements, plus id and
 * updateSequenceNumber attributes. JAXB reads and writes the fields directly, so the accessors
 * serve callers that build or inspect a request. Actions have no setter; callers add them to the
 * live list that getAction returns.
 */
package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlID;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.adapters.CollapsedStringAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

/**
 * propOrder fixes the child element order on marshalling as target, actions, properties, filter;
 * changing this list changes the emitted element sequence.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeRequestType", propOrder = {
    "targetSpecification",
    "action",
    "actionProperties",
    "refreshFilter"
})
public class ChangeRequestType {

    @XmlElement(name = "TargetSpecification", required = true)
    protected ObjectReference targetSpecification;
    @XmlElement(name = "Action")
    protected List<ActionType> action;
    @XmlElement(name = "ActionProperties")
    protected ModifiedPropertiesType actionProperties;
    @XmlElement(name = "RefreshFilter")
    protected PropertyFilterType refreshFilter;
    // XmlID makes this value the identifier that XmlIDREF fields can point at, and
    // CollapsedStringAdapter trims and collapses whitespace on unmarshalling, so " a  b " is read
    // as "a b".
    @XmlAttribute(name = "id")
    @XmlJavaTypeAdapter(CollapsedStringAdapter.class)
    @XmlID
    @XmlSchemaType(name = "ID")
    protected String id;
    // Integer rather than int, so an absent attribute stays null and a null value is left out of
    // the output instead of being written as 0.
    @XmlAttribute(name = "updateSequenceNumber")
    protected Integer updateSequenceNumber;

    
    public ObjectReference getTargetSpecification() {
        return targetSpecification;
    }

    
    public void setTargetSpecification(ObjectReference value) {
        this.targetSpecification = value;
    }

    
    // Creates the list on first call and returns that same instance afterwards, so it is never
    // null, and changes to it go straight into the request; an empty list marshals as no Action
    // elements.
    public List<ActionType> getAction() {
        if (action == null) {
            action = new ArrayList<ActionType>();
        }
        return this.action;
    }

    
    public ModifiedPropertiesType getActionProperties() {
        return actionProperties;
    }

    
    public void setActionProperties(ModifiedPropertiesType value) {
        this.actionProperties = value;
    }

    
    public PropertyFilterType getRefreshFilter() {
        return refreshFilter;
    }

    
    public void setRefreshFilter(PropertyFilterType value) {
        this.refreshFilter = value;
    }

    
    public String getId() {
        return id;
    }

    
    public void setId(String value) {
        this.id = value;
    }

    
    public Integer getUpdateSequenceNumber() {
        return updateSequenceNumber;
    }

    
    public void setUpdateSequenceNumber(Integer value) {
        this.updateSequenceNumber = value;
    }

}
