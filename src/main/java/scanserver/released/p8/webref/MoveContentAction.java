package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for MoveContentAction complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "MoveContentAction")
public class MoveContentAction
    extends ActionType
{

    /**
     * The attribute is required, but the field starts as null and the setter accepts null. Callers
     * must set it themselves for output that matches the schema.
     */
    @XmlAttribute(name = "targetPolicyId", required = true)
    protected String targetPolicyId;
    /**
     * Boolean rather than boolean, so null means the attribute is absent. Callers must treat null
     * apart from false.
     */
    @XmlAttribute(name = "moveAllVersions")
    protected Boolean moveAllVersions;

    /**
     * Gets the value of the targetPolicyId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getTargetPolicyId() {
        return targetPolicyId;
    }

    /**
     * Sets the value of the targetPolicyId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setTargetPolicyId(String value) {
        this.targetPolicyId = value;
    }

    /**
     * Gets the value of the moveAllVersions property.
     * 
     * @return
     *     possible object is
     *     {@link Boolean }
     *     
     */
    public Boolean isMoveAllVersions() {
        // This can return null. Unboxing the result straight into a boolean would throw
        // NullPointerException.
        return moveAllVersions;
    }

    /**
     * Sets the value of the moveAllVersions property.
     * 
     * @param value
     *     allowed object is
     *     {@link Boolean }
     *     
     */
    public void setMoveAllVersions(Boolean value) {
        this.moveAllVersions = value;
    }

}
