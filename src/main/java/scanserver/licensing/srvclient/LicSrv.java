/*
 * Declares the JAX-WS client contract for a remote licensing service. Its one operation sends a
 * license key string and raw instance bytes, and gets license bytes back or a
 * LicSrvException_Exception fault. Calls are marshalled through the GetLicense and
 * GetLicenseResponse wrapper classes.
 */
package scanserver.licensing.srvclient;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebResult;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * This namespace must equal the one in the request/response wrappers and package schema, or
 * messages will not bind.
 */
@WebService(name = "LicSrv", targetNamespace = "http://srv.web.licensing.pelsatec/")
@XmlSeeAlso({
    // Registers ObjectFactory so JAXB can build the wrapper and fault types.
    ObjectFactory.class
})
public interface LicSrv {


    /**
     * 
     * @param licenseKey
     * @param instanceInfo
     * @return
     *     returns byte[]
     * @throws LicSrvException_Exception
     */
    @WebMethod
    @WebResult(targetNamespace = "")
    @RequestWrapper(localName = "getLicense", targetNamespace = "http://srv.web.licensing.pelsatec/", className = "scanserver.licensing.srvclient.GetLicense")
    @ResponseWrapper(localName = "getLicenseResponse", targetNamespace = "http://srv.web.licensing.pelsatec/", className = "scanserver.licensing.srvclient.GetLicenseResponse")
    public byte[] getLicense(
        @WebParam(name = "licenseKey", targetNamespace = "")
        String licenseKey,
        @WebParam(name = "instanceInfo", targetNamespace = "")
        byte[] instanceInfo)
        throws LicSrvException_Exception
    ;

}
