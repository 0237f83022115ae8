package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent a search request for principals (users and groups).
 * 
 * <p>Java class for PrincipalSearch complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PrincipalSearch", propOrder = {
    "searchRealm",
    "searchPattern"
})
public class PrincipalSearch
    extends SearchRequestType
{

    // Both elements are required and are written in propOrder order: SearchRealm then
    // SearchPattern, after the inherited SelectionFilter. The setters still accept null, and a
    // null element is then missing from the output.
    @XmlElement(name = "SearchRealm", required = true)
    protected String searchRealm;
    @XmlElement(name = "SearchPattern", required = true)
    protected String searchPattern;
    // Boxed Booleans: null means the attribute is absent, which is distinct from false. Their isX
    // getters can return null, so unboxing without a check can throw NullPointerException.
    @XmlAttribute(name = "includeUsers")
    protected Boolean includeUsers;
    @XmlAttribute(name = "includeGroups")
    protected Boolean includeGroups;
    // Plain strings, not enums, so this class enforces no set of allowed values for type,
    // attribute or sort.
    @XmlAttribute(name = "principalSearchType")
    protected String principalSearchType;
    @XmlAttribute(name = "principalSearchAttribute")
    protected String principalSearchAttribute;
    @XmlAttribute(name = "principalSort")
    protected String principalSort;

    /**
     * Gets the value of the searchRealm property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchRealm() {
        return searchRealm;
    }

    /**
     * Sets the value of the searchRealm property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchRealm(String value) {
        this.searchRealm = value;
    }

    /**
     * Gets the value of the searchPattern property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchPattern() {
        return searchPattern;
    }

    /**
     * Sets the value of the searchPattern property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchPattern(String value) {
        this.searchPattern = value;
    }

    /**
     * Gets the value of the includeUsers property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIncludeUsers() {
        // An isX name on a Boolean wrapper is not a JavaBeans getter, but binding is unaffected
        // because access is by field.
        return includeUsers;
    }

    /**
     * Sets the value of the includeUsers property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIncludeUsers(Boolean value) {
        this.includeUsers = value;
    }

    /**
     * Gets the value of the includeGroups property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isIncludeGroups() {
        return includeGroups;
    }

    /**
     * Sets the value of the includeGroups property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setIncludeGroups(Boolean value) {
        this.includeGroups = value;
    }

    /**
     * Gets the value of the principalSearchType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrincipalSearchType() {
        return principalSearchType;
    }

    /**
     * Sets the value of the principalSearchType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrincipalSearchType(String value) {
        this.principalSearchType = value;
    }

    /**
     * Gets the value of the principalSearchAttribute property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrincipalSearchAttribute() {
        return principalSearchAttribute;
    }

    /**
     * Sets the value of the principalSearchAttribute property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrincipalSearchAttribute(String value) {
        this.principalSearchAttribute = value;
    }

    /**
     * Gets the value of the principalSort property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getPrincipalSort() {
        return principalSort;
    }

    /**
     * Sets the value of the principalSort property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setPrincipalSort(String value) {
        this.principalSort = value;
    }

}
