package scanclient.tc.model.generated;

import javax.xml.bind.annotation.XmlRegistry;

/**
 * The JAXB registry of the batch XML classes.
 */
@XmlRegistry
public class ObjectFactory {

    public ImageTrust createImageTrust() {
        return new ImageTrust();
    }
}
