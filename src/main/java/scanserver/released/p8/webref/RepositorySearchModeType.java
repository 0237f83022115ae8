/*
 * Maps the XML strings "Rows" and "Objects" to enum constants for JAXB, with value() giving the
 * string back and fromValue() turning a string into its constant.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * enumeration used to indicate how search results are returned to the application.
 * 
 * <p>Java class for RepositorySearchModeType.
 * 
 */
@XmlType(name = "RepositorySearchModeType")
@XmlEnum
public enum RepositorySearchModeType {

    @XmlEnumValue("Rows")
    ROWS("Rows"),
    @XmlEnumValue("Objects")
    OBJECTS("Objects");
    private final String value;

    RepositorySearchModeType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares each constant's stored string with equals, so matching is exact and case-sensitive:
     * "rows" or null matches nothing and throws IllegalArgumentException carrying the input.
     */
    public static RepositorySearchModeType fromValue(String v) {
        for (RepositorySearchModeType c: RepositorySearchModeType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
