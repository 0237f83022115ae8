/*
 * Maps the ChangeClassAction schema type as an ActionType subtype that carries one newClass
 * attribute, which JAXB binds through the field.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ChangeClassAction")
public class ChangeClassAction
    extends ActionType
{

    /**
     * required=true is schema metadata; nothing in this class rejects a null value.
     */
    @XmlAttribute(name = "newClass", required = true)
    protected String newClass;

    
    public String getNewClass() {
        return newClass;
    }

    
    public void setNewClass(String value) {
        this.newClass = value;
    }

}
