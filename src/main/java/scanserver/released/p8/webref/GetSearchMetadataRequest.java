package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder fixes the element order as SearchScope, ClassFilter, PropertyFilter. Renaming a field
 * without updating propOrder makes JAXB context creation fail.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"searchScope", "classFilter", "propertyFilter"})
@XmlRootElement(name = "GetSearchMetadataRequest")
public class GetSearchMetadataRequest {

    // Required by the schema but not checked here. A null scope is sent as a missing element.
    @XmlElement(name = "SearchScope", required = true)
    protected SearchScopeType searchScope;
    // Optional. Null omits the ClassFilter element.
    @XmlElement(name = "ClassFilter")
    protected String classFilter;
    // Optional. Null omits the PropertyFilter element.
    @XmlElement(name = "PropertyFilter")
    protected PropertyFilterType propertyFilter;

    /**
     * Gets the value of the searchScope property.
     * 
     * @return
     *     possible object is
     *     {@link SearchScopeType }
     *     
     */
    public SearchScopeType getSearchScope() {
        return searchScope;
    }

    /**
     * Sets the value of the searchScope property.
     * 
     * @param value
     *     allowed object is
     *     {@link SearchScopeType }
     *     
     */
    public void setSearchScope(SearchScopeType value) {
        this.searchScope = value;
    }

    /**
     * Gets the value of the classFilter property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClassFilter() {
        return classFilter;
    }

    /**
     * Sets the value of the classFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClassFilter(String value) {
        this.classFilter = value;
    }

    /**
     * Gets the value of the propertyFilter property.
     * 
     * @return
     *     possible object is
     *     {@link PropertyFilterType }
     *     
     */
    public PropertyFilterType getPropertyFilter() {
        return propertyFilter;
    }

    /**
     * Sets the value of the propertyFilter property.
     * 
     * @param value
     *     allowed object is
     *     {@link PropertyFilterType }
     *     
     */
    public void setPropertyFilter(PropertyFilterType value) {
        this.propertyFilter = value;
    }

}
