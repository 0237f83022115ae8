/*
 * Binds the FreezeAction schema type as an ActionType subtype that adds no elements or attributes
 * of its own.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "FreezeAction")
public class FreezeAction
    extends ActionType
{


}
