/*
 * Adds no fields to CollectionTerminatorType; this type stands apart from EndOfPage, which carries
 * continueFrom.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "EndOfCollection")
public class EndOfCollection
    extends CollectionTerminatorType
{


}
