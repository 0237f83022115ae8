package scanserver.released.p8.webref;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent a property filter.  The filter is specified using a set of included and excluded properties.
 * 
 * <p>Java class for PropertyFilterType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "PropertyFilterType", propOrder = {
    "includeProperties",
    "includeTypes",
    "excludeProperties"
})
public class PropertyFilterType {

    // propOrder fixes the element order: all IncludeProperties, then IncludeTypes, then
    // ExcludeProperties. Reordering propOrder changes both the schema and the emitted XML.
    @XmlElement(name = "IncludeProperties")
    protected List<FilterElementType> includeProperties;
    @XmlElement(name = "IncludeTypes")
    protected List<FilterElementType> includeTypes;
    // Excluded properties are plain strings, unlike the included entries, which are
    // FilterElementType objects.
    @XmlElement(name = "ExcludeProperties")
    protected List<String> excludeProperties;
    // Boxed limits: null means the attribute is not sent, which is distinct from an explicit 0.
    @XmlAttribute(name = "maxRecursion")
    protected Integer maxRecursion;
    // Typed as unsignedLong, so valid values run from 0 to 18446744073709551615 (2^64 - 1), past
    // the range of long. setMaxSize accepts any BigInteger, negatives included, so keeping to this
    // range is up to the caller.
    @XmlAttribute(name = "maxSize")
    @XmlSchemaType(name = "unsignedLong")
    protected BigInteger maxSize;
    // This attribute is separate from the maxElements on SearchRequestType; setting one does not
    // set the other.
    @XmlAttribute(name = "maxElements")
    protected Integer maxElements;
    @XmlAttribute(name = "levelDependents")
    protected Boolean levelDependents;

    /**
     * Gets the value of the includeProperties property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the includeProperties property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIncludeProperties().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FilterElementType }
     * 
     * 
     */
    public List<FilterElementType> getIncludeProperties() {
        // The three list getters create their list on first call. An absent element therefore
        // reads back as an empty list, and a non-null result says nothing about whether the XML
        // carried it.
        if (includeProperties == null) {
            includeProperties = new ArrayList<FilterElementType>();
        }
        return this.includeProperties;
    }

    /**
     * Gets the value of the includeTypes property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the includeTypes property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getIncludeTypes().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link FilterElementType }
     * 
     * 
     */
    public List<FilterElementType> getIncludeTypes() {
        if (includeTypes == null) {
            includeTypes = new ArrayList<FilterElementType>();
        }
        return this.includeTypes;
    }

    /**
     * Gets the value of the excludeProperties property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the excludeProperties property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getExcludeProperties().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getExcludeProperties() {
        if (excludeProperties == null) {
            excludeProperties = new ArrayList<String>();
        }
        return this.excludeProperties;
    }

    /**
     * Gets the value of the maxRecursion property.
     * 
     * @return
     *     possible object is
     *     {@link Integer }
     *     
     */
    public Integer getMaxRecursion() {
        return maxRecursion;
    }

    /**
     * Sets the value of the maxRecursion property.
     * 
     * @param value
     *     allowed object is
     *     {@link Integer }
     *     
     */
    public void setMaxRecursion(Integer value) {
        this.maxRecursion = value;
    }

    /**
     * Gets the value of the maxSize property.
     * 
     * @return
     *     possible object is
     *     {@link BigInteger }
     *     
     */
    public BigInteger getMaxSize() {
        return maxSize;
    }

    /**
     * Sets the value of the maxSize property.
     * 
     * @param value
     *     allowed object is
     *     {@link BigInteger }
     *     
     */
    public void setMaxSize(BigInteger value) {
        this.maxSize = value;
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
     * Gets the value of the levelDependents property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isLevelDependents() {
        // May return null when the attribute is absent, so check before unboxing.
        return levelDependents;
    }

    /**
     * Sets the value of the levelDependents property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setLevelDependents(Boolean value) {
        this.levelDependents = value;
    }

}
