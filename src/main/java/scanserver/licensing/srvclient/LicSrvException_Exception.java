/*
 * Checked exception that the JAX-WS client raises when the licensing service answers with a SOAP
 * fault. It carries the fault's detail bean beside the message and the optional cause, and callers
 * read it back through getFaultInfo.
 */
package scanserver.licensing.srvclient;

import javax.xml.ws.WebFault;

@WebFault(name = "LicSrvException", targetNamespace = "http://srv.web.licensing.pelsatec/")
public class LicSrvException_Exception
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private LicSrvException faultInfo;

    public LicSrvException_Exception(String message, LicSrvException faultInfo) {
        super(message);
        this.faultInfo = faultInfo;
    }

    public LicSrvException_Exception(String message, LicSrvException faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: scanserver.licensing.srvclient.LicSrvException
     */
    public LicSrvException getFaultInfo() {
        // Returns the bean exactly as it was handed to the constructor, which may be null.
        return faultInfo;
    }

}
