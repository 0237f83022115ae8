package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous root element, used as the whole GetContent request body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"contentRequest"})
@XmlRootElement(name = "GetContentRequest")
public class GetContentRequest {

    @XmlElement(name = "ContentRequest")
    protected List<ContentRequestType> contentRequest;
    // Boxed, so null omits the attribute rather than sending false.
    @XmlAttribute(name = "validateOnly")
    protected Boolean validateOnly;

    /**
     * Gets the value of the contentRequest property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the contentRequest property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContentRequest().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContentRequestType }
     * 
     * 
     */
    public List<ContentRequestType> getContentRequest() {
        // Created on first access, so it is never null here. Items added to the returned list are
        // sent.
        if (contentRequest == null) {
            contentRequest = new ArrayList<ContentRequestType>();
        }
        return this.contentRequest;
    }

    /**
     * Gets the value of the validateOnly property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isValidateOnly() {
        return validateOnly;
    }

    /**
     * Sets the value of the validateOnly property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setValidateOnly(Boolean value) {
        this.validateOnly = value;
    }

}
