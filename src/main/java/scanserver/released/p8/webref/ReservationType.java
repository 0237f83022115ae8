/*
 * Binds the three schema enumeration strings to Java constants; value() returns a constant's wire
 * string and fromValue maps a string back.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ReservationType.
 * 
 */
@XmlType(name = "ReservationType")
@XmlEnum
public enum ReservationType {

    @XmlEnumValue("Collaborative")
    COLLABORATIVE("Collaborative"),
    @XmlEnumValue("Exclusive")
    EXCLUSIVE("Exclusive"),
    @XmlEnumValue("ObjectStoreDefault")
    OBJECT_STORE_DEFAULT("ObjectStoreDefault");
    private final String value;

    ReservationType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    public static ReservationType fromValue(String v) {
        for (ReservationType c: ReservationType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        // Matching is exact and case-sensitive, so "exclusive" or null matches no constant and
        // ends here with that string as the message.
        throw new IllegalArgumentException(v);
    }

}
