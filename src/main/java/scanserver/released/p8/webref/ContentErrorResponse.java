/*
 * Maps the ContentErrorResponse schema type as a ContentResponseType subtype that carries one
 * required ErrorStack child element.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentErrorResponse", propOrder = {
    "errorStack"
})
public class ContentErrorResponse
    extends ContentResponseType
{

    // required=true is schema metadata; a null value is not rejected by this class.
    @XmlElement(name = "ErrorStack", required = true)
    protected ErrorStackType errorStack;

    
    public ErrorStackType getErrorStack() {
        return errorStack;
    }

    
    public void setErrorStack(ErrorStackType value) {
        this.errorStack = value;
    }

}
