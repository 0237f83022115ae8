package scanserver.released.p8.webref;

import javax.xml.ws.WebFault;

/**
 * Mapped to the ErrorStack fault element. The detail is bound to FaultStackType, which has the
 * same fields as ErrorStackType.
 */
@WebFault(name = "ErrorStack", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema")
public class FaultResponse
    extends Exception
{

    /**
     * Java type that goes as soapenv:Fault detail element.
     * 
     */
    private FaultStackType faultInfo;

    /**
     * 
     * @param message
     * @param faultInfo
     */
    public FaultResponse(String message, FaultStackType faultInfo) {
        // faultInfo is stored as given, so getFaultInfo can return null.
        super(message);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @param message
     * @param faultInfo
     * @param cause
     */
    public FaultResponse(String message, FaultStackType faultInfo, Throwable cause) {
        super(message, cause);
        this.faultInfo = faultInfo;
    }

    /**
     * 
     * @return
     *     returns fault bean: scanserver.released.p8.webref.FaultStackType
     */
    public FaultStackType getFaultInfo() {
        return faultInfo;
    }

}
