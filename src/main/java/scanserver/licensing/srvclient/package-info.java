/**
 * Makes the service namespace the default for JAXB elements mapped from this package.
 */
@XmlSchema(namespace = "http://srv.web.licensing.pelsatec/")
package scanserver.licensing.srvclient;

import javax.xml.bind.annotation.XmlSchema;
