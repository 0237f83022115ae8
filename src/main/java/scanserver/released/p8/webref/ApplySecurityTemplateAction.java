/*
 * Maps the ApplySecurityTemplateAction schema type as an ActionType subtype that carries only an
 * applyStateId attribute, read and written by JAXB directly through the field.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ApplySecurityTemplateAction")
public class ApplySecurityTemplateAction
    extends ActionType
{

    /**
     * required=true marks the attribute as mandatory in the schema only; the setter still accepts
     * null.
     */
    @XmlAttribute(name = "applyStateId", required = true)
    protected String applyStateId;

    
    public String getApplyStateId() {
        return applyStateId;
    }

    
    public void setApplyStateId(String value) {
        this.applyStateId = value;
    }

}
