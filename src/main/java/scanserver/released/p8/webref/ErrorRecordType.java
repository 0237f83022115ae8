package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ErrorRecordType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorRecordType", propOrder = {
    "source",
    "description",
    "diagnostic"
})
public class ErrorRecordType {

    @XmlElement(name = "Source", required = true)
    protected String source;
    @XmlElement(name = "Description", required = true)
    protected String description;
    @XmlElement(name = "Diagnostic")
    protected DiagnosticType diagnostic;

    /**
     * Gets the value of the source property.
     * 
     */
    public String getSource() {
        return source;
    }

    /**
     * Sets the value of the source property.
     * 
     */
    public void setSource(String value) {
        this.source = value;
    }

    /**
     * Gets the value of the description property.
     * 
     */
    public String getDescription() {
        return description;
    }

    /**
     * Sets the value of the description property.
     * 
     */
    public void setDescription(String value) {
        this.description = value;
    }

    /**
     * Gets the value of the diagnostic property.
     * 
     */
    public DiagnosticType getDiagnostic() {
        return diagnostic;
    }

    /**
     * Sets the value of the diagnostic property.
     * 
     */
    public void setDiagnostic(DiagnosticType value) {
        this.diagnostic = value;
    }

}
