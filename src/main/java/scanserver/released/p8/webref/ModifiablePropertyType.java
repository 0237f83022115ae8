/*
 * Abstract JAXB base type, derived from PropertyType, for properties that can be changed. Its
 * XmlSeeAlso list registers the singleton, list and content subclasses, so a JAXB context built
 * from this type can also bind each of them.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * A container that represents all properties that can be modified.
 * 
 * <p>Java class for ModifiablePropertyType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ModifiablePropertyType")
@XmlSeeAlso({
    // A subclass left out of this list is bound only if the JAXB context reaches it in some other
    // way.
    SingletonBoolean.class,
    SingletonBinary.class,
    SingletonDateTime.class,
    SingletonFloat64 .class,
    SingletonId.class,
    SingletonInteger32 .class,
    SingletonObject.class,
    SingletonString.class,
    ListOfBoolean.class,
    ListOfBinary.class,
    ListOfDateTime.class,
    ListOfFloat64.class,
    ListOfId.class,
    ListOfInteger32.class,
    ListOfObject.class,
    ListOfString.class,
    ContentData.class
})
public abstract class ModifiablePropertyType
    extends PropertyType
{


}
