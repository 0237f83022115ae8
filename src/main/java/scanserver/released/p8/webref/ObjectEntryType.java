/*
 * Declares the abstract JAXB base for the ObjectEntryType schema type; it has no fields and cannot
 * be instantiated directly.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectEntryType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectEntryType")
@XmlSeeAlso({
    // Listing these classes binds them into any JAXB context built from this one.
    Unevaluated.class,
    WithObjectIdentityType.class
})
public abstract class ObjectEntryType {


}
