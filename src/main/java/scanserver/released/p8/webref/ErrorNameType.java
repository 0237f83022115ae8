/*
 * Maps the four XML error names onto Java constants whose names equal their XML values, with value
 * and fromValue converting between the two forms.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for ErrorNameType.
 * 
 */
@XmlType(name = "ErrorNameType")
@XmlEnum
public enum ErrorNameType {

    @XmlEnumValue("E_BAD_VALUE")
    E_BAD_VALUE("E_BAD_VALUE"),
    @XmlEnumValue("E_OBJECT_NOT_FOUND")
    E_OBJECT_NOT_FOUND("E_OBJECT_NOT_FOUND"),
    @XmlEnumValue("E_NOT_AUTHENTICATED")
    E_NOT_AUTHENTICATED("E_NOT_AUTHENTICATED"),
    @XmlEnumValue("E_UNEXPECTED_EXCEPTION")
    E_UNEXPECTED_EXCEPTION("E_UNEXPECTED_EXCEPTION");
    private final String value;

    ErrorNameType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Compares each constant's value exactly, so an unknown or differently cased name such as
     * e_bad_value, or null, ends in IllegalArgumentException carrying that name.
     */
    public static ErrorNameType fromValue(String v) {
        for (ErrorNameType c: ErrorNameType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
