/*
 * Extends ObjectValue with three optional attributes, originalIndex, newIndex and dependentAction,
 * bound by JAXB through the fields. The accessors only store and return them.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DependentObjectType")
public class DependentObjectType
    extends ObjectValue
{

    /**
     * Integer wrappers let each index be absent: null omits the attribute, whereas 0 would be
     * written as a real index.
     */
    @XmlAttribute(name = "originalIndex")
    protected Integer originalIndex;
    @XmlAttribute(name = "newIndex")
    protected Integer newIndex;
    /**
     * Kept as a plain string; this class does not check it against a set of allowed actions.
     */
    @XmlAttribute(name = "dependentAction")
    protected String dependentAction;

    
    public Integer getOriginalIndex() {
        return originalIndex;
    }

    
    public void setOriginalIndex(Integer value) {
        this.originalIndex = value;
    }

    
    public Integer getNewIndex() {
        return newIndex;
    }

    
    public void setNewIndex(Integer value) {
        this.newIndex = value;
    }

    
    public String getDependentAction() {
        return dependentAction;
    }

    
    public void setDependentAction(String value) {
        this.dependentAction = value;
    }

}
