package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * complexType used to represent a collection terminator that carries an error stack.
 * 
 * <p>Java class for TraversalError complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "TraversalError", propOrder = {
    "errorStack"
})
public class TraversalError
    extends CollectionTerminatorType
{

    // Adds a required ErrorStack element to what CollectionTerminatorType carries. A null value is
    // left out when marshalling instead of failing.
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
