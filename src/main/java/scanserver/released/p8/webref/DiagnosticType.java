/*
 * Binds an element whose text content goes into value and whose diagnosticType attribute goes into
 * a second field, both read and written by JAXB directly.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;
import javax.xml.bind.annotation.XmlValue;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DiagnosticType", propOrder = {
    "value"
})
public class DiagnosticType {

    // XmlValue maps the element's text body to this field, so a DiagnosticType element carries
    // text and attributes but cannot hold child elements.
    @XmlValue
    protected String value;
    @XmlAttribute(name = "diagnosticType")
    protected String diagnosticType;

    
    public String getValue() {
        return value;
    }

    
    public void setValue(String value) {
        this.value = value;
    }

    
    public String getDiagnosticType() {
        return diagnosticType;
    }

    
    public void setDiagnosticType(String value) {
        this.diagnosticType = value;
    }

}
