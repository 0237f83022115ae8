package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Anonymous root element returned by getContent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"contentResponse"})
@XmlRootElement(name = "GetContentResponse")
public class GetContentResponse {

    @XmlElement(name = "ContentResponse")
    protected List<ContentResponseType> contentResponse;

    /**
     * Gets the value of the contentResponse property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the contentResponse property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getContentResponse().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ContentResponseType }
     * 
     * 
     */
    public List<ContentResponseType> getContentResponse() {
        // Created on first access, so a response without ContentResponse elements gives an empty
        // list, not null.
        if (contentResponse == null) {
            contentResponse = new ArrayList<ContentResponseType>();
        }
        return this.contentResponse;
    }

}
