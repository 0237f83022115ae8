package scanserver.released.p8.webref;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds one error name followed by its records, in the order fixed by propOrder. It has the same
 * layout as FaultStackType.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ErrorStackType", propOrder = {"errorName", "errorRecord"})
public class ErrorStackType {

    // Written as an xsd:string value in the schema, although it is held here as ErrorNameType.
    @XmlElement(name = "ErrorName", required = true)
    @XmlSchemaType(name = "string")
    protected ErrorNameType errorName;
    @XmlElement(name = "ErrorRecord", required = true)
    protected List<ErrorRecordType> errorRecord;

    /**
     * Gets the value of the errorName property.
     * 
     * @return
     *     possible object is
     *     {@link ErrorNameType }
     *     
     */
    public ErrorNameType getErrorName() {
        return errorName;
    }

    /**
     * Sets the value of the errorName property.
     * 
     * @param value
     *     allowed object is
     *     {@link ErrorNameType }
     *     
     */
    public void setErrorName(ErrorNameType value) {
        this.errorName = value;
    }

    /**
     * Gets the value of the errorRecord property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the errorRecord property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getErrorRecord().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link ErrorRecordType }
     * 
     * 
     */
    public List<ErrorRecordType> getErrorRecord() {
        // Created on first access, so callers can add records without a null check. An empty list
        // marshals as no ErrorRecord elements, even though the element is required.
        if (errorRecord == null) {
            errorRecord = new ArrayList<ErrorRecordType>();
        }
        return this.errorRecord;
    }

}
