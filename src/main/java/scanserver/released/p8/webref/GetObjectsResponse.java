package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous root element returned by getObjects.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"objectResponse"})
@XmlRootElement(name = "GetObjectsResponse")
public class GetObjectsResponse {

    @XmlElement(name = "ObjectResponse")
    protected List<ObjectResponseType> objectResponse;

    /**
     * Gets the value of the objectResponse property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the objectResponse property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getObjectResponse().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ObjectResponseType }
     * 
     * 
     */
    public List<ObjectResponseType> getObjectResponse() {
        // Created on first access, so a response without ObjectResponse elements gives an empty
        // list, not null.
        if (objectResponse == null) {
            objectResponse = new ArrayList<ObjectResponseType>();
        }
        return this.objectResponse;
    }

}
