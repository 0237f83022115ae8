/*
 * Maps the ChangeStateAction schema type as an ActionType subtype holding one required
 * lifecycleAction attribute, which JAXB binds through the field.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeStateAction")
public class ChangeStateAction
    extends ActionType
{

    /**
     * The string is stored and returned as given; this class does not check it against any list of
     * values.
     */
    @XmlAttribute(name = "lifecycleAction", required = true)
    protected String lifecycleAction;

    
    public String getLifecycleAction() {
        return lifecycleAction;
    }

    
    public void setLifecycleAction(String value) {
        this.lifecycleAction = value;
    }

}
