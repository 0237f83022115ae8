package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType representing a generic search request. This is the abstract base used by the derived classes representing specific kinds of searches.
 * 
 * <p>Java class for SearchRequestType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchRequestType", propOrder = {
    "selectionFilter"
})
@XmlSeeAlso({
    // Abstract base: requests are written with an xsi:type naming one of these subclasses. A
    // subclass missing from this list is unknown to a context built from the base.
    RepositorySearch.class,
    PrincipalSearch.class,
    StoredSearch.class
})
public abstract class SearchRequestType {

    // The only element at this level. It is emitted before every subclass element, for example
    // before SearchScope in RepositorySearch.
    @XmlElement(name = "SelectionFilter")
    protected PropertyFilterType selectionFilter;
    // All three attributes are boxed, so null leaves the attribute out. continueFrom is a string
    // this class never inspects.
    @XmlAttribute(name = "maxElements")
    protected Integer maxElements;
    @XmlAttribute(name = "continueFrom")
    protected String continueFrom;
    @XmlAttribute(name = "continuable")
    protected Boolean continuable;

    /**
     * Gets the value of the selectionFilter property.
     * 
     * @return
     *     possible object is
     *     {@link PropertyFilterType }
     *     
     */
    public PropertyFilterType getSelectionFilter() {
        return selectionFilter;
    }

    /**
     * Sets the value of the selectionFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link PropertyFilterType }
     *     
     */
    public void setSelectionFilter(PropertyFilterType value) {
        this.selectionFilter = value;
    }

    /**
     * Gets the value of the maxElements property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxElements() {
        return maxElements;
    }

    /**
     * Sets the value of the maxElements property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxElements(Integer value) {
        this.maxElements = value;
    }

    /**
     * Gets the value of the continueFrom property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getContinueFrom() {
        return continueFrom;
    }

    /**
     * Sets the value of the continueFrom property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setContinueFrom(String value) {
        this.continueFrom = value;
    }

    /**
     * Gets the value of the continuable property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isContinuable() {
        // May return null, so treat absence separately from false before unboxing.
        return continuable;
    }

    /**
     * Sets the value of the continuable property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setContinuable(Boolean value) {
        this.continuable = value;
    }

}
