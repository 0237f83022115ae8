package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * This is the anonymous root element returned by executeChanges. It is only ever seen as that
 * element.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"changeResponse"})
@XmlRootElement(name = "ExecuteChangesResponse")
public class ExecuteChangesResponse {

    @XmlElement(name = "ChangeResponse")
    protected List<ChangeResponseType> changeResponse;

    /**
     * Gets the value of the changeResponse property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the changeResponse property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getChangeResponse().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ChangeResponseType }
     * 
     * 
     */
    public List<ChangeResponseType> getChangeResponse() {
        // Created on first access, so a response without ChangeResponse elements yields an empty
        // list, not null. The list returned is the live one.
        if (changeResponse == null) {
            changeResponse = new ArrayList<ChangeResponseType>();
        }
        return this.changeResponse;
    }

}
