package scanserver.released.p8.webref;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * Base complexType used to represent a search scope.
 * 
 * <p>Java class for SearchScopeType complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "SearchScopeType")
@XmlSeeAlso({
    // Abstract with no fields; scopes are told apart only by the xsi:type of these subclasses.
    ObjectStoreScope.class,
    MergedScope.class
})
public abstract class SearchScopeType {


}
