/*
 * Provides a JAX-WS client entry point for the repository's MTOM web service. The static block
 * builds the built-in WSDL URL once; a malformed URL is wrapped in a WebServiceException and
 * stored, so class loading does not fail. The no-argument constructor fetches the URL through
 * __getWsdlLocation, which rethrows that stored exception. Both port getters return a proxy typed
 * as FNCEWS40PortType for the FNCEWS40MTOMPort port.
 */
package scanserver.released.p8.webref;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

/**
 * This is the defining service description for the FileNet P8 web service.
 *         
 * 
 */
@WebServiceClient(name = "FNCEWS40Service", targetNamespace = "http://www.filenet.com/ns/fnce/2006/11/ws/MTOM/wsdl", wsdlLocation = "file:/var/lib/jenkins/workspace/Batch-Capture-7.0/it-7.0/src/custom-released/src/IBMFilenetP8Export/web-refs/fncews40mtom.wsdl")
public class FNCEWS40Service
    extends Service
{

    /**
     * After the static block exactly one of these two is non-null: the URL on success, the
     * exception on failure.
     */
    private final static URL FNCEWS40SERVICE_WSDL_LOCATION;
    private final static WebServiceException FNCEWS40SERVICE_EXCEPTION;
    private final static QName FNCEWS40SERVICE_QNAME = new QName("http://www.filenet.com/ns/fnce/2006/11/ws/MTOM/wsdl", "FNCEWS40Service");

    static {
        URL url = null;
        WebServiceException e = null;
        try {
            url = new URL("file:/var/lib/jenkins/workspace/Batch-Capture-7.0/it-7.0/src/custom-released/src/IBMFilenetP8Export/web-refs/fncews40mtom.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        FNCEWS40SERVICE_WSDL_LOCATION = url;
        FNCEWS40SERVICE_EXCEPTION = e;
    }

    /**
     * Throws the stored WebServiceException if the built-in URL was malformed; the two-argument
     * constructor avoids this by taking the caller's WSDL location and service name.
     */
    public FNCEWS40Service() {
        super(__getWsdlLocation(), FNCEWS40SERVICE_QNAME);
    }

    public FNCEWS40Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * 
     * @return
     *     returns FNCEWS40PortType
     */
    @WebEndpoint(name = "FNCEWS40MTOMPort")
    public FNCEWS40PortType getFNCEWS40MTOMPort() {
        // The namespace and local part must match a port in the loaded WSDL, or getPort fails with
        // a WebServiceException.
        return super.getPort(new QName("http://www.filenet.com/ns/fnce/2006/11/ws/MTOM/wsdl", "FNCEWS40MTOMPort"), FNCEWS40PortType.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns FNCEWS40PortType
     */
    @WebEndpoint(name = "FNCEWS40MTOMPort")
    public FNCEWS40PortType getFNCEWS40MTOMPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://www.filenet.com/ns/fnce/2006/11/ws/MTOM/wsdl", "FNCEWS40MTOMPort"), FNCEWS40PortType.class, features);
    }

    /**
     * The URL error is raised here, when a caller first uses the default constructor, rather than
     * when the class loads.
     */
    private static URL __getWsdlLocation() {
        if (FNCEWS40SERVICE_EXCEPTION!= null) {
            throw FNCEWS40SERVICE_EXCEPTION;
        }
        return FNCEWS40SERVICE_WSDL_LOCATION;
    }

}
