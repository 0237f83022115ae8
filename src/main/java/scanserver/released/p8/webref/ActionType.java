package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Specifies the base abstract type for all change actions.
 * 
 * <p>Java class for ActionType complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="ActionType">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "ActionType")
@XmlSeeAlso({
    // JAXB learns concrete subclasses only from this list, so an action type missing here cannot
    // be marshalled or unmarshalled through an ActionType-typed field.
    CreateAction.class,
    UpdateAction.class,
    DeleteAction.class,
    CheckoutAction.class,
    CheckinAction.class,
    FreezeAction.class,
    ChangeStateAction.class,
    ChangeClassAction.class,
    MoveContentAction.class,
    LockAction.class,
    UnlockAction.class,
    PromoteVersionAction.class,
    DemoteVersionAction.class,
    ApplySecurityTemplateAction.class,
    RaiseEventAction.class,
    InstallAddOnAction.class,
    TakeFederatedOwnershipAction.class
})
public abstract class ActionType {


}
