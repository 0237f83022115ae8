/*
 * JAX-WS service client that locates the licensing service's WSDL and hands out typed LicSrv
 * proxies for its one port. A static block parses the fixed WSDL URL once, and the no-argument
 * constructor uses it, while the two-argument constructor lets callers supply another WSDL
 * location and service name.
 */
package scanserver.licensing.srvclient;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(
    name = "LicSrv",
    wsdlLocation = "http://127.0.0.1/LicSrv.wsdl",
    targetNamespace = "http://srv.web.licensing.pelsatec/")
public class LicSrv_Service extends Service {

    private final static URL LICSRV_WSDL_LOCATION;

    private final static WebServiceException LICSRV_EXCEPTION;
    private final static QName LICSRV_QNAME = new QName("http://srv.web.licensing.pelsatec/", "LicSrv");

    static {
        URL url = null;
        WebServiceException e = null;
        // A parse failure is stored rather than thrown, so loading the class still succeeds and
        // only the default constructor fails later.
        try {
            url = new URL("http://127.0.0.1/LicSrv.wsdl");
        } catch (MalformedURLException ex) {
            e = new WebServiceException(ex);
        }
        LICSRV_WSDL_LOCATION = url;
        LICSRV_EXCEPTION = e;
    }

    public LicSrv_Service() {
        super(__getWsdlLocation(), LICSRV_QNAME);
    }

    public LicSrv_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     *
     * @return
     *     returns LicSrv
     */
    @WebEndpoint(name = "LicSrvPort")
    public LicSrv getLicSrvPort() {
        // The port name must match the WSDL's port, in the same namespace as the service name.
        return super.getPort(new QName("http://srv.web.licensing.pelsatec/", "LicSrvPort"), LicSrv.class);
    }

    /**
     *
     * @param features
     *     A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns LicSrv
     */
    @WebEndpoint(name = "LicSrvPort")
    public LicSrv getLicSrvPort(WebServiceFeature... features) {
        return super.getPort(new QName("http://srv.web.licensing.pelsatec/", "LicSrvPort"), LicSrv.class, features);
    }

    private static URL __getWsdlLocation() {
        // Rethrows the WebServiceException recorded during static initialization, the same
        // instance on each call.
        if (LICSRV_EXCEPTION!= null) {
            throw LICSRV_EXCEPTION;
        }
        return LICSRV_WSDL_LOCATION;
    }

}
