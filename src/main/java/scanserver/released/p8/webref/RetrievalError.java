package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent an error that occurred during a retrieval.
 * 
 * <p>Java class for RetrievalError complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "RetrievalError", propOrder = {
    "errorStack"
})
public class RetrievalError
    extends WithObjectIdentityType
{

    // Identity comes from WithObjectIdentityType; this class adds only the required ErrorStack
    // element. A null ErrorStack is left out on marshal instead of failing.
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
