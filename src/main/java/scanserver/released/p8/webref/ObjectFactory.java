package scanserver.released.p8.webref;

import javax.xml.bind.JAXBElement;
import javax.xml.bind.annotation.XmlElementDecl;
import javax.xml.bind.annotation.XmlRegistry;
import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java content class java content 
 * interface.  The Java content class methods for 
 * each java content interface produce the corresponding 
 * java content type.
 * <p>The following schema fragment specifies the expected content contained within this
 * java content.
 * <pre>
 * <p>
 * &lt;element name="ExecuteSearchRequest" type="{http://www.filenet.com/ns/fnce/2006/11/ws/schema}SearchRequestType"/>
 * &lt;element name="ExecuteSearchResponse" type="{http://www.filenet.com/ns/fnce/2006/11/ws/schema}ObjectSetType"/>
 * &lt;complexType name="Security">
 * &lt;/complexType>
 * &lt;element name="ErrorStack" type="{http://www.filenet.com/ns/fnce/2006/11/ws/schema}FaultStackType"/>
 * </pre>
 * 
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These QNames name top-level elements that have no class of their own. The namespace must
     * match the schema exactly, or those elements will not bind.
     */
    private final static QName _ErrorStack_QNAME = new QName("http://www.filenet.com/ns/fnce/2006/11/ws/schema", "ErrorStack");
    private final static QName _ExecuteSearchRequest_QNAME = new QName("http://www.filenet.com/ns/fnce/2006/11/ws/schema", "ExecuteSearchRequest");
    private final static QName _ExecuteSearchResponse_QNAME = new QName("http://www.filenet.com/ns/fnce/2006/11/ws/schema", "ExecuteSearchResponse");
  
    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: scanserver.released.p8.webref
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link Security }
     * 
     */
    public Security createSecurity() {
        // Every factory method here returns a new, empty instance on each call; nothing is shared
        // or cached, and callers must fill in the fields themselves.
        return new Security();
    }

    /**
     * Create an instance of {@link StoredSearch }
     * 
     */
    public StoredSearch createStoredSearch() {
        return new StoredSearch();
    }

    /**
     * Create an instance of {@link Security.UsernameToken }
     * 
     */
    public Security.UsernameToken createSecurityUsernameToken() {
        // UsernameToken is nested inside Security, so it is created separately and then attached
        // to a Security instance.
        return new Security.UsernameToken();
    }

    /**
     * Create an instance of {@link FaultStackType }
     * 
     */
    public FaultStackType createFaultStackType() {
        return new FaultStackType();
    }

    /**
     * Create an instance of {@link GetObjectsRequest }
     * 
     */
    public GetObjectsRequest createGetObjectsRequest() {
        return new GetObjectsRequest();
    }

    /**
     * Create an instance of {@link ObjectRequestType }
     * 
     */
    public ObjectRequestType createObjectRequestType() {
        return new ObjectRequestType();
    }

    /**
     * Create an instance of {@link GetObjectsResponse }
     * 
     */
    public GetObjectsResponse createGetObjectsResponse() {
        return new GetObjectsResponse();
    }

    /**
     * Create an instance of {@link ExecuteChangesRequest }
     * 
     */
    public ExecuteChangesRequest createExecuteChangesRequest() {
        return new ExecuteChangesRequest();
    }

    /**
     * Create an instance of {@link ChangeRequestType }
     * 
     */
    public ChangeRequestType createChangeRequestType() {
        return new ChangeRequestType();
    }

    /**
     * Create an instance of {@link ExecuteChangesResponse }
     * 
     */
    public ExecuteChangesResponse createExecuteChangesResponse() {
        return new ExecuteChangesResponse();
    }

    /**
     * Create an instance of {@link ChangeResponseType }
     * 
     */
    public ChangeResponseType createChangeResponseType() {
        return new ChangeResponseType();
    }

    /**
     * Create an instance of {@link ObjectSetType }
     * 
     */
    public ObjectSetType createObjectSetType() {
        // ObjectSetType is also the declared type of the ExecuteSearchResponse element below,
        // which is what executeSearch returns.
        return new ObjectSetType();
    }

    /**
     * Create an instance of {@link GetSearchMetadataRequest }
     * 
     */
    public GetSearchMetadataRequest createGetSearchMetadataRequest() {
        return new GetSearchMetadataRequest();
    }

    /**
     * Create an instance of {@link PropertyFilterType }
     * 
     */
    public PropertyFilterType createPropertyFilterType() {
        return new PropertyFilterType();
    }

    /**
     * Create an instance of {@link GetSearchMetadataResponse }
     * 
     */
    public GetSearchMetadataResponse createGetSearchMetadataResponse() {
        return new GetSearchMetadataResponse();
    }

    /**
     * Create an instance of {@link ObjectValue }
     * 
     */
    public ObjectValue createObjectValue() {
        return new ObjectValue();
    }

    /**
     * Create an instance of {@link GetContentRequest }
     * 
     */
    public GetContentRequest createGetContentRequest() {
        return new GetContentRequest();
    }

    /**
     * Create an instance of {@link ContentRequestType }
     * 
     */
    public ContentRequestType createContentRequestType() {
        return new ContentRequestType();
    }

    /**
     * Create an instance of {@link GetContentResponse }
     * 
     */
    public GetContentResponse createGetContentResponse() {
        return new GetContentResponse();
    }

    /**
     * Create an instance of {@link UnevaluatedCollection }
     * 
     */
    public UnevaluatedCollection createUnevaluatedCollection() {
        return new UnevaluatedCollection();
    }

    /**
     * Create an instance of {@link SingletonBoolean }
     * 
     */
    public SingletonBoolean createSingletonBoolean() {
        return new SingletonBoolean();
    }

    /**
     * Create an instance of {@link SingletonBinary }
     * 
     */
    public SingletonBinary createSingletonBinary() {
        return new SingletonBinary();
    }

    /**
     * Create an instance of {@link SingletonDateTime }
     * 
     */
    public SingletonDateTime createSingletonDateTime() {
        return new SingletonDateTime();
    }

    /**
     * Create an instance of {@link SingletonFloat64 }
     * 
     */
    public SingletonFloat64 createSingletonFloat64() {
        return new SingletonFloat64();
    }

    /**
     * Create an instance of {@link SingletonId }
     * 
     */
    public SingletonId createSingletonId() {
        return new SingletonId();
    }

    /**
     * Create an instance of {@link SingletonInteger32 }
     * 
     */
    public SingletonInteger32 createSingletonInteger32() {
        return new SingletonInteger32();
    }

    /**
     * Create an instance of {@link SingletonObject }
     * 
     */
    public SingletonObject createSingletonObject() {
        return new SingletonObject();
    }

    /**
     * Create an instance of {@link SingletonString }
     * 
     */
    public SingletonString createSingletonString() {
        return new SingletonString();
    }

    /**
     * Create an instance of {@link ListOfBoolean }
     * 
     */
    public ListOfBoolean createListOfBoolean() {
        return new ListOfBoolean();
    }

    /**
     * Create an instance of {@link ListOfBinary }
     * 
     */
    public ListOfBinary createListOfBinary() {
        return new ListOfBinary();
    }

    /**
     * Create an instance of {@link ListOfDateTime }
     * 
     */
    public ListOfDateTime createListOfDateTime() {
        return new ListOfDateTime();
    }

    /**
     * Create an instance of {@link ListOfFloat64 }
     * 
     */
    public ListOfFloat64 createListOfFloat64() {
        return new ListOfFloat64();
    }

    /**
     * Create an instance of {@link ListOfId }
     * 
     */
    public ListOfId createListOfId() {
        return new ListOfId();
    }

    /**
     * Create an instance of {@link ListOfInteger32 }
     * 
     */
    public ListOfInteger32 createListOfInteger32() {
        return new ListOfInteger32();
    }

    /**
     * Create an instance of {@link ListOfObject }
     * 
     */
    public ListOfObject createListOfObject() {
        return new ListOfObject();
    }

    /**
     * Create an instance of {@link ListOfString }
     * 
     */
    public ListOfString createListOfString() {
        return new ListOfString();
    }

    /**
     * Create an instance of {@link EnumOfObject }
     * 
     */
    public EnumOfObject createEnumOfObject() {
        return new EnumOfObject();
    }

    /**
     * Create an instance of {@link ContentData }
     * 
     */
    public ContentData createContentData() {
        return new ContentData();
    }

    /**
     * Create an instance of {@link ObjectReference }
     * 
     */
    public ObjectReference createObjectReference() {
        return new ObjectReference();
    }

    /**
     * Create an instance of {@link RetrievalError }
     * 
     */
    public RetrievalError createRetrievalError() {
        return new RetrievalError();
    }

    /**
     * Create an instance of {@link Unevaluated }
     * 
     */
    public Unevaluated createUnevaluated() {
        return new Unevaluated();
    }

    /**
     * Create an instance of {@link ObjectSpecification }
     * 
     */
    public ObjectSpecification createObjectSpecification() {
        return new ObjectSpecification();
    }

    /**
     * Create an instance of {@link DependentObjectType }
     * 
     */
    public DependentObjectType createDependentObjectType() {
        return new DependentObjectType();
    }

    /**
     * Create an instance of {@link EndOfCollection }
     * 
     */
    public EndOfCollection createEndOfCollection() {
        // EndOfCollection, EndOfPage and TraversalError are the three concrete terminators
        // declared on CollectionTerminatorType.
        return new EndOfCollection();
    }

    /**
     * Create an instance of {@link EndOfPage }
     * 
     */
    public EndOfPage createEndOfPage() {
        return new EndOfPage();
    }

    /**
     * Create an instance of {@link TraversalError }
     * 
     */
    public TraversalError createTraversalError() {
        return new TraversalError();
    }

    /**
     * Create an instance of {@link InlineContent }
     * 
     */
    public InlineContent createInlineContent() {
        return new InlineContent();
    }

    /**
     * Create an instance of {@link FilterElementType }
     * 
     */
    public FilterElementType createFilterElementType() {
        return new FilterElementType();
    }

    /**
     * Create an instance of {@link ModifiedPropertiesType }
     * 
     */
    public ModifiedPropertiesType createModifiedPropertiesType() {
        return new ModifiedPropertiesType();
    }

    /**
     * Create an instance of {@link CreateAction }
     * 
     */
    public CreateAction createCreateAction() {
        // The action factories from here to TakeFederatedOwnershipAction match the subclasses
        // listed on ActionType.
        return new CreateAction();
    }

    /**
     * Create an instance of {@link UpdateAction }
     * 
     */
    public UpdateAction createUpdateAction() {
        return new UpdateAction();
    }

    /**
     * Create an instance of {@link DeleteAction }
     * 
     */
    public DeleteAction createDeleteAction() {
        return new DeleteAction();
    }

    /**
     * Create an instance of {@link CheckoutAction }
     * 
     */
    public CheckoutAction createCheckoutAction() {
        return new CheckoutAction();
    }

    /**
     * Create an instance of {@link CheckinAction }
     * 
     */
    public CheckinAction createCheckinAction() {
        return new CheckinAction();
    }

    /**
     * Create an instance of {@link FreezeAction }
     * 
     */
    public FreezeAction createFreezeAction() {
        return new FreezeAction();
    }

    /**
     * Create an instance of {@link ChangeStateAction }
     * 
     */
    public ChangeStateAction createChangeStateAction() {
        return new ChangeStateAction();
    }

    /**
     * Create an instance of {@link ChangeClassAction }
     * 
     */
    public ChangeClassAction createChangeClassAction() {
        return new ChangeClassAction();
    }

    /**
     * Create an instance of {@link MoveContentAction }
     * 
     */
    public MoveContentAction createMoveContentAction() {
        return new MoveContentAction();
    }

    /**
     * Create an instance of {@link LockAction }
     * 
     */
    public LockAction createLockAction() {
        return new LockAction();
    }

    /**
     * Create an instance of {@link UnlockAction }
     * 
     */
    public UnlockAction createUnlockAction() {
        return new UnlockAction();
    }

    /**
     * Create an instance of {@link PromoteVersionAction }
     * 
     */
    public PromoteVersionAction createPromoteVersionAction() {
        return new PromoteVersionAction();
    }

    /**
     * Create an instance of {@link DemoteVersionAction }
     * 
     */
    public DemoteVersionAction createDemoteVersionAction() {
        return new DemoteVersionAction();
    }

    /**
     * Create an instance of {@link ApplySecurityTemplateAction }
     * 
     */
    public ApplySecurityTemplateAction createApplySecurityTemplateAction() {
        return new ApplySecurityTemplateAction();
    }

    /**
     * Create an instance of {@link RaiseEventAction }
     * 
     */
    public RaiseEventAction createRaiseEventAction() {
        return new RaiseEventAction();
    }

    /**
     * Create an instance of {@link InstallAddOnAction }
     * 
     */
    public InstallAddOnAction createInstallAddOnAction() {
        return new InstallAddOnAction();
    }

    /**
     * Create an instance of {@link TakeFederatedOwnershipAction }
     * 
     */
    public TakeFederatedOwnershipAction createTakeFederatedOwnershipAction() {
        return new TakeFederatedOwnershipAction();
    }

    /**
     * Create an instance of {@link DiagnosticType }
     * 
     */
    public DiagnosticType createDiagnosticType() {
        return new DiagnosticType();
    }

    /**
     * Create an instance of {@link ErrorRecordType }
     * 
     */
    public ErrorRecordType createErrorRecordType() {
        return new ErrorRecordType();
    }

    /**
     * Create an instance of {@link ErrorStackType }
     * 
     */
    public ErrorStackType createErrorStackType() {
        return new ErrorStackType();
    }

    /**
     * Create an instance of {@link ObjectStoreScope }
     * 
     */
    public ObjectStoreScope createObjectStoreScope() {
        return new ObjectStoreScope();
    }

    /**
     * Create an instance of {@link MergedScope }
     * 
     */
    public MergedScope createMergedScope() {
        return new MergedScope();
    }

    /**
     * Create an instance of {@link RepositorySearch }
     * 
     */
    public RepositorySearch createRepositorySearch() {
        return new RepositorySearch();
    }

    /**
     * Create an instance of {@link PrincipalSearch }
     * 
     */
    public PrincipalSearch createPrincipalSearch() {
        return new PrincipalSearch();
    }

    /**
     * Create an instance of {@link SingleObjectResponse }
     * 
     */
    public SingleObjectResponse createSingleObjectResponse() {
        return new SingleObjectResponse();
    }

    /**
     * Create an instance of {@link ObjectSetResponse }
     * 
     */
    public ObjectSetResponse createObjectSetResponse() {
        return new ObjectSetResponse();
    }

    /**
     * Create an instance of {@link ErrorStackResponse }
     * 
     */
    public ErrorStackResponse createErrorStackResponse() {
        return new ErrorStackResponse();
    }

    /**
     * Create an instance of {@link ElementSpecificationType }
     * 
     */
    public ElementSpecificationType createElementSpecificationType() {
        return new ElementSpecificationType();
    }

    /**
     * Create an instance of {@link ContentElementResponse }
     * 
     */
    public ContentElementResponse createContentElementResponse() {
        return new ContentElementResponse();
    }

    /**
     * Create an instance of {@link ContentErrorResponse }
     * 
     */
    public ContentErrorResponse createContentErrorResponse() {
        return new ContentErrorResponse();
    }

    /**
     * Create an instance of {@link StoredSearch.ExecuteXML }
     * 
     */
    public StoredSearch.ExecuteXML createStoredSearchExecuteXML() {
        return new StoredSearch.ExecuteXML();
    }

    /**
     * Create an instance of {@link Security.UsernameToken.Password }
     * 
     */
    public Security.UsernameToken.Password createSecurityUsernameTokenPassword() {
        // Password is nested two levels deep, inside UsernameToken within Security.
        return new Security.UsernameToken.Password();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link FaultStackType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", name = "ErrorStack")
    public JAXBElement<FaultStackType> createErrorStack(FaultStackType value) {
        // The null scope makes this a global element declaration. JAXB uses it to map the
        // ErrorStack element name to FaultStackType when reading fault details.
        return new JAXBElement<FaultStackType>(_ErrorStack_QNAME, FaultStackType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link SearchRequestType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", name = "ExecuteSearchRequest")
    public JAXBElement<SearchRequestType> createExecuteSearchRequest(SearchRequestType value) {
        // This declaration lets JAXB map the ExecuteSearchRequest element name to
        // SearchRequestType, the parameter type of executeSearch.
        return new JAXBElement<SearchRequestType>(_ExecuteSearchRequest_QNAME, SearchRequestType.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link ObjectSetType }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://www.filenet.com/ns/fnce/2006/11/ws/schema", name = "ExecuteSearchResponse")
    public JAXBElement<ObjectSetType> createExecuteSearchResponse(ObjectSetType value) {
        // The response element maps to ObjectSetType in the same way. Renaming either element here
        // breaks that mapping.
        return new JAXBElement<ObjectSetType>(_ExecuteSearchResponse_QNAME, ObjectSetType.class, null, value);
    }

}
