package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LockAction complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LockAction")
public class LockAction
    extends ActionType
{

    /**
     * The schema type is unsignedInt, so valid values are 0 to 4294967295, which is why this is a
     * long. The setter does not check that range. Because the field is a primitive, the required
     * attribute is always written, as 0 when never set.
     */
    @XmlAttribute(name = "timeout", required = true)
    @XmlSchemaType(name = "unsignedInt")
    protected long timeout;
    /**
     * Optional attribute: null leaves it out of the XML. It is not tied to the timeout in any way.
     */
    @XmlAttribute(name = "owner")
    protected String owner;

    /**
     * Gets the value of the timeout property.
     * 
     */
    public long getTimeout() {
        return timeout;
    }

    /**
     * Sets the value of the timeout property.
     * 
     */
    public void setTimeout(long value) {
        this.timeout = value;
    }

    /**
     * Gets the value of the owner property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getOwner() {
        return owner;
    }

    /**
     * Sets the value of the owner property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setOwner(String value) {
        this.owner = value;
    }

}
