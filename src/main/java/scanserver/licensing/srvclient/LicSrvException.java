package scanserver.licensing.srvclient;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for LicSrvException complex type: the detail of the licence server's fault,
 * carrying its message.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "LicSrvException", propOrder = {
    "message"
})
public class LicSrvException {

    protected String message;

    /**
     * Gets the value of the message property.
     * 
     */
    public String getMessage() {
        return message;
    }

}
