/*
 * Maps the CheckoutAction schema type as an ActionType subtype. An optional ReservationProperties
 * child element carries modified properties, while reservationId, reservationType and
 * reservationClass are optional attributes. JAXB fills and reads each field directly, and each
 * accessor pair only stores or returns the field.
 */
package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * propOrder names only reservationProperties because the other three fields are attributes, and
 * attributes have no element order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "CheckoutAction", propOrder = {
    "reservationProperties"
})
public class CheckoutAction
    extends ActionType
{

    @XmlElement(name = "ReservationProperties")
    protected ModifiedPropertiesType reservationProperties;
    // Left null when absent; a null attribute is omitted when marshalling.
    @XmlAttribute(name = "reservationId")
    protected String reservationId;
    @XmlAttribute(name = "reservationType")
    protected ReservationType reservationType;
    @XmlAttribute(name = "reservationClass")
    protected String reservationClass;


    // Returns null when the ReservationProperties element was not present.
    public ModifiedPropertiesType getReservationProperties() {
        return reservationProperties;
    }


    public void setReservationProperties(ModifiedPropertiesType value) {
        this.reservationProperties = value;
    }


    public String getReservationId() {
        return reservationId;
    }


    public void setReservationId(String value) {
        this.reservationId = value;
    }


    public ReservationType getReservationType() {
        return reservationType;
    }


    public void setReservationType(ReservationType value) {
        this.reservationType = value;
    }


    public String getReservationClass() {
        return reservationClass;
    }


    public void setReservationClass(String value) {
        this.reservationClass = value;
    }

}
