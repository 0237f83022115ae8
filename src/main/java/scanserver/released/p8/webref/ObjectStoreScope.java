package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlType;

/**
 * Java class for ObjectStoreScope complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ObjectStoreScope")
public class ObjectStoreScope
    extends SearchScopeType
{

    /**
     * required only shapes the schema. The runtime accepts a null objectStore unless schema
     * validation is enabled, and a null value is simply left out when marshalling.
     */
    @XmlAttribute(name = "objectStore", required = true)
    protected String objectStore;

    /**
     * Gets the value of the objectStore property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getObjectStore() {
        return objectStore;
    }

    /**
     * Sets the value of the objectStore property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setObjectStore(String value) {
        this.objectStore = value;
    }

}
