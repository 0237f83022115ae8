package scanserver.licensing.srvclient;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each Java content interface and Java
 * element interface generated in the scanserver.licensing.srvclient package.
 * <p>
 * An ObjectFactory allows you to programatically construct new instances of the
 * Java representation for XML content. The Java representation of XML content
 * can consist of schema derived interfaces and classes representing the binding
 * of schema type definitions, element declarations and model groups. Factory
 * methods for each of these are provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * JAXB reads the XmlElementDecl methods below when building a context for this package, and
     * the element references in GetLicense and GetLicenseResponse resolve against them. Top-level
     * elements use the service namespace; return and instanceInfo have an empty one, so they are
     * written unqualified inside their parent.
     */
    private final static QName _LicSrvException_QNAME = new QName("http://srv.web.licensing.pelsatec/", "LicSrvException");
    private final static QName _GetLicense_QNAME = new QName("http://srv.web.licensing.pelsatec/", "getLicense");
    private final static QName _GetLicenseResponse_QNAME = new QName("http://srv.web.licensing.pelsatec/", "getLicenseResponse");
    private final static QName _GetLicenseResponseReturn_QNAME = new QName("", "return");
    private final static QName _GetLicenseInstanceInfo_QNAME = new QName("", "instanceInfo");

    /**
     * Create a new ObjectFactory that can be used to create new instances of
     * schema derived classes for package: scanserver.licensing.srvclient
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link LicSrvException }
     * 
     */
    public LicSrvException createLicSrvException() {
        return new LicSrvException();
    }

    /**
     * Create an instance of {@link GetLicense }
     * 
     */
    public GetLicense createGetLicense() {
        return new GetLicense();
    }

    /**
     * Create an instance of {@link GetLicenseResponse }
     * 
     */
    public GetLicenseResponse createGetLicenseResponse() {
        return new GetLicenseResponse();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link LicSrvException
     * }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://srv.web.licensing.pelsatec/", name = "LicSrvException")
    public JAXBElement<LicSrvException> createLicSrvException(LicSrvException value) {
        // The null scope makes this a global element, usable as a document root or as fault
        // detail.
        return new JAXBElement<LicSrvException>(_LicSrvException_QNAME, LicSrvException.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetLicense }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://srv.web.licensing.pelsatec/", name = "getLicense")
    public JAXBElement<GetLicense> createGetLicense(GetLicense value) {
        return new JAXBElement<GetLicense>(_GetLicense_QNAME, GetLicense.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link GetLicenseResponse
     * }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://srv.web.licensing.pelsatec/", name = "getLicenseResponse")
    public JAXBElement<GetLicenseResponse> createGetLicenseResponse(GetLicenseResponse value) {
        return new JAXBElement<GetLicenseResponse>(_GetLicenseResponse_QNAME, GetLicenseResponse.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[]
     * }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "", name = "return", scope = GetLicenseResponse.class)
    public JAXBElement<byte[]> createGetLicenseResponseReturn(byte[] value) {
        // The GetLicenseResponse scope limits this declaration to elements inside that type, so a
        // "return" element elsewhere is not bound to it.
        return new JAXBElement<byte[]>(_GetLicenseResponseReturn_QNAME, byte[].class, GetLicenseResponse.class, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link byte[] }{@code >}
     * 
     */
    @XmlElementDecl(namespace = "", name = "instanceInfo", scope = GetLicense.class)
    public JAXBElement<byte[]> createGetLicenseInstanceInfo(byte[] value) {
        // Use this to fill GetLicense.instanceInfo so the value carries the name and scope its
        // reference expects; a null array gives a nil element rather than none.
        return new JAXBElement<byte[]>(_GetLicenseInstanceInfo_QNAME, byte[].class, GetLicense.class, value);
    }

}
