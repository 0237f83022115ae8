package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "InstallAddOnAction")
public class InstallAddOnAction
    extends ActionType
{

    /**
     * Required by the schema, but a null value is not rejected here. The attribute is simply left
     * off.
     */
    @XmlAttribute(name = "addOnId", required = true)
    protected String addOnId;

    /**
     * Gets the value of the addOnId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getAddOnId() {
        return addOnId;
    }

    /**
     * Sets the value of the addOnId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setAddOnId(String value) {
        this.addOnId = value;
    }

}
