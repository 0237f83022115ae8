/*
 * Binds one content element in a content response: required references to the source object and to
 * the element within it, an optional Content child, and optional continueFrom, retrievalName and
 * totalSize attributes. It extends ContentResponseType, alongside ContentErrorResponse, which
 * carries an error stack. Fields are bound directly by JAXB, and the accessors only store and
 * return them.
 */
package scanserver.released.p8.webref;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;

/**
 * Child elements are written in this order: source, element specification, then content.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentElementResponse", propOrder = {
        "sourceSpecification",
        "elementSpecification",
        "content"
})
public class ContentElementResponse
        extends ContentResponseType
{

    @XmlElement(name = "SourceSpecification", required = true)
    protected ObjectReference sourceSpecification;
    @XmlElement(name = "ElementSpecification", required = true)
    protected ElementSpecificationType elementSpecification;
    // Optional, unlike the two references above, so a response can exist without a Content element
    // and getContent then returns null.
    @XmlElement(name = "Content")
    protected ContentType content;
    // Stored as a plain string; this class does not interpret it.
    @XmlAttribute(name = "continueFrom")
    protected String continueFrom;
    @XmlAttribute(name = "retrievalName")
    protected String retrievalName;
    // unsignedLong reaches 18446744073709551615, above Long.MAX_VALUE of 9223372036854775807, so
    // BigInteger is used to hold the full range.
    @XmlAttribute(name = "totalSize")
    @XmlSchemaType(name = "unsignedLong")
    protected BigInteger totalSize;


    public ObjectReference getSourceSpecification() {
        return sourceSpecification;
    }


    public void setSourceSpecification(ObjectReference value) {
        this.sourceSpecification = value;
    }


    public ElementSpecificationType getElementSpecification() {
        return elementSpecification;
    }


    public void setElementSpecification(ElementSpecificationType value) {
        this.elementSpecification = value;
    }


    public ContentType getContent() {
        return content;
    }


    public void setContent(ContentType value) {
        this.content = value;
    }


    public String getContinueFrom() {
        return continueFrom;
    }


    public void setContinueFrom(String value) {
        this.continueFrom = value;
    }


    public String getRetrievalName() {
        return retrievalName;
    }


    public void setRetrievalName(String value) {
        this.retrievalName = value;
    }


    // Null when the attribute was absent; nothing here checks that the value is non-negative.
    public BigInteger getTotalSize() {
        return totalSize;
    }


    public void setTotalSize(BigInteger value) {
        this.totalSize = value;
    }

}
