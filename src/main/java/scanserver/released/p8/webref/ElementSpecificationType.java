/*
 * Binds an element that has no content and two optional integer attributes, itemIndex and
 * elementSequenceNumber, used by ContentElementResponse to point at one content element.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ElementSpecificationType")
public class ElementSpecificationType {

    /**
     * Both fields are Integer, so either can be null and then the attribute is left out of the
     * output.
     */
    @XmlAttribute(name = "itemIndex")
    protected Integer itemIndex;
    @XmlAttribute(name = "elementSequenceNumber")
    protected Integer elementSequenceNumber;

    
    public Integer getItemIndex() {
        return itemIndex;
    }

    
    public void setItemIndex(Integer value) {
        this.itemIndex = value;
    }

    
    public Integer getElementSequenceNumber() {
        return elementSequenceNumber;
    }

    
    public void setElementSequenceNumber(Integer value) {
        this.elementSequenceNumber = value;
    }

}
