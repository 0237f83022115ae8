package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MergedScope complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MergedScope", propOrder = {
    "componentScope"
})
public class MergedScope
    extends SearchScopeType
{

    // required = true describes the schema only. The list may still be empty, and then no
    // ComponentScope element is written. Entries are SearchScopeType, so a MergedScope can contain
    // another MergedScope.
    @XmlElement(name = "ComponentScope", required = true)
    protected List<SearchScopeType> componentScope;
    // Optional attribute: null omits it. Any String is written as given, with no check against a
    // set of modes.
    @XmlAttribute(name = "mergeMode")
    protected String mergeMode;

    /**
     * Gets the value of the componentScope property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the componentScope property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getComponentScope().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link SearchScopeType }
     * 
     * 
     */
    public List<SearchScopeType> getComponentScope() {
        // Lazily created so the result is never null. Adds through the returned list are what gets
        // marshalled as ComponentScope elements.
        if (componentScope == null) {
            componentScope = new ArrayList<SearchScopeType>();
        }
        return this.componentScope;
    }

    /**
     * Gets the value of the mergeMode property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMergeMode() {
        return mergeMode;
    }

    /**
     * Sets the value of the mergeMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMergeMode(String value) {
        this.mergeMode = value;
    }

}
