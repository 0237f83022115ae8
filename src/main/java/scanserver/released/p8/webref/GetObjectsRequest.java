package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous root element, used as the whole GetObjects request body.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"objectRequest"})
@XmlRootElement(name = "GetObjectsRequest")
public class GetObjectsRequest {

    @XmlElement(name = "ObjectRequest")
    protected List<ObjectRequestType> objectRequest;

    /**
     * Gets the value of the objectRequest property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the objectRequest property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObjectRequest().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ObjectRequestType }
     * 
     * 
     */
    public List<ObjectRequestType> getObjectRequest() {
        // Created on first access, so it is never null. Items added to the returned list are sent
        // in order.
        if (objectRequest == null) {
            objectRequest = new ArrayList<ObjectRequestType>();
        }
        return this.objectRequest;
    }

}
