/*
 * Maps the ObjectReference schema type onto WithObjectIdentityType, adding no fields of its own.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ObjectReference complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectReference")
@XmlSeeAlso({
    // @XmlSeeAlso makes JAXB bind this class too whenever ObjectReference is bound.
    ObjectSpecification.class
})
public class ObjectReference
    extends WithObjectIdentityType
{


}
