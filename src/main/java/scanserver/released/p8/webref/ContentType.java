/*
 * Abstract base for content values that holds only an optional size attribute; InlineContent is
 * registered as a subtype so JAXB can bind it.
 */
package scanserver.released.p8.webref;

import java.math.BigInteger;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * XmlSeeAlso adds InlineContent to any JAXB context built from this class, so an instance found
 * where a ContentType field is declared can be marshalled and unmarshalled.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ContentType")
@XmlSeeAlso({
    InlineContent.class
})
public abstract class ContentType {

    // unsignedLong can exceed the range of long, so the size is held as BigInteger; null means the
    // attribute was absent.
    @XmlAttribute(name = "size")
    @XmlSchemaType(name = "unsignedLong")
    protected BigInteger size;

    
    public BigInteger getSize() {
        return size;
    }

    
    public void setSize(BigInteger value) {
        this.size = value;
    }

}
