/*
 * Maps the ContentData schema type as a ModifiablePropertyType subtype whose one required Value
 * child element holds a ContentType.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentData", propOrder = {
    "value"
})
public class ContentData
    extends ModifiablePropertyType
{

    // Typed as abstract ContentType, so the element must resolve to a concrete subtype such as
    // InlineContent when unmarshalled.
    @XmlElement(name = "Value", required = true)
    protected ContentType value;

    
    public ContentType getValue() {
        return value;
    }

    
    public void setValue(ContentType value) {
        this.value = value;
    }

}
