/*
 * Maps the XML enumeration values Enum and List onto Java constants, with value and fromValue
 * converting between the two forms.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for CollectionType.
 * 
 */
@XmlType(name = "CollectionType")
@XmlEnum
public enum CollectionType {

    @XmlEnumValue("Enum")
    ENUM("Enum"),
    @XmlEnumValue("List")
    LIST("List");
    private final String value;

    CollectionType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Matching is exact and case-sensitive, so list or null ends in IllegalArgumentException.
     */
    public static CollectionType fromValue(String v) {
        for (CollectionType c: CollectionType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
