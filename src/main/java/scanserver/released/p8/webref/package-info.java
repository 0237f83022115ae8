/**
 * Gives every JAXB-mapped class in this package one XML namespace, with elements
 * namespace-qualified.
 */
@XmlSchema(namespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", elementFormDefault = XmlNsForm.QUALIFIED)
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlNsForm;
import javax.xml.bind.annotation.XmlSchema;
