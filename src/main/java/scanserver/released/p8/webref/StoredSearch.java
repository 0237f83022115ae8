package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAnyElement;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent a search request using a stored search object.
 * 
 * <p>Java class for StoredSearch complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "StoredSearch", propOrder = {
    "searchObject",
    "executeXML"
})
public class StoredSearch
    extends SearchRequestType
{

    // Written after the inherited SelectionFilter, in the order SearchObject then ExecuteXML. Both
    // are required by the schema, yet the setters accept null.
    @XmlElement(name = "SearchObject", required = true)
    protected ObjectReference searchObject;
    @XmlElement(name = "ExecuteXML", required = true)
    protected StoredSearch.ExecuteXML executeXML;
    // Same attribute as in RepositorySearch, but a separate field; the two classes do not share it
    // through SearchRequestType.
    @XmlAttribute(name = "repositorySearchMode")
    protected RepositorySearchModeType repositorySearchMode;

    /**
     * Gets the value of the searchObject property.
     * 
     * @return
     *     possible object is
     *     {@link ObjectReference }
     *     
     */
    public ObjectReference getSearchObject() {
        return searchObject;
    }

    /**
     * Sets the value of the searchObject property.
     * 
     * @param value
     *     allowed object is
     *     {@link ObjectReference }
     *     
     */
    public void setSearchObject(ObjectReference value) {
        this.searchObject = value;
    }

    /**
     * Gets the value of the executeXML property.
     * 
     * @return
     *     possible object is
     *     {@link StoredSearch.ExecuteXML }
     *     
     */
    public StoredSearch.ExecuteXML getExecuteXML() {
        return executeXML;
    }

    /**
     * Sets the value of the executeXML property.
     * 
     * @param value
     *     allowed object is
     *     {@link StoredSearch.ExecuteXML }
     *     
     */
    public void setExecuteXML(StoredSearch.ExecuteXML value) {
        this.executeXML = value;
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


    /**
     * Java class for anonymous complex type holding any single element.
     * 
     */
    @XmlAccessorType(XmlAccessType.FIELD)
    @XmlType(name = "", propOrder = {
        "any"
    })
    public static class ExecuteXML {

        // Anonymous type (name = ""): it cannot be named in xsi:type and appears only as
        // ExecuteXML content. With lax = true, a child whose element name the context knows is
        // unmarshalled into its bound class, and any other child arrives as a DOM Element. The
        // single Object field holds one element.
        @XmlAnyElement(lax = true)
        protected Object any;

        /**
         * Gets the value of the any property.
         * 
         * @return
         *     possible object is
         *     {@link Object }
         *     
         */
        public Object getAny() {
            return any;
        }

        /**
         * Sets the value of the any property.
         * 
         * @param value
         *     allowed object is
         *     {@link Object }
         *     
         */
        public void setAny(Object value) {
            this.any = value;
        }

    }

}
