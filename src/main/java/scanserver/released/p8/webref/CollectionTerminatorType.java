package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * An abstract type for web service collection terminators.
 * 
 * <p>Java class for CollectionTerminatorType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="CollectionTerminatorType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CollectionTerminatorType")
@XmlSeeAlso({
    // These are the only terminator subclasses the JAXB context learns through this type; a
    // terminator not listed cannot be bound through a CollectionTerminatorType field.
    EndOfCollection.class,
    EndOfPage.class,
    TraversalError.class
})
public abstract class CollectionTerminatorType {


}
