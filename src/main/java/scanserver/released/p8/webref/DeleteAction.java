/*
 * Adds no fields to ActionType; the DeleteAction schema type is told apart only by this Java type.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "DeleteAction")
public class DeleteAction
    extends ActionType
{


}
