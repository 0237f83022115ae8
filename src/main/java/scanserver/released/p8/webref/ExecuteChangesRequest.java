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
 * An empty type name makes this an anonymous schema type. The root element annotation lets it
 * stand alone as the whole ExecuteChanges request body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"changeRequest"})
@XmlRootElement(name = "ExecuteChangesRequest")
public class ExecuteChangesRequest {

    @XmlElement(name = "ChangeRequest")
    protected List<ChangeRequestType> changeRequest;
    // Boxed so that an unset value leaves the attribute off instead of sending false.
    @XmlAttribute(name = "refresh")
    protected Boolean refresh;

    /**
     * Gets the value of the changeRequest property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the changeRequest property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChangeRequest().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ChangeRequestType }
     * 
     * 
     */
    public List<ChangeRequestType> getChangeRequest() {
        // Created on first access, so a request with no ChangeRequest entries yields an empty list
        // here, never null.
        if (changeRequest == null) {
            changeRequest = new ArrayList<ChangeRequestType>();
        }
        return this.changeRequest;
    }

    /**
     * Gets the value of the refresh property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isRefresh() {
        return refresh;
    }

    /**
     * Sets the value of the refresh property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setRefresh(Boolean value) {
        this.refresh = value;
    }

}
