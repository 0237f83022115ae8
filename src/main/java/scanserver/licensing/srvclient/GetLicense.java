package scanserver.licensing.srvclient;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElementRef;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for getLicense complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "getLicense", propOrder = {
    "licenseKey",
    "instanceInfo"
})
public class GetLicense {

    // Field access with the propOrder above writes licenseKey before instanceInfo; a null key
    // omits its element.
    protected String licenseKey;
    // Wrapped so the element takes the unqualified name "instanceInfo" declared in ObjectFactory
    // with GetLicense scope; a null field sends no element at all.
    @XmlElementRef(name = "instanceInfo", type = JAXBElement.class)
    protected JAXBElement<byte[]> instanceInfo;

    /**
     * Gets the value of the licenseKey property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getLicenseKey() {
        return licenseKey;
    }

    /**
     * Sets the value of the licenseKey property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setLicenseKey(String value) {
        this.licenseKey = value;
    }

    /**
     * Gets the value of the instanceInfo property.
     * 
     * @return
     *     possible object is
     *     {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *     
     */
    public JAXBElement<byte[]> getInstanceInfo() {
        return instanceInfo;
    }

    /**
     * Sets the value of the instanceInfo property.
     * 
     * @param value
     *     allowed object is
     *     {@link JAXBElement }{@code <}{@link byte[]}{@code >}
     *     
     */
    public void setInstanceInfo(JAXBElement<byte[]> value) {
        this.instanceInfo = value;
    }

}
