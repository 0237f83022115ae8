/*
 * CollectionTerminatorType subtype that adds one optional continueFrom attribute, bound through
 * the field.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndOfPage")
public class EndOfPage
    extends CollectionTerminatorType
{

    /**
     * Stored and returned unchanged; this class does not parse or check the value.
     */
    @XmlAttribute(name = "continueFrom")
    protected String continueFrom;

    
    public String getContinueFrom() {
        return continueFrom;
    }

    
    public void setContinueFrom(String value) {
        this.continueFrom = value;
    }

}
