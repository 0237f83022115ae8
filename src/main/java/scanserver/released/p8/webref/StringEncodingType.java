/*
 * Maps the single XML string "H9" to the enum constant H_9 so JAXB can read and write the encoding
 * attribute; value() and fromValue() convert between the two.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

/**
 * encoding type that can be used on string properties
 * 
 * <p>Java class for StringEncodingType.
 * 
 */
@XmlType(name = "StringEncodingType")
@XmlEnum
public enum StringEncodingType {


    @XmlEnumValue("H9")
    H_9("H9");
    private final String value;

    StringEncodingType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Any input other than exactly "H9", including null, throws IllegalArgumentException.
     */
    public static StringEncodingType fromValue(String v) {
        for (StringEncodingType c: StringEncodingType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
