package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent a repository search request.
 * 
 * <p>Java class for RepositorySearch complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RepositorySearch", propOrder = {
    "searchScope",
    "searchSQL"
})
public class RepositorySearch
    extends SearchRequestType
{

    // SearchScopeType is abstract, so the scope is written with an xsi:type naming a concrete
    // subclass such as ObjectStoreScope or MergedScope. Although required, a null scope is omitted
    // rather than rejected.
    @XmlElement(name = "SearchScope", required = true)
    protected SearchScopeType searchScope;
    // The query is carried as element content, so the marshaller escapes markup characters in it;
    // callers do not.
    @XmlElement(name = "SearchSQL", required = true)
    protected String searchSQL;
    // Null means no repositorySearchMode attribute. Otherwise the attribute carries "Rows" or
    // "Objects".
    @XmlAttribute(name = "repositorySearchMode")
    protected RepositorySearchModeType repositorySearchMode;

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
     * Gets the value of the searchSQL property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getSearchSQL() {
        return searchSQL;
    }

    /**
     * Sets the value of the searchSQL property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setSearchSQL(String value) {
        this.searchSQL = value;
    }

    /**
     * Gets the value of the repositorySearchMode property.
     * 
     * @return
     *     possible object is
     *     {@link RepositorySearchModeType }
     *     
     */
    public RepositorySearchModeType getRepositorySearchMode() {
        return repositorySearchMode;
    }

    /**
     * Sets the value of the repositorySearchMode property.
     * 
     * @param value
     *     allowed object is
     *     {@link RepositorySearchModeType }
     *     
     */
    public void setRepositorySearchMode(RepositorySearchModeType value) {
        this.repositorySearchMode = value;
    }

}
