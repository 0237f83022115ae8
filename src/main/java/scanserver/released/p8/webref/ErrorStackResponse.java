package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Field access means JAXB reads and writes errorStack directly, so the getter and setter are
 * bypassed during marshalling.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorStackResponse", propOrder = {"errorStack"})
public class ErrorStackResponse
    extends ObjectResponseType
{

    // Required by the schema, but nothing here enforces it. An unset field stays null.
    @XmlElement(name = "ErrorStack", required = true)
    protected ErrorStackType errorStack;

    /**
     * Gets the value of the errorStack property.
     * 
     * @return
     *     possible object is
     *     {@link ErrorStackType }
     *     
     */
    public ErrorStackType getErrorStack() {
        return errorStack;
    }

    /**
     * Sets the value of the errorStack property.
     * 
     * @param value
     *     allowed object is
     *     {@link ErrorStackType }
     *     
     */
    public void setErrorStack(ErrorStackType value) {
        this.errorStack = value;
    }

}
