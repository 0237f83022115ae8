/*
 * Maps the CheckinAction schema type as an ActionType subtype with two optional flag attributes,
 * autoClassify and checkinMinorVersion, bound through the fields.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckinAction")
public class CheckinAction
    extends ActionType
{

    /**
     * Boolean wrappers keep three states: null leaves the attribute out of the XML, which is not
     * the same as writing false.
     */
    @XmlAttribute(name = "autoClassify")
    protected Boolean autoClassify;
    @XmlAttribute(name = "checkinMinorVersion")
    protected Boolean checkinMinorVersion;

    
    /**
     * Returns the wrapper and may return null, so unboxing it straight into a boolean throws
     * NullPointerException when the attribute was absent.
     */
    public Boolean isAutoClassify() {
        return autoClassify;
    }

    
    public void setAutoClassify(Boolean value) {
        this.autoClassify = value;
    }

    
    public Boolean isCheckinMinorVersion() {
        return checkinMinorVersion;
    }

    
    public void setCheckinMinorVersion(Boolean value) {
        this.checkinMinorVersion = value;
    }

}
