package scanserver.released.p8.webref;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

/**
 * Simple content: the element text is the value, and every limit travels as an attribute on that
 * same element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FilterElementType", propOrder = {"value"})
public class FilterElementType {

    @XmlValue
    protected String value;
    // All limits are boxed. Null leaves the attribute off instead of sending 0.
    @XmlAttribute(name = "maxRecursion")
    protected Integer maxRecursion;
    // An unsignedLong goes up to 18446744073709551615, which is above Long.MAX_VALUE, hence
    // BigInteger. Negative values fall outside that schema type and are not checked here.
    @XmlAttribute(name = "maxSize")
    @XmlSchemaType(name = "unsignedLong")
    protected BigInteger maxSize;
    @XmlAttribute(name = "maxElements")
    protected Integer maxElements;
    // Null omits the attribute, which is not the same as sending false.
    @XmlAttribute(name = "levelDependents")
    protected Boolean levelDependents;

    /**
     * Gets the value of the value property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getValue() {
        return value;
    }

    /**
     * Sets the value of the value property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setValue(String value) {
        this.value = value;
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
